/*
 * Loads a Kidoz banner view on the main thread and reports the outcome to the mediation banner
 * agent. A request first destroys any earlier view, then builds and configures a new one. It marks
 * a load as in progress and either reports loaded at once or waits for listener callbacks.
 * loadInProgress lets each request report at most one failure. failureCount lets a first error
 * through as it is; a second error in a row disposes the view and reports a longer value.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.BannerAgent
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.c_2

internal class KidozBannerAd : BannerAgent(), com.kidoz.sdk.api.ui_views.kidoz_banner.a_2 {

    private var bannerView: c_2? = null
    /**
     * Set per request and cleared by the failure callbacks, so a failure arriving with no request
     * pending is ignored.
     */
    private var loadInProgress = false
    private var failureCount = 0

    override fun c() {
        warning("Banner closed callback")
    }

    override fun b() {
        // A successful callback resets the count of consecutive errors.
        failureCount = 0
        bannerView?.let { view ->
            view.setActivity(context as? Activity)
            // Sized to the standard BANNER dimensions in pixels for the current context.
            view.layoutParams = AdSize.BANNER.run {
                ViewGroup.LayoutParams(widthPixels(context), heightPixels(context))
            }
            view.setBackgroundColor(Color.TRANSPARENT)
            view.q()
            onAdLoaded()
        } ?: run {
            // If the view was disposed before this callback, the load is reported as failed with
            // 120f.
            onAdFailedToLoad("Ad loaded but view is null", 0, 120f)
        }
    }

    override fun a(message: String?) {
        if (loadInProgress) {
            loadInProgress = false
            // With failureCount at 0, the first error reports its message with code 0. The next
            // error, with no success in between, disposes the view, resets the counter and reports
            // "Session ignored" with 8f * 70f = 560f.
            if (failureCount < 1) {
                ++failureCount
                onAdFailedToLoad(message, 0)
            } else {
                disposeAd()
                failureCount = 0
                onAdFailedToLoad("Session ignored", 0, 8f * 70f)
            }
        }
    }

    override fun a() {
        // No Fill
        if (loadInProgress) {
            loadInProgress = false
            // A no-fill result leaves failureCount unchanged.
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // Destruction goes through the main-thread path, where onDestroyMainThread removes the
        // listener.
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun getView(): c_2? {
        return bannerView
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? c_2)?.run {
            setKidozBannerListener(null)
            h()
        }
    }

    override fun onRequestMainThread() {
        // A view left from an earlier request is destroyed before it is replaced.
        destroyMainThread(bannerView)
        val view = c_2(context)
        // Falls back to the context service's activity when the context is not an Activity.
        view.setActivity(context as? Activity ?: contextService.activity)
        view.setBannerPosition(com.kidoz.sdk.api.ui_views.new_kidoz_banner.a_2.BOTTOM_CENTER)
        view.setKidozBannerListener(this)
        view.p()
        bannerView = view
        // Set before the readiness check, so callbacks triggered by this load are accepted.
        loadInProgress = true
        if (view.j())
            onAdLoaded()
        else
            view.l()
    }

    override fun requestAd() {
        requestMainThread()
    }
}
