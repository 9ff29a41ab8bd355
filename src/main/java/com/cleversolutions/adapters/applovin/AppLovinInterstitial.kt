/*
 * Adapts the AppLovin ad service interstitial to a mediation agent. requestAd asks the service for
 * the next ad, and adReceived stores it and signals loaded. showAd builds a fresh interstitial
 * dialog for the current context to render the stored ad, with this instance receiving click and
 * display events. isAdCached and getCreativeIdentifier read the stored ad, and disposeAd clears
 * it.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinInterstitial(
    private val zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    private var loadedAd: AppLovinAd? = null

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        onAdShown()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }

    override fun adReceived(ad: AppLovinAd?) {
        loadedAd = ad
        onAdLoaded()
    }

    override fun disposeAd() {
        super.disposeAd()
        loadedAd = null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        reportErrorCode(this, errorCode)
    }

    override fun getCreativeIdentifier(): String? {
        val ad = loadedAd
        // Before any ad arrives, or after disposeAd, the zone serves as the identifier.
        return if (ad != null) ad.adIdNumber.toString() else zone
    }

    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && loadedAd != null
    }

    override fun requestAd() {
        // An empty zone requests the next ad of interstitial size; otherwise the request is tied
        // to the zone id.
        if (zone.isEmpty()) {
            // If no zone is set, we load an ad for the default zone.
           sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        } else {
            // Otherwise, we load an ad for the specified zone.
            sdk.adService.loadNextAdForZoneId(zone, this)
        }
    }

    override fun showAd() {
        val dialog = AppLovinInterstitialAd.create(sdk, getContext())
        dialog.setAdClickListener(this)
        dialog.setAdDisplayListener(this)
        dialog.showAndRender(loadedAd)
    }
}
