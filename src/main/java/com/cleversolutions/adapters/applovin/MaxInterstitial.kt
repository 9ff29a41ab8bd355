/*
 * Drives a MAX interstitial. Each requestAd builds a new SDK ad object for the unit's id, SDK and
 * current activity, registers the base class for load, display and revenue callbacks, and starts
 * loading. showAd plays the ad only once the SDK reports it ready, and disposeAd destroys it.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.ads.MaxInterstitialAd

internal class MaxInterstitial(unit: AppLovinBidding) : MaxFullscreenAdBase(unit) {

    private var interstitialAd: MaxInterstitialAd? = null

    /**
     * Disposes of the current ad.
     */
    override fun disposeAd() {
        super.disposeAd()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitialAd != null
    }

    override fun requestAd() {
        val ad = MaxInterstitialAd(getUnit().unitId, getUnit().sdk, findActivity())
        ad.setListener(this)
        ad.setRevenueListener(this)
        interstitialAd = ad
        getUnit().resetMra()
        ad.loadAd()
    }

    override fun showAd() {
        val ad = interstitialAd
        if (ad != null && ad.isReady) {
            ad.showAd()
        } else {
            showFailed("Ad not ready")
        }
    }
}
