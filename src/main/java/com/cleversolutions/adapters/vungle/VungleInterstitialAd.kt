/*
 * Loads and plays a Vungle full-screen ad for one placement and optional ad markup, using Vungle's
 * global load and play calls with this object as callback. Each callback acts only when its
 * placement id matches this placement. The playing flag is reset on each request and set just
 * before playAd, and it decides whether an error ends the load or the show.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleInterstitialAd(private val placement: String, private val adMarkup: String?)
    : MediationAgent(), LoadAdCallback, PlayAdCallback {

    override var creativeIdentifier: String? = placement
    private var playing = false

    override val versionInfo: String
        get() = "6.12.1"

    override fun creativeId(creativeId: String?) {
        creativeIdentifier = creativeId
    }

    override fun requestAd() {
        playing = false
        // An ad that can already play for this placement and markup is reported loaded at once,
        // with no new loadAd call.
        if (Vungle.canPlayAd(placement, adMarkup)) {
            onAdLoaded()
        } else {
            Vungle.loadAd(placement, adMarkup, AdConfig(), this)
        }
    }

    override fun showAd() {
        if (Vungle.canPlayAd(placement, adMarkup)) {
            playing = true
            // The mute setting is read from adSettings again on each show.
            Vungle.playAd(placement, adMarkup, AdConfig().apply {
                setMuted(adSettings.isMuted)
            }, this)
        } else {
            showFailed("Ad not ready")
        }
    }

    override fun onAdLoad(placementId: String?) {
        if (placementId == placement) {
            onAdLoaded()
        }
    }

    /**
     * The reward callback is the only one that raises the completed event.
     */
    override fun onAdRewarded(placementId: String?) {
        if (placementId == placement) {
            onAdCompleted()
        }
    }

    override fun onAdStart(placementId: String?) {
        if (placementId == placement) {
            onAdShown()
        }
    }

    /**
     * Only the single-argument onAdEnd raises the close event; this overload does nothing.
     */
    override fun onAdEnd(placementId: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdEnd(placementId: String?) {
        if (placementId == placement) {
            onAdClosed()
        }
    }

    override fun onAdClick(placementId: String?) {
        if (placementId == placement) {
            onAdClicked()
        }
    }

    override fun onAdLeftApplication(placementId: String?) {}

    override fun onAdViewed(placementId: String?) {}

    override fun onError(placementId: String?, exception: VungleException?) {
        if (placementId == placement) {
            // After playAd the error belongs to the show, before it to the load.
            if (playing) showFailed(exception?.localizedMessage ?: "Play failed")
            else reportLoadError(exception)
        }
    }
}
