/*
 * Loads and shows one AdColony interstitial or rewarded ad for a zone, optionally from bid markup.
 * requestAd passes the inner listener to AdColony.requestInterstitial; a fill for this zone is
 * stored with setInterstitial and reported as loaded, and click, open, close and expiry callbacks
 * are forwarded only when they refer to the stored ad. showAd plays the stored ad, and disposeAd
 * destroys it and clears the reference.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationAgent

class AdColonyFullscreenAd(
    private val zoneId: String,
    private val rewarded: Boolean,
    private val adMarkup: String?
) : MediationAgent(), AdColonyRewardListener {

    private var interstitial: AdColonyInterstitial? = null
    private val listener = InterstitialListener2()

    /**
     * Cached only when the base agrees and an ad object is held.
     */
    override fun isAdCached() = super.isAdCached() && interstitial != null

    override fun isShowWithoutNetwork() = false

    private inner class InterstitialListener2 : AdColonyInterstitialListener() {
        override fun onClicked(interstitial: AdColonyInterstitial?) {
            if (getInterstitial() == interstitial) onAdClicked()
        }

        override fun onClosed(interstitial: AdColonyInterstitial?) {
            if (getInterstitial() == interstitial) onAdClosed()
        }

        override fun onExpiring(interstitial: AdColonyInterstitial?) {
            // Expiry of the held ad is reported as a load failure with code 1001 and a retry delay
            // of 0.
            if (getInterstitial() == interstitial)
                onAdFailedToLoad("Content expiring", code = 1001, retryInSeconds = 0F)
        }

        override fun onLeftApplication(interstitial: AdColonyInterstitial?) {
        }

        override fun onOpened(interstitial: AdColonyInterstitial?) {
            if (getInterstitial() == interstitial) onAdShown()
        }

        override fun onRequestFilled(interstitial: AdColonyInterstitial?) {
            if (getZoneId() != interstitial?.getZoneID()) return

            // For rewarded agents, a known zone without the reward option fails with code 6 and
            // the ad is not stored; an unknown zone (null) still loads.
            if (isRewarded()) {
                val zone = AdColony.getZone(getZoneId())
                if (zone != null && !zone.isRewarded) {
                    onAdFailedToLoad("Zone used for rewarded video have no reward option", code = 6)
                    return
                }
            }
            setInterstitial(interstitial)
            onAdLoaded()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            // Null or other zones are skipped; unlike the banner agent, a banner-type zone is the
            // wrong format here.
            if (zone == null || getZoneId() != zone.getZoneID()) return

            // Zone type 1 is the banner format
            if (zone.getZoneType() == 1) {
                onAdFailedToLoad("Ad Zone have invalid format", code = 6)
            } else if (zone.isValid()) {
                onAdFailedToLoad("No Fill", code = 3)
            } else {
                onAdFailedToLoad("Ad Zone invalid", code = 0)
            }
        }
    }

    private fun isSdkVersionEmpty() = AdColony.getSDKVersion().isEmpty()

    override fun getVersionInfo() = "4.8.0"

    override fun getCreativeIdentifier(): String = zoneId

    fun setInterstitial(value: AdColonyInterstitial?) {
        interstitial = value
    }

    fun isRewarded(): Boolean {
        return rewarded
    }

    fun getInterstitial(): AdColonyInterstitial? {
        return interstitial
    }

    fun getZoneId(): String {
        return zoneId
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial?.destroy()
        setInterstitial(null)
    }

    override fun requestAd() {
        if (isSdkVersionEmpty()) {
            onAdFailedToLoad("Not initialized", code = 0, retryInSeconds = 5F)
            return
        }
        val options = AdColonyAdOptions()
        val adm = adMarkup
        if (adm != null) options.setOption("adm", adm)
        AdColony.requestInterstitial(zoneId, listener, options)
    }

    override fun showAd() {
        val ad = interstitial
        // Checks run in order: missing ad, expired ad, then show; a false return from show is
        // reported as a show failure.
        when {
            ad == null -> showFailed("Ad not ready")
            ad.isExpired -> showFailed("Ad is expired")
            else -> {
                // Registered just before showing so the reward callback reaches this agent.
                if (rewarded) AdColony.setRewardListener(this)
                if (!ad.show())
                    showFailed("Look at AdColony console for details")
            }
        }
    }

    /**
     * Every reward callback is reported as completion, whatever the reward object holds.
     */
    override fun onReward(reward: AdColonyReward) = onAdCompleted()
}
