/*
 * Supplies the full-screen base with an interstitial for one location, passing this adapter as its
 * callback along with the given mediation object; loading, showing and events are left to the
 * base.
 */
package com.cleversolutions.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.callbacks.InterstitialCallback

internal class ChartboostInterstitialAdapter(
    private val location: String,
    private val mediation: Mediation
) : ChartboostFullscreenAdapter(), InterstitialCallback {

    override fun createAd(): Ad {
        return Interstitial(location, this, mediation)
    }
}
