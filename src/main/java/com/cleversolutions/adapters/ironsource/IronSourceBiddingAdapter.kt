/*
 * Runs an IronSource request as a bidding entry and prices it once it loads. buildRequest resets
 * networkName, creates the adapter for the ad type, starts it and begins its request.
 * onAgentLoaded then reads the agent's AdInfo, maps the raw network name to a display name and
 * derives a CPM. It then hands the agent the candidate NetworkInfo that isSupported collected for
 * that network and posts the bid. The candidates list only grows, with one entry for each accepted
 * isSupported call.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import java.util.Locale

internal class IronSourceBiddingAdapter(adType: Int, data: NetworkInfo) :
    BiddingAgent(adType, data) {

    var networkName = "IronSource"

    /**
     * Filled by isSupported with each NetworkInfo whose mediation key is "is"; duplicates are
     * kept.
     */
    private val candidates = ArrayList<NetworkInfo>(8)

    override fun isSupported(mediation: String, data: NetworkInfo): Boolean {
        if (mediation == "is") {
            candidates.add(data)
            return true
        }
        return false
    }

    override fun networkName(): String = networkName

    override fun onAgentLoaded(agent: MediationAgent) {
        // Load events from any agent other than the current one are ignored.
        if (agent != getAgent()) return
        val info = (agent as? AdInfoProvider)?.getAdInfo()
        if (info == null) {
            failWith("Loaded but ad info is null")
            return
        }
        val adNetwork = info.getAdNetwork()
        val adNetworkLow = adNetwork.lowercase(Locale.ENGLISH)
        agent.log("Loaded raw network name: $adNetworkLow")
        // Matching is done on the lowercased name; any network not listed, such as "applovin",
        // maps to "IronSource".
        networkName = when (adNetworkLow) {
            "admob" -> "AdMob"
            "facebook", "meta" -> "Facebook"
            "unityads" -> "Unity"
            "vungle" -> "Vungle"
            "mytarget" -> "myTarget"
            "mintegral" -> "Mintegral"
            "pangle" -> "Pangle"
            "adcolony" -> "AdColony"
            "inmobi" -> "InMobi"
            "tapjoy" -> "Tapjoy"
            else -> "IronSource"
        }
        val cpm: Double
        val revenue = info.getRevenue()
        // A known positive revenue gives priceAccuracy 1. For example, a revenue of 0.0025 per
        // impression gives a CPM of 2.5.
        if (revenue != null && revenue > 0.0) {
            priceAccuracy = 1
            cpm = revenue * 1000.0 // Revenue per impression to CPM
        } else {
            agent.warning("Loaded with unknown price from ${networkName()} with encrypted CPM ${info.getEncryptedCPM()}")
            priceAccuracy = 2
            // No revenue found, set price as last success CPM or facebook network
            if (networkName() != "Facebook"
                && !adNetworkLow.contains("facebook", true)
                && !adNetworkLow.contains("audience", true)
            ) {
                cpm = lastCpm.takeIf { it > 0.0 }
                    ?: 0.001
            } else {
                cpm = BiddingAgent.getDefaultCpm("Facebook", adType)
            }
        }

        // Picks the candidate whose network equals the mapped network name; with no match,
        // null is passed and the agent's mediation data is cleared.
        val real = candidates.find { it.network == networkName() }
        (agent as? AdInfoProvider)?.setMediationData(real)

        // The bid is set and its expiry started before the base class handles the load.
        setBid(BidResponse(cpm))
        startExpiry()
        super.onAgentLoaded(agent)
    }

    override fun isAdCached(): Boolean {
        // Counts as cached only when both the base class and the wrapped agent report cached; with
        // no agent it is false.
        return super.isAdCached() && getAgent()?.isAdCached() == true
    }

    override fun createAgent(): MediationAgent {
        // Returns the agent started in buildRequest, and throws NullPointerException if called
        // before one exists.
        return getAgent()!!
    }

    override fun buildRequest(request: BidRequest) {
        networkName = "IronSource"
        // Type 1 builds the banner adapter, 2 the interstitial agent and 4 the rewarded agent; any
        // other type throws NotImplementedError.
        val agent: MediationAgent = when (adType) {
            1 -> IronSourceBannerAdapter()
            2 -> IronSourceInterstitialAgent()
            4 -> IronSourceRewardedAgent()
            else -> throw NotImplementedError()
        }
        startAgent(agent)
        // The load listener is attached before beginRequest is called.
        attachLoadListener(agent)
        agent.beginRequest()
    }
}
