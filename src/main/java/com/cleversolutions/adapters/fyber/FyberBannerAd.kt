/*
 * Loads one Fyber banner for the mediation layer, from ad markup when given and otherwise from the
 * spot id. requestAd creates a unit controller and a spot, with this object listening to both. On
 * a ready response the controller is bound to a new RelativeLayout, which getView then returns,
 * and impression data later sets the creative id and reports revenue. disposeAd clears the
 * controller, container, creative id and spot, so isAdCached turns false.
 */
package com.cleversolutions.adapters.fyber

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.BannerAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FyberBannerAd(
    private val spotId: String,
    private val adMarkup: String?
) : BannerAgent(), InneractiveAdSpot.RequestListener,
    InneractiveAdViewEventsListenerWithImpressionData {

    /**
     * Starts as the spot id, is replaced by the impression's creative id and is set to null by
     * disposeAd.
     */
    private var creativeId: String? = spotId

    init {
        isWaitForPayments = true
    }

    private var spot: InneractiveAdSpot? = null
    private var unitController: InneractiveAdViewUnitController? = null
    private var container: ViewGroup? = null

    fun setCreativeId(id: String?) {
        creativeId = id
    }

    fun setContainer(view: ViewGroup?) {
        container = view
    }

    override fun disposeAd() {
        super.disposeAd()
        unitController = null
        setContainer(null)
        setCreativeId(null)
        spot?.destroy()
        spot = null
    }

    override fun getCreativeIdentifier(): String? {
        return creativeId
    }

    override fun getVersionInfo(): String {
        return InneractiveAdManager.getVersion()
    }

    override fun isAdCached(): Boolean {
        // spot is set in requestAd before any response arrives, so until then this result rests on
        // the base state.
        return super.isAdCached() && spot != null
    }

    override fun getView(): ViewGroup? {
        return container
    }

    override fun onAdClicked(spot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdCollapsed(spot: InneractiveAdSpot?) {
        setRefreshTimerPause(false)
    }

    override fun onAdEnteredErrorState(
        spot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // Display errors go through the load-failure path with code 0; the message may be null.
        onAdFailedToLoad(error?.localizedMessage, 0)
    }

    override fun onAdExpanded(spot: InneractiveAdSpot?) {
        // Paired with onAdCollapsed: the refresh timer stays paused while the banner is expanded
        // and resumes once it collapses.
        setRefreshTimerPause(true)
    }

    override fun onAdImpression(spot: InneractiveAdSpot?) {}

    override fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData) {
        setCreativeId(data.creativeId)
        trackRevenue(data)
    }

    override fun onAdResized(spot: InneractiveAdSpot?) {}

    override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {}

    override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {}

    override fun onInneractiveFailedAdRequest(
        spot: InneractiveAdSpot?,
        errorCode: InneractiveErrorCode?
    ) {
        reportLoadError(errorCode)
    }

    override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
        // This is the controller created by requestAd; it is null after disposeAd has run.
        val unitController = unitController
        if (spot == null || unitController == null) {
            onAdFailedToLoad("Request successful but ad is null", 0)
        } else if (spot.isReady) {
            // The container exists only once a spot is ready, so getView returns null before that.
            val container = RelativeLayout(contextService.getContext())
            container.layoutParams = createLayoutParams()
            unitController.bindView(container)
            setContainer(container)
            this.spot = spot
            onAdLoaded()
        } else {
            onAdFailedToLoad(
                "Request successful but ad is not ready",
                1001
            )
        }
    }

    override fun requestAd() {
        val unitController = InneractiveAdViewUnitController()
        unitController.eventsListener = this@FyberBannerAd
        this.unitController = unitController

        val spot = InneractiveAdSpotManager.get().createSpot()
        spot.addUnitController(unitController)
        spot.setRequestListener(this@FyberBannerAd)

        // When markup is present it is loaded directly and no request for spotId is sent.
        if (adMarkup != null) {
            spot.loadAd(adMarkup)
        } else {
            spot.requestAd(InneractiveAdRequest(spotId))
        }
        // Keeping the spot now lets disposeAd destroy it even if no response has arrived yet.
        this.spot = spot
    }
}
