/*
 * Supplies the full-screen base with a rewarded ad for one location and adds a reward callback on
 * top of the shared loading and event handling.
 */
package com.cleversolutions.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.RewardEvent

internal class ChartboostRewardedAdapter(
    private val location: String,
    private val mediation: Mediation
) : ChartboostFullscreenAdapter(), RewardedCallback {

    override fun createAd(): Ad {
        return Rewarded(location, this, mediation)
    }

    /**
     * An earned reward is reported as completion.
     */
    override fun onRewardEarned(event: RewardEvent) {
        onAdCompleted()
    }
}
