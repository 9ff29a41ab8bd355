/*
 * Loads and shows a Tapjoy placement as a mediation ad by turning placement and video listener
 * callbacks into the agent's load, show, click, completion and close events. requestAd needs a
 * connected Tapjoy session, fetches the zone's placement with this object as listener, and
 * requests content. onContentReady reports the load, while a request without content or a request
 * failure ends it as failed. showAd works only on a stored placement whose content is ready.
 */
package com.cleversolutions.adapters.tapjoy

import com.cleversolutions.ads.mediation.MediationAgent
import com.tapjoy.TJActionRequest
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.Tapjoy

internal class TapjoyPlacementAd(private val zone: String) : MediationAgent(), TJPlacementListener,
    TJPlacementVideoListener {

    override val versionInfo: String
        get() = Tapjoy.getVersion()

    /**
     * Set on each request and stays null when Tapjoy returns no placement for the zone, which
     * keeps isAdCached false.
     */
    private var placement: TJPlacement? = null

    override fun isAdCached(): Boolean {
        return super.isAdCached() && placement != null
    }

    // TJPlacementVideoListener callbacks

    override fun onVideoStart(placement: TJPlacement?) {}

    override fun onVideoError(placement: TJPlacement?, errorMessage: String?) {
        showFailed(errorMessage ?: "Internal")
    }

    // Placement callbacks

    override fun onPurchaseRequest(placement: TJPlacement?, request: TJActionRequest?, productId: String?) {
    }

    override fun onRewardRequest(placement: TJPlacement?, request: TJActionRequest?, itemId: String?, quantity: Int) {
    }

    override fun onContentReady(placement: TJPlacement?) {
        onAdLoaded()
    }

    override fun onContentShow(placement: TJPlacement?) {
        onAdShown()
    }

    override fun onVideoComplete(placement: TJPlacement?) {
        onAdCompleted()
    }

    override fun onContentDismiss(placement: TJPlacement?) {
        onAdClosed()
    }

    override fun onClick(placement: TJPlacement?) {
        onAdClicked()
    }

    override fun onRequestSuccess(placement: TJPlacement?) {
        // A successful request can still have no content, so the load ends here with code 3;
        // otherwise onContentReady reports the load later.
        if (this.placement?.isContentAvailable != true)
            onAdFailedToLoad("No fill", 3)
    }

    override fun onRequestFailure(placement: TJPlacement?, error: TJError?) {
        val code: Int
        val message: String
        when {
            error == null -> {
                code = 0
                message = "Unknown Error"
            }
            // 204: no content available
            error.code == 204 -> {
                code = 3
                message = "No fill"
            }
            else -> {
                // Other Tapjoy errors pass their own message with code 0, and the return skips the
                // shared call below.
                onAdFailedToLoad(error.message, 0)
                return
            }
        }
        onAdFailedToLoad(message, code)
    }

    // Ad Request
    override fun requestAd() {
        if (!Tapjoy.isConnected()) {
            onAdFailedToLoad("Not initialized", 0)
            return
        }
        Tapjoy.setActivity(findActivity())
        placement = Tapjoy.getPlacement(zone, this)
        placement?.run {
            setVideoListener(this@TapjoyPlacementAd)
            requestContent()
        } ?: onAdFailedToLoad("Placement not found", 6)
    }

    // Ad Impression

    override fun showAd() {
        placement?.takeIf { it.isContentReady }?.run {
            Tapjoy.setActivity(findActivity())
            showContent()
        } ?: showFailed("Ad not ready")
    }
}
