/*
 * Connects the Kidoz SDK to mediation, with the app ID and token taken from network settings.
 * initMain registers this adapter on the default EventBus and starts the SDK with the current
 * activity. Results arrive through either the a_2 interface callbacks or events handled by
 * onHandleEvent, and both routes end in onInitialized. Interstitial and rewarded agents share one
 * class and differ only in the format constant.
 */
package com.cleversolutions.adapters

import android.app.Activity
import androidx.annotation.Keep
import com.cleversolutions.adapters.kidoz.KidozBannerAd
import com.cleversolutions.adapters.kidoz.KidozConfig
import com.cleversolutions.adapters.kidoz.KidozInterstitialAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.a_2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Suppress("unused")
class KidozAdapter : MediationAdapter("Kidoz"), a_2 {

    override val adapterVersion get() = VERSION
    override val versionAndVerify: String get() = KidozSDK.getSDKVersion()
    override val requiredVersion get() = ""

    private var appToken = ""
    /**
     * Checks run in order: empty ID, then token length 1 to 48, then whether the ID parses as a
     * Long. So "12x" with a valid token returns the integer error.
     */
    override val verifyError: String
        get() {
            return when {
                appID.isEmpty() -> "App Id is empty"
                appToken.isEmpty() || appToken.length > 48 -> "App Token must have 1-48 size"
                else -> {
                    try {
                        appID.toLong()
                        ""
                    } catch (e: NumberFormatException) {
                        "App Id must be an integer"
                    }
                }
            }
        }

    override fun prepareSettings(info: NetworkInfo) {
        if (appID.isEmpty() || appToken.isEmpty()) {
            with(info.readSettings()) {
                appID = optString("AppID", "")
                appToken = optString("Token", "")
            }
        }
    }

    override fun initMain() {
        val activity: Activity = contextService.activity
        onDebugModeChanged(settings.debugMode)
        // Registered before initialize, so events posted while the SDK starts are delivered to
        // onHandleEvent.
        EventBus.getDefault().register(this)
        if (KidozSDK.isInitialised()) {
            onInitSuccess()
        } else {
            KidozSDK.initialize(activity, appID, appToken)
        }
    }

    override fun initInterstitial(info: NetworkInfo): MediationAgent {
        return KidozInterstitialAdapter(com.kidoz.sdk.api.a_2.a_3.INTERSTITIAL)
    }

    override fun initRewarded(info: NetworkInfo): MediationAgent {
        return KidozInterstitialAdapter(com.kidoz.sdk.api.a_2.a_3.REWARDED_VIDEO)
    }

    override fun initBanner(info: NetworkInfo, size: AdSize): BannerAgent {
        // A size narrower than 320 or shorter than 50 throws NotImplementedError rather than
        // returning null.
        if (size.height < 50 || size.width < 320) throw NotImplementedError()
        return KidozBannerAd()
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        com.kidoz.sdk.api.general.utils.a_2.a(enabled)
        KidozConfig.debug = enabled
        KidozSDK.setLoggingEnabled(enabled)
    }

    @Subscribe
    @Keep
    fun onHandleEvent(event: com.kidoz.sdk.api.general.d) {
        // Event code 1 reports success, while 2 and 3 report failures with fixed messages; other
        // codes are ignored.
        when (event.c()) {
            1 -> onInitSuccess()
            2 -> onInitError("No server result")
            3 -> onInitError("Validation exception")
        }
    }

    override fun onInitError(message: String) {
        onInitialized(false, message)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    companion object {
        private const val VERSION = "8.9.7.4"
    }
}
