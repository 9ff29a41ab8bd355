/*
 * Yandex banner agent that builds a BannerAdView on the main thread at the agent's size, loads it
 * with the shared request, and forwards its callbacks. The single piece of state is view. It is
 * replaced on every request and released on load failure or dispose through destroyMainThread,
 * whose onDestroyMainThread override detaches the listener and destroys the view.
 */
package com.cleversolutions.adapters.yandex

import android.view.View
import com.cleversolutions.ads.mediation.BannerAgent
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds

class YandexBannerAd(private val placement: String) : BannerAgent(), BannerAdEventListener {
    override var view: BannerAdView? = null

    init {
        waitForPayments = true
    }

    override val creativeIdentifier: String
        get() = placement

    override val versionInfo: String
        get() = MobileAds.getLibraryVersion()

    private fun resolvePlacement(): String {
        // In demo mode the demo unit follows sizeId: 1 gives the 728x90 unit, 2 the 300x250 unit,
        // and any other value the 320x50 unit. Otherwise the configured placement is used.
        return if (isDemo) when (sizeId) {
            1 -> "R-M-DEMO-728x90"
            2 -> "R-M-DEMO-300x250"
            else -> "R-M-DEMO-320x50"
        } else placement
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    /**
     * The failed view is released and view cleared before the error is mapped, so the agent holds
     * no reference to it.
     */
    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(view)
        view = null
        reportLoadError(error)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only BannerAdView targets are destroyed. The listener is removed first so that a
        // destroyed view no longer calls back into this agent.
        if (target is BannerAdView) {
            target.setBannerAdEventListener(null)
            target.destroy()
        }
    }

    override fun onImpression(data: ImpressionData?) {
        reportImpression(data)
    }

    /**
     * The refresh timer pauses while the user is outside the app and resumes when they return.
     */
    override fun onLeftApplication() {
        refreshTimerPause = true
    }

    override fun onReturnedToApplication() {
        refreshTimerPause = false
    }

    override fun onRequestMainThread() {
        // The previous view is destroyed in place, and a failure there is only logged so the new
        // request still goes ahead.
        val oldView = view
        if (oldView != null) {
            try {
                oldView.setBannerAdEventListener(null)
                oldView.destroy()
            } catch (e: Throwable) {
                warning("Destroy view: $e")
            }
        }
        view = null
        val context = context
        val bannerAdView = BannerAdView(context)
        // Visibility is set and then read back. If the system keeps the view hidden, an Error is
        // thrown and view stays null.
        bannerAdView.visibility = View.VISIBLE
        if (bannerAdView.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        // view is assigned before loading starts, so onAdFailedToLoad and disposeAd can find and
        // release this instance.
        view = bannerAdView
        bannerAdView.setAdUnitId(resolvePlacement())
        bannerAdView.setAdSize(AdSize.flexibleSize(size.width, size.height))
        bannerAdView.setBannerAdEventListener(this)
        bannerAdView.layoutParams = createAdaptiveLayout()
        bannerAdView.loadAd(buildAdRequest())
    }

    override fun requestAd() {
        requestMainThread()
    }

}
