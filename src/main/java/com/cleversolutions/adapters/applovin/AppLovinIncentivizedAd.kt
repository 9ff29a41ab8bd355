/*
 * Wraps an AppLovin incentivized interstitial as a mediation agent. requestAd creates the SDK
 * object for the zone and preloads it, with this instance as the load listener. showAd then passes
 * this instance as the reward, display and click listener, so SDK callbacks are forwarded to the
 * base agent. If showAd runs before a preload is ready, it reports "Ad not ready".
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinIncentivizedAd(
    private val zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,
    AppLovinAdRewardListener {

    private var incentivizedAd: AppLovinIncentivizedInterstitial? = null
    /**
     * Starts as the zone and is replaced in adDisplayed by the shown ad's id number.
     */
    private var creativeIdentifier: String?

    init {
        creativeIdentifier = zone
    }

    fun setCreativeIdentifier(identifier: String?) {
        creativeIdentifier = identifier
    }

    override fun getCreativeIdentifier(): String? {
        return creativeIdentifier
    }

    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    /**
     * Disposes of the current ad.
     */
    override fun disposeAd() {
        super.disposeAd()
        incentivizedAd = null
    }

    override fun isAdCached(): Boolean {
        // Needs both the base state and a created SDK object, so after disposeAd this reports not
        // cached.
        return super.isAdCached() && incentivizedAd != null
    }

    override fun requestAd() {
        if (zone.isEmpty()) {
            // If no zone is set, we load an ad for the default zone.
            incentivizedAd = AppLovinIncentivizedInterstitial.create(sdk)
        } else {
            // Otherwise, we load an ad for the specified zone.
            incentivizedAd = AppLovinIncentivizedInterstitial.create(zone, sdk)
        }
        incentivizedAd!!.preload(this)
    }

    override fun showAd() {
        val ad = incentivizedAd
        if (ad != null && ad.isAdReadyToDisplay) {
            // Arguments follow the SDK order: reward listener, video playback listener (none),
            // display listener, click listener.
            ad.show(getContext(), this, null, this, this)
        } else {
            showFailed("Ad not ready")
        }
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        // Falls back to the zone when the SDK passes no ad or no id.
        setCreativeIdentifier(ad?.adIdNumber?.toString() ?: zone)
        onAdShown()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }

    override fun adReceived(ad: AppLovinAd?) {
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        reportErrorCode(this, errorCode)
    }

    override fun userRewardVerified(ad: AppLovinAd?, options: Map<String, String>?) {
        // Only a verified reward completes the ad; the quota, rejection and validation callbacks
        // below forward nothing.
        onAdCompleted()
    }

    override fun userOverQuota(ad: AppLovinAd?, options: Map<String, String>?) {
    }

    override fun userRewardRejected(ad: AppLovinAd?, options: Map<String, String>?) {
    }

    override fun validationRequestFailed(ad: AppLovinAd?, responseCode: Int) {
    }
}
