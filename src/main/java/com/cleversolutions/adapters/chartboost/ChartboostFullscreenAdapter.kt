/*
 * Serves as the base for full-screen ads. A subclass supplies the ad through createAd, requestAd
 * uses it or asks it to cache, and the callbacks turn cache, click, impression, dismiss and show
 * errors into agent reports. The held ad is the shared state: isAdCached and showAd both need it,
 * and disposeAd clears its cache and drops it.
 */
package com.cleversolutions.adapters.chartboost

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.callbacks.DismissibleAdCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.cleversolutions.ads.mediation.MediationAgent

abstract class ChartboostFullscreenAdapter : MediationAgent(), DismissibleAdCallback {

    private var ad: Ad? = null
    private var creativeIdentifier: String? = null

    fun setCreativeIdentifier(identifier: String?) {
        creativeIdentifier = identifier
    }

    final override fun disposeAd() {
        super.disposeAd()
        ad?.clearCache()
        ad = null
    }

    protected abstract fun createAd(): Ad

    override fun getCreativeIdentifier(): String? {
        return creativeIdentifier
    }

    override fun getVersionInfo(): String {
        return Chartboost.getSDKVersion()
    }

    /**
     * Both the base state and a held ad are required, so this is false after disposeAd.
     */
    final override fun isAdCached(): Boolean {
        return super.isAdCached() && ad != null
    }

    final override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        if (error == null) onAdClicked()
        else warning("Ad click failed: ${error.code.name}")
    }

    final override fun onAdDismiss(event: DismissEvent) {
        onAdClosed()
    }

    final override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        handleCacheError(error)
    }

    final override fun onAdRequestedToShow(event: ShowEvent) {}

    /**
     * Success is not reported here; the shown report comes from onImpressionRecorded.
     */
    final override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error != null)
            showFailed("${error.code.name} ${error.exception}")
    }

    final override fun onImpressionRecorded(event: ImpressionEvent) {
        // Without an ad id the identifier falls back to the ad's location.
        setCreativeIdentifier(event.adID ?: event.ad.location)
        onAdShown()
    }

    override fun requestAd() {
        val ad = createAd()
        if (ad.isCached) {
            this.ad = ad
            onAdLoaded()
        } else {
            ad.cache()
            this.ad = ad
        }
    }

    protected final override fun showAd() {
        // The ad is read into a local and its cache is checked again, so a dropped or uncached ad
        // gives "Ad not ready".
        val ad = ad
        if (ad != null && ad.isCached) ad.show()
        else showFailed("Ad not ready")
    }
}
