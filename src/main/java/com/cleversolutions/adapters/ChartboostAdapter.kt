/*
 * Bridges the Chartboost SDK into the mediation framework: the app ID and signature come from
 * network settings and are checked by verifyError, then initMain passes privacy consent and the
 * logging level before starting the SDK. Start results arrive through the StartCallback and are
 * reported with onInitialized. Interstitial, rewarded and banner agents are built from per-format
 * placement keys and all share one Mediation descriptor.
 */
package com.cleversolutions.adapters

import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.LoggingLevel
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.callbacks.StartCallback
import com.chartboost.sdk.events.StartError
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.COPPA
import com.chartboost.sdk.privacy.model.GDPR
import com.chartboost.sdk.view.CBImpressionActivity
import com.cleversolutions.adapters.chartboost.ChartboostBannerAdapter
import com.cleversolutions.adapters.chartboost.ChartboostInterstitialAdapter
import com.cleversolutions.adapters.chartboost.ChartboostRewardedAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo

@Suppress("unused")
class ChartboostAdapter : MediationAdapter("Chartboost"), StartCallback {

    override val adapterVersion get() = VERSION
    override val versionAndVerify: String get() = Chartboost.getSDKVersion()
    override val requiredVersion get() = "9.2.1"
    override val networkClass get() = CBImpressionActivity::class

    /**
     * Set only by prepareSettings, and stays empty until the network settings supply a "signature"
     * value.
     */
    private var appSignature = ""
    /**
     * Returns an empty string when both credentials pass. Checks run in order, so an empty App Id
     * is reported before any signature problem; a 24-character ID with a 39-character signature
     * yields "Invalid App signature Id".
     */
    override val verifyError: String
        get() {
            val length = appID.length
            return when {
                length == 0 -> "App Id is empty"
                length != 24 -> "Invalid App Id"
                appSignature.isEmpty() -> "App Signature is empty"
                appSignature.length != 40 -> "Invalid App signature Id"
                else -> ""
            }
        }

    /**
     * Built once per adapter instance and passed to every ad agent, so each request carries the
     * mediation name and both versions.
     */
    private val mediation = Mediation("CAS", CAS.getVersion(), adapterVersion)

    override fun isEarlyInit(): Boolean {
        return appID.isNotEmpty() && appSignature.isNotEmpty()
    }

    override fun prepareSettings(info: NetworkInfo) {
        // Settings are read only while a credential is missing; once both are set, later calls
        // keep the existing values.
        if (appID.isEmpty() || appSignature.isEmpty()) {
            with(info.readSettings()) {
                appID = optString("appId", "")
                appSignature = optString("signature", "")
            }
        }
    }

    override fun initMain() {
        val context = contextService.context
        // Consent and logging are applied before the started check, so they are refreshed even
        // when the SDK is already running.
        applyPrivacyConsent(context)
        onDebugModeChanged(settings.debugMode)
        if (Chartboost.isSdkStarted()) {
            onInitialized(true, "")
            return
        }
        Chartboost.startWithAppId(context, appID, appSignature, this)
    }

    override fun onStartCompleted(error: StartError?) {
        if (error == null) {
            onInitialized(true, "")
        } else {
            // The failure message is the name of the error code's enum constant.
            onInitialized(false, error.code.name)
        }
    }

    override fun onDebugModeChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(if (debug) LoggingLevel.ALL else LoggingLevel.NONE)
    }

    override fun initInterstitial(info: NetworkInfo): MediationAgent {
        return ChartboostInterstitialAdapter(info.readSettings().getString("inter_Id"), mediation)
    }

    override fun initRewarded(info: NetworkInfo): MediationAgent {
        return ChartboostRewardedAdapter(info.readSettings().getString("reward_Id"), mediation)
    }

    override fun initBanner(info: NetworkInfo, size: AdSize): BannerAgent? {
        // Sizes shorter than 50 fall back to the base implementation instead of a Chartboost
        // banner.
        if (size.height < 50) return super.initBanner(info, size)
        return ChartboostBannerAdapter(info.readSettings().getString("banner_Id"), mediation)
    }

    // Privacy settings
    private fun applyPrivacyConsent(context: Context) {
        // Each consent is forwarded only when the privacy settings return a non-null value for
        // this network, and null leaves the SDK untouched. GDPR true maps to behavioral and false
        // to non-behavioral; CCPA true maps to opting out of sale.
        privacySettings.getGdprConsent("Chartboost")?.let { gdrp ->
            val consent = if (gdrp) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL
            Chartboost.addDataUseConsent(context, GDPR(consent))
        }
        privacySettings.getCcpaConsent("Chartboost")?.let { ccpa ->
            val consent = if (ccpa) CCPA.CCPA_CONSENT.OPT_OUT_SALE else CCPA.CCPA_CONSENT.OPT_IN_SALE
            Chartboost.addDataUseConsent(context, CCPA(consent))
        }
        privacySettings.getCoppaConsent("Chartboost")?.let { coppa ->
            Chartboost.addDataUseConsent(context, COPPA(coppa))
        }
    }

    companion object {
        private const val VERSION = "9.2.1.0"
    }

}
