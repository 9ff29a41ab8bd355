/*
 * Runs a client-side bid for Pangle by loading an ad through one of the Pangle agents and reading
 * the price the SDK attaches to it. buildRequest creates the agent that matches adType2, starts
 * it, attaches the load listener and begins the load. onInfoLoaded then turns the loaded ad's
 * price into a BidResponse. After the auction, notifyWin or onAuctionLoss passes the outcome to
 * the ad's PAGClientBidding object. createAgent returns the agent built in buildRequest, so
 * buildRequest must run first or the !! throws.
 */
package com.cleversolutions.adapters.pangle

import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidListener
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import org.json.JSONObject
import java.util.Locale

class PangleBiddingAgent(
    id: Int,
    data: NetworkInfo,
    private val slotId: String
) : BiddingAgent(id, data) {

    override fun onInfoLoaded(agent: MediationAgent) {
        // Callbacks from any agent other than the current one are ignored.
        if (this.agent != agent) return
        val originalCpm = (agent as? PangleAdProvider)?.pangleAd?.mediaExtraInfo
        if (originalCpm == null) {
            onBidError(BidError(0, "Loaded but ad info is null", null))
            return
        }

        // The price must be a Number in mediaExtraInfo; a missing key or a non-numeric value ends
        // the bid with an error.
        val price = (originalCpm["price"] as? Number)?.toDouble()
        if (price == null) {
            onBidError(BidError(0, "Loaded but price is null", null))
            return
        }

        when {
            price > 0.0 -> {
                priceAccuracy = 1
                bid = BidResponse(price)
            }
            else -> {
                // A zero or negative price still yields a bid: lastCpm if it is positive,
                // otherwise 0.001, e.g. lastCpm 0.0 gives a bid of 0.001.
                agent.warning("Loaded with unknown price")
                priceAccuracy = 2
                bid = BidResponse(if (lastCpm > 0.0) lastCpm else 0.001)
            }
        }
        super.onInfoLoaded(agent)
    }

    override fun isAdCached(): Boolean =
        super.isAdCached() && agent?.isAdCached == true

    override fun buildRequest(request: BidRequest) {
        val newAgent = when (adType2) {
            1 -> PangleBannerAgent(slotId)
            4 -> PangleRewardedAgent(slotId)
            2 -> PangleInterstitialAgent(slotId)
            else -> {
                failWith("Not supported format")
                return
            }
        }
        startAgent(newAgent)
        attachLoadListener(newAgent)
        newAgent.beginRequest()
    }

    override fun createAgent(): MediationAgent {
        return agent!!
    }

    override fun notifyWin(price: Double, listener: BidListener) {
        val bid = (agent as? PangleAdProvider)?.bidding
        if (bid == null) {
            listener.onBidError(BidError("Bid client is null"))
            return
        }
        bid.win(price)
        // The win is confirmed to the listener with an empty JSON object.
        listener.onBidResponse(JSONObject())
    }

    override fun onAuctionLoss(notice: AuctionNotice) {
        val agent = agent as? PangleAdProvider ?: return

        agent.bidding?.let {
            // Auction network names map to the labels passed to loss(); unlisted names are
            // lowercased, e.g. "Unity" becomes "unity".
            val network = when (notice.network) {
                "MAX" -> "applovin"
                "AdMob" -> "admob"
                "AppLovin" -> "applovin"
                "IronSource" -> "is"
                "Facebook" -> "fan"
                "Tapjoy" -> "tapjoy"
                else -> notice.network.lowercase(Locale.ENGLISH)
            }
            // Loss reason code reported to Pangle
            val winner = when (notice.code) {
                // Example: code 103 is sent as "102", and any unlisted code such as 5 is sent as
                // "1".
                2 -> "2"
                100 -> "100"
                102, 103 -> "102"
                else -> "1"
            }
            it.loss(notice.price, winner, network)
            // reset() runs only when a bidding client exists; without one, no loss is reported and
            // nothing is reset.
            reset()
        }
    }
}
