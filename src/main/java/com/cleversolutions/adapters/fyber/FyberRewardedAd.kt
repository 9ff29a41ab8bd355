/*
 * Loads and shows one Fyber rewarded full-screen ad. requestAd wires a video content controller
 * into a full-screen unit controller and a new spot, with this object as the event, reward and
 * request listener. showAd later shows that controller on the activity that findActivity returns.
 * The impression callback with data reports the ad as shown and its revenue, the reward callback
 * marks it completed, and dismissal closes it.
 */
package com.cleversolutions.adapters.fyber

import com.cleversolutions.ads.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FyberRewardedAd(
    private val spotId: String,
    private val adMarkup: String?
) : MediationAgent(),
    InneractiveAdSpot.RequestListener,
    InneractiveFullscreenAdEventsListenerWithImpressionData,
    InneractiveFullScreenAdRewardedListener {

    /**
     * Starts as the spot id, is replaced by the impression's creative id and is set to null by
     * disposeAd.
     */
    private var creativeId: String? = spotId

    init {
        isWaitForPayments = true
    }

    private var spot: InneractiveAdSpot? = null

    fun setCreativeId(id: String?) {
        creativeId = id
    }

    override fun disposeAd() {
        super.disposeAd()
        setCreativeId(null)
        spot?.let {
            it.destroy()
            spot = null
        }
    }

    override fun getCreativeIdentifier(): String? {
        return creativeId
    }

    override fun getVersionInfo(): String {
        return InneractiveAdManager.getVersion()
    }

    override fun isAdCached(): Boolean {
        // spot is assigned in requestAd, so before a response arrives this result rests on the
        // base state.
        return super.isAdCached() && spot != null
    }

    override fun onAdClicked(spot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdDismissed(spot: InneractiveAdSpot?) {
        onAdClosed()
    }

    override fun onAdEnteredErrorState(
        spot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // Errors while displaying fail the show, not the load; a null error gives the text "null".
        showFailed(error.toString())
    }

    override fun onAdImpression(spot: InneractiveAdSpot?) {}

    /**
     * Only this overload, which carries impression data, reports the ad as shown and its revenue;
     * the one without data does nothing.
     */
    override fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData) {
        setCreativeId(data.creativeId)
        onAdShown()
        trackRevenue(data)
    }

    override fun onAdRewarded(spot: InneractiveAdSpot?) {
        onAdCompleted()
    }

    override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {}

    override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {}

    override fun onInneractiveFailedAdRequest(
        spot: InneractiveAdSpot?,
        errorCode: InneractiveErrorCode?
    ) {
        reportLoadError(errorCode)
    }

    override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
        // Readiness is not checked here; showAd checks isReady before showing.
        onAdLoaded()
    }

    override fun requestAd() {
        val vc = InneractiveFullscreenVideoContentController()
        val unitController = InneractiveFullscreenUnitController()
        unitController.addContentController(vc)
        unitController.eventsListener = this@FyberRewardedAd
        unitController.setRewardedListener(this@FyberRewardedAd)

        spot = InneractiveAdSpotManager.get().createSpot()
        spot!!.addUnitController(unitController)
        spot!!.setRequestListener(this@FyberRewardedAd)
        // Markup is loaded directly when present; otherwise a request for spotId is sent.
        if (adMarkup != null) {
            spot!!.loadAd(adMarkup)
        } else {
            spot!!.requestAd(InneractiveAdRequest(spotId))
        }
    }

    override fun showAd() {
        spot?.let {
            if (it.isReady) {
                // requestAd adds only a full-screen unit controller to the spot, which is the type
                // this cast expects.
                val controller =
                    it.selectedUnitController as InneractiveFullscreenUnitController
                controller.show(findActivity())
                return
            }
        }
        // Reached when there is no spot or it is not ready; a successful show returns early.
        showFailed("Ad Not Ready")
    }
}
