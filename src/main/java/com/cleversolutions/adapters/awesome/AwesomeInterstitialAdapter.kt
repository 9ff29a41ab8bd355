/*
 * Loads and shows one interstitial or rewarded placement. Rewarded agents register through
 * AwesomeAgentDispatcher, which forwards their events to f, while interstitial agents pass
 * themselves to SAInterstitialAd.v. The showRequested flag is set by showAd and cleared on a show
 * failure or a close, so only events that follow a show call produce shown, click, completion and
 * close reports. After each load the creative identifier is refreshed from a lookup by placement
 * id, falling back to the id itself.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.IdNotFoundException
import com.cleversolutions.ads.mediation.MediationAgent

import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.d0
import tv.superawesome.sdk.publisher.o_2
import tv.superawesome.sdk.publisher.p_2
import tv.superawesome.sdk.publisher.v_2

internal class AwesomeInterstitialAdapter(
    private val placementId: Int,
    private val isRewarded: Boolean,
    private val rewardOnComplete: Boolean
) : MediationAgent(), p_2 {

    private var showRequested = false
    private var creativeIdentifier: String = placementId.toString()

    /**
     * A placement id of 0 is rejected at construction, so every agent holds a nonzero id.
     */
    init {
        if (placementId == 0)
            throw IdNotFoundException("id")
    }

    fun setCreativeIdentifier(identifier: String) {
        creativeIdentifier = identifier
    }

    override fun f(placement: Int, event: o_2?) {
        // Events for other placements reach this shared listener too; they are ignored.
        if (placement != placementId) return
        when (event) {
            o_2.adAlreadyLoaded,
            o_2.adLoaded -> onAdLoaded()
            o_2.adEmpty -> onAdFailedToLoad("No Fill", 3)
            o_2.adFailedToLoad -> onAdFailedToLoad("Load failed", 0)
            o_2.adShown -> if (showRequested) onAdShown()
            o_2.adClicked -> if (showRequested) onAdClicked()
            o_2.adEnded -> if (showRequested && rewardOnComplete) onAdCompleted()
            // A failed show or a close clears the flag, so later show events for this placement
            // are dropped until showAd runs again.
            o_2.adFailedToShow -> if (showRequested) {
                showRequested = false
                showFailed("Internal")
            }
            o_2.adClosed -> if (showRequested) {
                showRequested = false
                onAdClosed()
            }
            else -> {
            }
        }
    }

    override fun getCreativeIdentifier(): String {
        return creativeIdentifier
    }

    override fun getVersionInfo(): String {
        return v_2.b()
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    fun getPlacementId(): Int {
        return placementId
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        // Any exception while reading the creative id is swallowed and leaves the previous
        // identifier; a null id falls back to the placement id, so placement 42 gives "42".
        try {
            val id = if (isRewarded) {
                d0.d(placementId)?.s?.b_4
            } else {
                SAInterstitialAd.h(placementId)?.s?.b_4
            }
            setCreativeIdentifier((id ?: placementId).toString())
        } catch (t: Throwable) {
        }
    }

    override fun onRequestMainThread() {
        if (isRewarded) {
            AwesomeAgentDispatcher.register(this)
        } else {
            SAInterstitialAd.v(this)
            if (SAInterstitialAd.n(placementId)) onAdLoaded()
            else SAInterstitialAd.s(placementId, findActivity())
        }
    }

    override fun requestAd() = requestMainThread()

    override fun showAd() {
        showRequested = true
        if (isRewarded) {
            // For rewarded ads the reward mode and a value from adSettings are handed to d0 before
            // d0.o is called with the activity.
            if(d0.i(placementId)) {
                d0.q(rewardOnComplete)
                d0.s(adSettings.g())
                d0.o(placementId, findActivity())
            } else showFailed("Ad not ready")
        } else if (SAInterstitialAd.n(placementId)) {
            SAInterstitialAd.u(placementId, findActivity())
        } else showFailed("Ad not ready")
    }
}
