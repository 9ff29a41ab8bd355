/*
 * Yandex interstitial agent. Each request creates an InterstitialAd on the main thread, starts its
 * load, and keeps it in interstitialAd. A load failure or dispose releases the instance through
 * destroyMainThread. Showing requires the held instance to report isLoaded, and
 * isShowWithoutNetwork is false.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

class YandexInterstitialAd(private val placement: String) : MediationAgent(), InterstitialAdEventListener {
    private var interstitialAd: InterstitialAd? = null

    init {
        waitForPayments = true
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override val creativeIdentifier: String
        get() = placement

    override val versionInfo: String
        get() = MobileAds.getLibraryVersion()

    /**
     * The ad counts as cached only when the base class agrees and an instance is held. Because a
     * load failure clears the instance, cached is false after a failure.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && interstitialAd != null

    override val isShowWithoutNetwork: Boolean
        get() = false

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is InterstitialAd) {
            ad.destroy()
        }
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    /**
     * The failed instance is destroyed and the field cleared before the Yandex error is mapped to
     * a CAS failure.
     */
    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        reportLoadError(error)
    }


    override fun onImpression(data: ImpressionData?) {
        reportImpression(data)
    }

    /**
     * Leaving and returning to the application need no handling for interstitials.
     */
    override fun onLeftApplication() {}

    override fun onReturnedToApplication() {}

    override fun onRequestMainThread() {
        // Each request builds a new instance and stores it once loadAd has been called.
        val ad = InterstitialAd(contextService.context)
        ad.setAdUnitId(placement)
        ad.setInterstitialAdEventListener(this)
        ad.loadAd(buildAdRequest())
        interstitialAd = ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        val ad = interstitialAd
        // Show runs only for a held instance that reports isLoaded. A missing or still-loading ad
        // reports "Ad not ready" instead.
        if (ad != null && ad.isLoaded) {
            ad.show()
            return
        }
        showFailed("Ad not ready")
    }

}
