/*
 * Runs a Mintegral bid for one placement, checks the response, and later builds the agent that
 * loads the winning creative. buildRequest clears the token, arms the win flag and starts a
 * BidManager, using banner parameters when a size is given. Both SDK callbacks are passed to a
 * worker thread, where handleBidResponse checks the price and token, stores them in the shared
 * MBridgeIds and in bidResponse, and then starts expiry. The created agent reads the token from
 * the same MBridgeIds object, so the bid must succeed before createAgent is called.
 */
package com.cleversolutions.adapters.mintegral

import android.content.Context
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidListener
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.basement.AppThreads
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBridgeIds
import org.json.JSONObject

internal class MintegralBidAd(
    adType: Int,
    data: NetworkInfo,
    private val mbIds: MBridgeIds,
    private val bannerSize: BannerSize?
) : BiddingAgent(adType, data), BidListennning {

    private var context: Context? = null
    private var bidResponse: BidResponsed? = null
    /**
     * Set on each request and cleared by the first notifyWin, so only one win notice is sent per
     * bid.
     */
    private var winPending = false
    /**
     * Also requires a stored response, so the cache reads empty after reset.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && bidResponse != null

    override fun buildRequest(request: BidRequest) {
        // The shared ids carry no token until a new response passes validation.
        mbIds.bidToken = ""
        winPending = true
        context = request.context.applicationContext
        // Markup is passed only when there is a positive floor; with a floor of 0.0 the argument
        // is null.
        val rawAdmArg = if (request.floorPrice > 0.0) request.markup else null
        val bidManager = if (bannerSize != null) BidManager(
            BannerBidRequestParams(
                mbIds.placementId,
                mbIds.unitId, rawAdmArg, bannerSize.width, bannerSize.height
            )
        ) else BidManager(mbIds.placementId, mbIds.unitId, rawAdmArg)
        bidManager.setBidListener(this)
        bidManager.bid()
    }

    override fun onFailed(s: String?) {
        postBidResult(null, s)
    }

    override fun onSuccessed(responsed: BidResponsed?) {
        // A null success response takes the error path with this message.
        postBidResult(responsed, "Loaded empty bid")
    }

    private fun postBidResult(responsed: BidResponsed?, err: String?) {
        AppThreads.postToWorker {
            handleBidResponse(responsed, err)
        }
    }

    private fun handleBidResponse(response: BidResponsed?, errMsg: String?) {
        if (response == null) {
            onBidError(createBidError(errMsg))
            return
        }
        // The price arrives as text; "1.25" becomes 1.25, while "" or "abc" becomes null and the
        // bid is rejected.
        val price = response.price.toDoubleOrNull()
        if (price == null) {
            // A loss notice is sent before failing, so the network sees the rejected bid as lost.
            response.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            failWith("Price is empty or not Double: " + response.price)
            return
        }
        val admarkup = response.getBidToken()
        if (admarkup == null) {
            response.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            failWith("AdMarkup is empty with price: $price")
            return
        }
        mbIds.bidToken = admarkup
        setBid(
            BidResponse(
                bidId = response.bidId, currency = response.cur,
                price = price, adm = admarkup
            )
        )
        bidResponse = response
        // Expiry starts only after the bid and response are stored.
        startExpiry()
        onRequestSuccess()
    }

    override fun notifyWin(price: Double, listener: BidListener) {
        if (winPending) {
            winPending = false
            // winPending is already cleared here, so a repeated call gets the warning, not a
            // second error.
            val win = bidResponse ?: return listener.onBidError(BidError("Bid is null"))
            win.sendWinNotice(context)
            listener.onBidResponse(JSONObject())
        } else {
            listener.onBidResponse(JSONObject().put("warning", "Win notice already send"))
        }
    }

    override fun onAuctionLoss(notice: AuctionNotice) {
        // A loss is acted on only once the bid has expired; an unexpired bid stays cached.
        if (isExpired) {
            // Notice code 2 maps to the timeout loss code, and every other code maps to the
            // price-not-highest code.
            val lossCode = if (notice.code == 2)
                BidLossCode.bidTimeOut() else BidLossCode.bidPriceNotHighest()
            bidResponse?.sendLossNotice(context, lossCode)
            reset()
        }
    }

    override fun createAgent(): MediationAgent {
        // Throws if no bid response is stored, so this needs a successful bid that has not been
        // reset.
        val loadResponse = bidResponse!!
        mbIds.bidToken = loadResponse.bidToken
        // Type 1 builds a banner and needs a non-null bannerSize, 2 builds an interstitial, 4
        // builds a rewarded ad, and any other type throws.
        return when (adType2) {
            1 -> MintegralBannerAd(mbIds, bannerSize!!)
            2 -> MintegralInterstitialAd(mbIds)
            4 -> MintegralRewardedAd(mbIds)
            else -> throw NotImplementedError()
        }
    }

    override fun reset() {
        super.reset()
        bidResponse = null
    }

}
