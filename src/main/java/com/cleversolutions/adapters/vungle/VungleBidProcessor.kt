/*
 * Builds an OpenRTB-shaped bid request for a Vungle placement, posts it to the Vungle RTB
 * endpoint, and later turns the winning markup into an ad agent. buildRequest first checks that
 * the SDK may run and that a usable bid token exists. It then writes the JSON in one pass with
 * JSONStringer, calling the BidRequest put*Fields hooks while the matching object is open. A
 * response goes through parseBidResponse before the base class handles it. createAgent then needs
 * the adm that the response left behind.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.adapters.VungleAdapter
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.basement.AppThreads
import com.vungle.warren.Vungle
import java.util.UUID
import org.json.JSONObject
import org.json.JSONStringer

/**
 * The adapter supplies the SDK version, app and publisher ids and the endpoint id for the request.
 */
class VungleBidProcessor(
    adType: Int,
    data: NetworkInfo,
    private val placementId: String,
    private val adapter: VungleAdapter
) : BiddingAgent(adType, data) {

    /**
     * The response is parsed here before the base handler runs, so anything parseBidResponse sets
     * is already in place when super processes the same JSON.
     */
    override fun onBidResponse(root: JSONObject) {
        parseBidResponse(root)
        super.onBidResponse(root)
    }

    override fun buildRequest(request: BidRequest) {
        // When the SDK is not enabled, the bid fails with BidError code 2 and no token is fetched
        // or request sent.
        if (!AppThreads.isSdkEnabled()) {
            onBidError(BidError(2, "Not connection"))
            return
        }
        val token = Vungle.getAvailableBidTokens(request.context, placementId, 0)
        // A null or empty token fails as "empty", and a token shorter than 10 characters fails as
        // "invalid". For example, a 9-character token never reaches the request.
        if (token == null || token.isEmpty()) {
            failWith("Bid token is empty")
            return
        } else if (token.length < 10) {
            failWith("Bid token is invalid")
            return
        }

        // One fresh UUID serves as both the request id and the impression id, and it is stored in
        // auctionId.
        val id = UUID.randomUUID().toString()
        auctionId = id
        val json = JSONStringer()
        // JSONStringer needs every object() and array() closed in reverse order. The root object,
        // the imp array and the impression object opened here stay open until the line with the
        // "video Banner" note.
        json.`object`()
            .key("id").value(auctionId)
            .key("imp").array().`object`()
            .key("id").value(auctionId)
            .key("tagid").value(placementId)
            .key("displaymanager").value("Vungle")
            .key("displaymanagerver").value(adapter.requiredVersion)
        // putImpFields writes into the open impression object, before ext and the format object
        // are added.
        request.putImpFields(json)
        json.key("ext").`object`()
            .key("vungle").`object`()
            .key("bid_token").value(token)
            .endObject().endObject()
        // Banner or Video Size
        val display = request.context.resources.displayMetrics
        // An adType2 of 1 gets an interstitial-flagged banner object, and every other type gets a
        // video object. Both use the full screen size in pixels from the display metrics.
        if (adType2 == 1) {
            // The banner object stays open after battr, and the first endObject on the "video
            // Banner" line closes it. The nested ext object is closed here.
            json.key("instl").value(1L)
                .key("banner").`object`()
                .key("w").value(display.widthPixels)
                .key("h").value(display.heightPixels)
                .key("pos").value(7L)
                .key("topframe").value(1L)
                .key("ext").`object`()
                .key("placementtype").value("interstitial")
                .key("playableonly").value(false)
                .key("allowscustomclosebutton").value(false)
                .endObject()
                .key("btype").array().value(4L).endArray()
                .key("battr").array().value(1L).value(2L).endArray()
        } else {
            // The video object is left open in the same way as the banner, so both branches leave
            // the same nesting depth.
            json.key("video").`object`()
                .key("w").value(display.widthPixels)
                .key("h").value(display.heightPixels)
                .key("mimes").array().value("video/mp4").endArray()
                .key("protocols").array().value(2L).value(5L).endArray()
                .key("skip").value(1L)
                .key("skipmin").value(6L)
                .key("skipafter").value(5L)
                .key("minduration").value(0L)
                .key("maxduration").value(60L)
                .key("linearity").value(1L)
                .key("minbitrate").value(250L)
                .key("maxbitrate").value(9999L)
                .key("boxingallowed").value(1L)
                .key("playbackmethod").array().value(1L).value(2L).value(3L).value(4L).endArray()
                .key("delivery").array().value(2L).endArray()
                .key("pos").value(7L)
        }
        // This closes, in order, the banner or video object, the impression object and the imp
        // array. The app object stays open so that putAppFields can add to it after publisher is
        // closed.
        json.endObject().endObject().endArray() // video Banner
            .key("app").`object`()
            .key("id").value(adapter.appID)
            .key("publisher").`object`()
            .key("id").value(adapter.publisherId)
            .endObject()
        request.putAppFields(json)
        json.endObject()
            .key("device").`object`()
        // Each put*Fields call from here on writes inside the object opened just before it, and
        // the following endObject closes that object.
        request.putDeviceFields(json)
        json.endObject()
            .key("regs").`object`()
        request.putRegsFields(json)
        json.endObject()
            .key("user").`object`()
        request.putUserFields(json)
        json.endObject()
            .key("at").value(1L)
        // putRootFields adds top-level keys after "at", and the endObject on the next line closes
        // the root.
        request.putRootFields(json)
        json.endObject()
        val url = "https://rtb.ads.vungle.com/bid/t/${adapter.endPointId}"
        val body = json.toString()

        sendPost(url, body)
    }

    override fun createAgent(): MediationAgent {
        // adm!! throws if no markup was received, so createAgent is valid only after a bid
        // response supplied adm.
        val adm = adm!!
        // Type 1 maps to a banner agent, and both 2 and 4 map to the interstitial agent. Any other
        // type throws NotImplementedError.
        return when (adType2) {
            1 -> VungleBannerAd(placementId, adm)
            2 -> VungleInterstitialAd(placementId, adm)
            4 -> VungleInterstitialAd(placementId, adm)
            else -> throw NotImplementedError()
        }
    }

}
