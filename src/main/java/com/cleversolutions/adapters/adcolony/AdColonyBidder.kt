/*
 * Builds and sends an OpenRTB bid request for one AdColony zone, then creates the ad agent for the
 * result. buildRequest checks for an IP address and collects AdColony signals; the callback moves
 * the work to a worker thread, where buildBidRequest writes the JSON with one JSONStringer and
 * posts it to the AdColony endpoint with sendPost. onBidResponse parses the response before
 * handing it to the base class, and createAgent turns the ad type and markup into a banner or
 * fullscreen agent.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonySignalsListener
import com.cleversolutions.adapters.AdColonyAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.basement.AppThreads
import java.util.UUID
import org.json.JSONObject
import org.json.JSONStringer

class AdColonyBidder(
    agentId: Int,
    data: NetworkInfo,
    private val zoneId: String,
    private val adapter: AdColonyAdapter,
    private val adSize: AdSize?
) : BiddingAgent(agentId, data) {

    override fun buildRequest(request: BidRequest) {
        // Without an IP address the bid fails at once and no signals are collected.
        if (!request.hasIpAddress()) {
            failWith("Ip Address can not be empty")
            return
        }
        // Both outcomes continue; a failed collection passes null, which buildBidRequest reports
        // as "Collect signals failed".
        AdColony.collectSignals(object : AdColonySignalsListener() {
            override fun onSuccess(signals: String?) {
                postBidRequest(request, signals)
            }

            override fun onFailure() {
                postBidRequest(request, null)
            }
        })
    }

    private fun postBidRequest(request: BidRequest, signals: String?) {
        AppThreads.postToWorker { performBidRequest(request, signals) }
    }

    private fun performBidRequest(request: BidRequest, signals: String?) {
        // Any exception while building or posting the request becomes a bid failure, with a
        // fallback message when the exception has none.
        try {
            buildBidRequest(request, signals)
        } catch (ex: Throwable) {
            failWith(ex.localizedMessage ?: "Request failed")
        }
    }

    private fun buildBidRequest(request: BidRequest, signals: String?) {
        if (signals.isNullOrEmpty()) {
            failWith("Collect signals failed")
            return
        }
        // A fresh UUID per request serves as both the request id and the impression id.
        val auctionId = UUID.randomUUID().toString()
        setAuctionId(auctionId)
        val root = JSONStringer()
        root.`object`()

        // Auction ID
        root.key("id").value(getAuctionId())

        // JSONStringer's key, array and object calls return the same stringer, so imp and root are
        // one writer; calls such as fillImpressionData(root) write into whatever object is open at
        // that moment, here the impression.
        val imp = root.key("imp").array().`object`()
        imp.key("id").value(getAuctionId())
        imp.key("tagid").value(zoneId)
        imp.key("displaymanager").value("AdColony")
        imp.key("displaymanagerver").value(AdColony.getSDKVersion())
        request.fillImpressionData(root)

        imp.key("ext").`object`().apply {
            key("adc_data").value(signals)
            key("adc_zone_id").value(zoneId)
            key("adc_app_id").value(adapter.getAppID())
            endObject()
        }

        // A null size marks a fullscreen request, which gets a video object; any size gives a
        // banner object.
        if (adSize?.height == null) {
            // Ad type 2 is interstitial
            val isInterstitial = getAdType() == 2
            imp.key("instl").value(if (isInterstitial) 1L else 0L)
                .key("video").`object`().apply {
                request.fillVideoData(root)
                key("mimes").array().apply {
                    value("video/mp4")
                    endArray()
                }
                key("skip").value(1L)
                key("skipmin").value(6L)
                key("skipafter").value(5L)
                key("minduration").value(0L)
                key("maxduration").value(60L)
                key("linearity").value(1L)
                endObject()
            }
        } else {
            imp.key("banner").`object`().apply {
                val height = adSize.height
                // Heights map to fixed sizes: 250 or more gives 300x250, 90 to 249 gives 728x90,
                // anything lower 320x50, so a height of 100 becomes 728x90.
                if (height > 249) {
                    key("h").value(250L)
                    key("w").value(300L)
                } else if (height > 89) {
                    key("h").value(90L)
                    key("w").value(728L)
                } else {
                    key("h").value(50L)
                    key("w").value(320L)
                }
                key("mimes").array()
                    .value("text/html")
                    .value("text/javascript")
                    .value("image/gif")
                    .value("image/png")
                    .value("image/jpeg")
                    .endArray()
                endObject()
            }
        }
        imp.endObject()

        // Closes the imp array, then adds the app, device, regs and user objects and OpenRTB
        // auction type 2 (second price).
        root.endArray()
            .key("app").`object`().apply {
                key("id").value(adapter.getAppID())
                key("publisher").`object`().apply {
                    key("id").value(adapter.getAppPublisherId())
                    endObject()
                }
                request.fillAppData(root)
                endObject()
            }
            .key("device").`object`().apply {
                request.fillDeviceData(root)
                endObject()
            }
            .key("regs").`object`().apply {
                request.fillRegulations(root)
                endObject()
            }
            .key("user").`object`().apply {
                request.fillUserData(root)
                endObject()
            }
            .key("at").value(2L)

        // Written last so request-level fields sit at the top level of the root object.
        request.fillRequestData(root)
        root.endObject()
        val endpoint = "https://rtb.adcolony.com/bid_request?ssp_id=" + adapter.getSspId()
        val data = root.toString()
        sendPost(endpoint, data)
    }

    override fun onBidResponse(response: JSONObject) {
        parseBidResponse(response)
        super.onBidResponse(response)
    }

    override fun createAgent(): MediationAgent? {
        // Ad type: 1 - banner, 2 - interstitial, 4 - rewarded
        return when (getAdType()) {
            // A missing markup becomes an empty string; ad types other than 1, 2 and 4 throw.
            1 -> AdColonyBanner(zoneId, getAdm() ?: "")
            2 -> AdColonyFullscreenAd(zoneId, false, getAdm() ?: "")
            4 -> AdColonyFullscreenAd(zoneId, true, getAdm() ?: "")
            else -> throw NotImplementedError()
        }
    }
}
