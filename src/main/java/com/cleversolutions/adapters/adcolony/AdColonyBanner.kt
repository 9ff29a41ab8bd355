/*
 * Loads one AdColony banner view for a zone, optionally from bid markup, and reports results to
 * the BannerAgent base. requestAd passes the nested listener to AdColony.requestAdView, and the
 * listener keeps a filled view through setView only when its zone matches. disposeAd hands the
 * stored view to destroyMainThread and clears it, and onDestroyMainThread destroys any
 * AdColonyAdView target it receives.
 */
package com.cleversolutions.adapters.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.BannerAgent

class AdColonyBanner(
    private val zoneId: String,
    private val adMarkup: String?
) : BannerAgent() {

    private var view: AdColonyAdView? = null
    private val listener = BannerListener2(this)

    override fun getCreativeIdentifier(): String = zoneId

    private class BannerListener2(private val agent: AdColonyBanner) : AdColonyAdViewListener() {

        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (ad == null) {
                agent.onAdFailedToLoad("Loaded Null ad view", code = 0)
            } else if (agent.getZoneId() == ad.getZoneId()) {
                ad.setVisibility(View.VISIBLE)
                // Visibility is read back after setting it; if the view still is not visible, it
                // is destroyed and the load fails with a 360-second retry.
                if (ad.getVisibility() != View.VISIBLE) {
                    agent.destroyMainThread(ad)
                    agent.onAdFailedToLoad("Ad blocked by OS", code = 0, retryInSeconds = 360F)
                } else {
                    agent.setView(ad)
                    agent.onAdLoaded()
                }
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            // Null zones and other zones are skipped; format is checked before validity, so a
            // non-banner zone gives code 6 even when it is valid.
            if (zone == null || agent.getZoneId() != zone.getZoneID()) return

            // Zone type 1 is the banner format
            if (zone.getZoneType() != 1) {
                agent.onAdFailedToLoad("Ad Zone have not Banner format", code = 6)
            } else if (zone.isValid()) {
                agent.onAdFailedToLoad("No Fill", code = 3)
            } else {
                agent.onAdFailedToLoad("Ad Zone invalid", code = 0)
            }
        }

        override fun onClicked(ad: AdColonyAdView) = agent.onAdClicked()
    }

    private fun isSdkVersionEmpty() = AdColony.getSDKVersion().isEmpty()

    override fun getVersionInfo() = "4.8.0"

    override fun getView(): AdColonyAdView? {
        return view
    }

    fun setView(adView: AdColonyAdView?) {
        view = adView
    }

    fun getZoneId(): String {
        return zoneId
    }

    override fun disposeAd() {
        super.disposeAd()
        // The base disposal runs first, then the current view is destroyed and the reference
        // dropped so getView returns null.
        destroyMainThread(getView())
        setView(null)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdColonyAdView) target.destroy()
    }

    override fun requestAd() {
        // An empty SDK version string is taken to mean the SDK is not initialized, and the load
        // fails with a 5-second retry.
        if (isSdkVersionEmpty()) {
            onAdFailedToLoad("Not initialized", code = 0, retryInSeconds = 5F)
            return
        }
        val options = AdColonyAdOptions()
        val adm = adMarkup
        if (adm != null) options.setOption("adm", adm)
        // Any size id other than 1 or 2 falls back to the standard banner size.
        val size: AdColonyAdSize = when (getSizeId()) {
            1 -> AdColonyAdSize.LEADERBOARD
            2 -> AdColonyAdSize.MEDIUM_RECTANGLE
            else -> AdColonyAdSize.BANNER
        }
        AdColony.requestAdView(zoneId, listener, size, options)
    }
}
