/*
 * Takes part in the auction for one placement by loading a banner, interstitial or rewarded agent
 * through the FairBid SDK and turning its impression data into a bid. isSupported collects the
 * network entries that may render the ad. After load, onAgentLoaded names the rendering network,
 * derives the CPM and links the matching entry to the agent as bidInfo. createAgent then returns
 * that same loaded agent instead of building another.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.fyber.fairbid.ads.LossNotificationReason

class FairBidBiddingAgent(
    adType: Int,
    data: NetworkInfo,
    private val placement: String
) : BiddingAgent(adType, data) {

    /**
     * Starts as "Fyber" and is overwritten on each load with the rendering network, so networkName
     * reflects the last loaded ad.
     */
    var network = "Fyber"
    private val candidates = ArrayList<NetworkInfo>(8)

    override val networkName: String
        get() = network

    /**
     * A loss on an unexpired bid is ignored; only an expired bid tells the SDK it lost on price
     * and drops the loaded agent.
     */
    override fun onAuctionLoss(notice: AuctionNotice) {
        if (isExpired) {
            agent?.log("Loaded ad has Expired")
            (agent as? FairBidAdAgent)?.notifyLoss(LossNotificationReason.LostOnPrice)
            agent = null
            reset()
        }
    }

    override fun isSupported(mediation: String, data: NetworkInfo): Boolean {
        // Each accepted entry is appended to candidates, duplicates included, and its network name
        // is added to FairBidUtils.connectedNetworks.
        if (mediation == "dt") {
            candidates.add(data)
            FairBidUtils.connectedNetworks.add(data.network)
            return true
        }
        return false
    }

    override fun onAgentLoaded(loadedAgent: MediationAgent) {
        if (agent != loadedAgent) return
        val info = (loadedAgent as? FairBidAdAgent)?.impressionData
        if (info == null) {
            failWith("Loaded but ad info is null")
            return
        }
        val renderingSdk = info.renderingSdk
        network = renderingSdk ?: "Fyber"
        // The SDK name is replaced by the value of the first networkNames key whose marketingName
        // equals it; with no match the SDK name stays.
        for (entry in FairBidUtils.networkNames.entries) {
            if (entry.key.marketingName == networkName) {
                network = entry.value
                break
            }
        }

        val cpm: Double
        val netPayout = info.getNetPayout()
        // Net payout is per impression, so 0.002 gives a CPM of 2.0 with accuracy 1. Without a
        // positive payout, accuracy is 2 and the price comes from a helper estimate for one
        // specific network name, otherwise lastCpm when above zero, else 0.001.
        if (netPayout > 0.0) {
            setPriceAccuracy(1)
            cpm = netPayout * 1000.0
        } else {
            loadedAgent.warning("Loaded with unknown price from $networkName")
            setPriceAccuracy(2)
            cpm = if (networkName == "Facebook") {
                helper.estimateCpm("Facebook", adType2)
            } else {
                if (lastCpm > 0.0) {
                    lastCpm
                } else {
                    0.001
                }
            }
        }
        (loadedAgent as? FairBidAdAgent)?.apply {
            // bidInfo becomes the candidate whose network equals the resolved network name, or
            // null when none matches.
            var matched: NetworkInfo? = null
            for (candidate in candidates) {
                if (candidate.network == networkName) {
                    matched = candidate
                    break
                }
            }
            this.bidInfo = matched
        }
        bid = BidResponse(cpm)
        // Expiry starts only after a price is set, so onAuctionLoss can later drop the ad once
        // isExpired.
        startExpiry()
        super.onAgentLoaded(loadedAgent)
    }

    override fun isAdCached(): Boolean {
        // Both the bidding state and the loaded agent must report a cached ad.
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun createAgent(): MediationAgent {
        // Relies on buildRequest having set agent through startAgent; no new agent is created
        // here.
        return agent!!
    }

    override fun buildRequest(request: BidRequest) {
        // adType2 values 1, 2 and 4 map to banner, interstitial and rewarded agents; the agent is
        // started and listened to before beginRequest so its load result reaches onAgentLoaded.
        val newAgent: MediationAgent = when (adType2) {
            1 -> FairBidBannerAgent(placement)
            2 -> FairBidInterstitialAgent(placement)
            4 -> FairBidRewardedAgent(placement)
            else -> TODO()
        }
        startAgent(newAgent)
        attachLoadListener(newAgent)
        newAgent.beginRequest()
    }
}
