/*
 * Wraps a Unity Ads BannerView as a banner agent: requestAd hands off to the main thread, where a
 * view sized from the agent's size is built, given this object as listener and loaded. Load
 * results map to onAdLoaded or onAdFailedToLoad. Both disposal and a failed load destroy the
 * current view on the main thread and clear the field.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.mediation.BannerAgent
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

internal class UnityBannerAd(private val placement: String) : BannerAgent(), BannerView.IListener {

    override val creativeIdentifier get() = placement

    override val versionInfo: String get() = UnityAds.getVersion()

    override var view: BannerView? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onRequestMainThread() {
        val banner = BannerView(findActivity(), placement,
            UnityBannerSize(size.width, size.height))
        // Stored before load so a failure callback or disposeAd can destroy this same view.
        this.view = banner
        banner.setListener(this)
        banner.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun onBannerLoaded(bannerView: BannerView?) {
        onAdLoaded()
    }

    override fun onBannerClick(bannerView: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
        // The failed view is destroyed and cleared before reporting; NO_FILL maps to code 3, and
        // any other or missing error maps to code 0.
        destroyMainThread(view)
        view = null
        when {
            errorInfo == null -> {
                onAdFailedToLoad("Unknown error", 0)
            }
            errorInfo.errorCode == BannerErrorCode.NO_FILL -> {
                onAdFailedToLoad("No Fill", 3)
            }
            else -> {
                onAdFailedToLoad(errorInfo.errorMessage, 0)
            }
        }
    }

    override fun onBannerLeftApplication(bannerView: BannerView?) {}
}
