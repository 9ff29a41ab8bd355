/*
 * Loads a banner for a Mintegral bid that was already won and reports its load, failure and click
 * events to the mediation base class. requestAd moves work to the main thread, where
 * onRequestMainThread builds a hidden view sized in pixels and loads it with the bid token held in
 * the shared MBridgeIds. Both load failure and disposal send the view through destroyMainThread
 * and clear the field, and the onDestroyMainThread override then releases the view. Opening and
 * closing full-screen content pauses and resumes the refresh timer.
 */
package com.cleversolutions.adapters.mintegral

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.BannerAgent
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralBannerAd(
    private val mbIds: MBridgeIds,
    private val bannerSize: BannerSize
) : BannerAgent(), BannerAdListener {

    override var view: MBBannerView? = null

    override val versionInfo get() = "MAL_16.4.21"
    /**
     * Null until a request has built a view, and again after a failure or disposal.
     */
    override val creativeIdentifier get() = view?.getRequestId()

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val request = MBBannerView(context).apply {
            visibility = View.GONE
            init(bannerSize, mbIds.placementId, mbIds.unitId)
            setRefreshTime(0)
            setAllowShowCloseBtn(false)
            setBannerAdListener(this@MintegralBannerAd)
            // Banner sizes are in density-independent units, so they are scaled to pixels here;
            // for example, 320x50 at density 2.0 gives 640x100.
            val density = context.resources.displayMetrics.density
            layoutParams = ViewGroup.LayoutParams(
                (bannerSize.width * density).toInt(),
                (bannerSize.height * density).toInt()
            )
        }
        // The field is set before loading starts, so a failure callback that destroys the view has
        // a view to destroy.
        view = request
        request.loadFromBid(mbIds.bidToken)
    }

    override fun onLoadSuccessed(mBridgeIds: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onLoadFailed(mBridgeIds: MBridgeIds?, errorMsg: String?) {
        // The failed view is destroyed and the field cleared, so creativeIdentifier returns null
        // and disposeAd has nothing left to release.
        destroyMainThread(view)
        view = null
        val error = createBidError(errorMsg)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onLogImpression(mBridgeIds: MBridgeIds?) {}

    override fun onClick(mBridgeIds: MBridgeIds?) {
        onAdClicked()
    }

    override fun onLeaveApp(mBridgeIds: MBridgeIds?) {}

    override fun showFullScreen(mBridgeIds: MBridgeIds?) {
        setRefreshTimerPause(true)
    }

    override fun closeFullScreen(mBridgeIds: MBridgeIds?) {
        setRefreshTimerPause(false)
    }

    override fun onCloseBanner(mBridgeIds: MBridgeIds?) {}

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only banner views get release(); any other target is handled by the base class alone.
        if (target is MBBannerView) target.release()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

}
