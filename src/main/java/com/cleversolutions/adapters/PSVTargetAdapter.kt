/*
 * Starts PSVTargetSdk synchronously: initMain passes debug mode, demo mode, the context service
 * and a tablet flag, starts the SDK and reports success at once with no callback. Fullscreen
 * formats share one agent class distinguished by AdType, and every banner size gets the same
 * banner agent.
 */
package com.cleversolutions.adapters

import android.content.res.Configuration
import android.util.DisplayMetrics
import androidx.annotation.Keep
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.targetad.PSVTargetSdk
import com.cleversolutions.targetad.TargetAdBanner
import com.cleversolutions.targetad.TargetAdFullscreen
import com.cleversolutions.targetad.views.InterstitialAdActivity

@Keep
class PSVTargetAdapter : MediationAdapter("PSVTarget") {

    override val adapterVersion get() = VERSION
    /**
     * Reports the adapter's own constant as the network version rather than querying the SDK.
     */
    override val versionAndVerify: String get() = VERSION
    override val requiredVersion get() = ""
    override val networkClass get() = InterstitialAdActivity::class

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        PSVTargetSdk.setDemoMode(isDemoAdMode())
        PSVTargetSdk.setContextService(contextService)
        val res = contextService.context.resources
        val isTablet: Boolean
        // A tablet is an extra-large screen layout at one of four densities: default, high, TV or
        // xhigh. An extra-large screen at xxhigh, or any smaller layout, counts as not a tablet.
        if (res.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            when (res.displayMetrics.densityDpi) {
                DisplayMetrics.DENSITY_DEFAULT,
                DisplayMetrics.DENSITY_HIGH,
                DisplayMetrics.DENSITY_TV,
                DisplayMetrics.DENSITY_XHIGH -> {
                    isTablet = true
                }
                else -> {
                    isTablet = false
                }
            }
        } else isTablet = false
        PSVTargetSdk.setTablet(isTablet)
        PSVTargetSdk.start()
        // Success is reported right after start, because nothing here waits for a result.
        onInitialized(true, "")
    }

    override fun onDebugModeChanged(debug: Boolean) {
        PSVTargetSdk.setDebugMode(debug)
    }

    override fun initInterstitial(info: NetworkInfo): MediationAgent {
        return TargetAdFullscreen(info, AdType.Interstitial)
    }

    override fun initRewarded(info: NetworkInfo): MediationAgent {
        return TargetAdFullscreen(info, AdType.Rewarded)
    }

    override fun initBanner(info: NetworkInfo, size: AdSize): BannerAgent {
        // The size argument is not used, so every request gets the same banner agent.
        return TargetAdBanner(info, true)
    }

    companion object {
        private const val VERSION = "3.1.2"
    }
}
