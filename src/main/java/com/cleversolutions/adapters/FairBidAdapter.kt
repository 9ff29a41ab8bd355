/*
 * Connects the Fyber marketplace SDK to mediation through one of two controllers behind the
 * SdkController interface. initMain starts whatever controller is already stored and creates an
 * InneractiveController only when none exists. initBidding installs a FyberStarter only if no
 * controller exists yet, so calling it before initMain makes the later start take the FairBid
 * path. Both controllers report the outcome through onInitialized. Debug and mute changes go to
 * the stored controller and do nothing until one exists.
 */
package com.cleversolutions.adapters

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.adapters.fairbid.FairBidBiddingAgent
import com.cleversolutions.adapters.fairbid.FairBidUtils
import com.cleversolutions.adapters.fyber.FyberBannerAd
import com.cleversolutions.adapters.fyber.FyberRewardedAd
import com.cleversolutions.basement.AppThreads
import com.fyber.a_2
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveUserConfig
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import java.util.Calendar

class FairBidAdapter : MediationAdapter("FairBid") {

    override val adapterVersion get() = VERSION
    override val versionAndVerify: String get() = InneractiveAdManager.getVersion()
    override val requiredVersion get() = "3.36.0"
    override val networkClass get() = InneractiveFullscreenAdActivity::class

    /**
     * Only digits are accepted, so "12345" passes while "12a45" or "-5" returns the numeric error;
     * an empty ID is reported first.
     */
    override val verifyError: String
        get() {
            return when {
                appID.isEmpty() -> "App Id is empty"
                !Regex("[0-9]+").matches(appID) -> "Invalid App Id. Only numbers required."
                else -> ""
            }
        }

    /**
     * Null until initMain or initBidding assigns it, and shared by start, debug and mute handling.
     */
    private var sdkController: SdkController? = null

    override fun prepareSettings(info: NetworkInfo) {
        if (appID.isEmpty()) {
            appID = info.readSettings().optString("appId")
        }
    }

    override fun initMain() {
        // Reuses an existing controller, so a FyberStarter installed by initBidding is started
        // instead of a new InneractiveController.
        sdkController = (sdkController ?: InneractiveController()).also { it.start() }
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdkController?.setDebugLogging(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdkController?.setMuteAdSounds(muted)
    }

    override fun initBanner(info: NetworkInfo, size: AdSize): BannerAgent? {
        return when {
            size.height < 50 -> super.initBanner(info, size)
            // MREC reads the "SpotIdMREC" key, and any other size with a height of 50 or more
            // reads "SpotId".
            size == AdSize.MREC -> FyberBannerAd(info.readSettings().readBannerId("SpotIdMREC"), null)
            else -> FyberBannerAd(info.readSettings().readBannerId("SpotId"), null)
        }
    }

    override fun initInterstitial(info: NetworkInfo): MediationAgent {
        // Interstitials use the same agent class as rewarded ads and differ only in which settings
        // ID is read.
        return FyberRewardedAd(info.readSettings().readInterstitialId("SpotId"), null)
    }

    override fun initRewarded(info: NetworkInfo): MediationAgent {
        return FyberRewardedAd(info.readSettings().readRewardedId("SpotId"), null)
    }

    override fun initBidding(type: Int, info: NetworkInfo, size: AdSize?): BiddingAgent? {
        val settings = info.readSettings()
        // An agent built directly from the settings takes precedence over the placement lookup
        // below.
        settings.createBiddingAgent(info)?.let { return it }
        // Type 2 maps to the interstitial key, 4 to rewarded and 1 to banner. Any other type, or a
        // banner with no size or a height under 50, yields no bidding agent.
        val tag = when(type) {
            2 -> "inter_Id"
            4 -> "reward_Id"
            1 -> {
                if (size == null || size.height < 50) return null
                if (size == AdSize.MREC) "banner_IdMREC" else "banner_Id"
            }
            else -> return null
        }
        // A missing or zero placement ID falls back to the field named by getRemoteField. If that
        // field is absent or also holds zero, no agent is made. For example, with "inter_Id"
        // absent and the remote field holding 777, the placement is "777".
        var placementID = settings.optInt(tag, 0)
        if (placementID == 0) {
            val field = getRemoteField(type, size, true, false)
                ?: return null
            placementID = settings.optInt(field, 0)
            if (placementID == 0) return null
        }

        // Bidding requires the FairBid SDK controller
        if (sdkController == null) {
            sdkController = FyberStarter()
        }

        return FairBidBiddingAgent(type, info, placementID.toString())
    }

    private interface SdkController {
        fun start()
        fun setMuteAdSounds(mute: Boolean)
        fun setDebugLogging(enabled: Boolean)
    }

    /**
     * Sets up the FairBid SDK in two stages: start applies demographics and sound, registers
     * adapters and posts this runnable to the main thread, and run then applies options and
     * reports the result.
     */
    private inner class FyberStarter : SdkController, Runnable {

        override fun start() {
            applyUserDemographics()
            onMuteAdSoundsChanged(settings.muteAdSounds)
            // A true result reports success at once and skips adapter registration and the posted
            // run.
            if (a_2.g()) {
                onInitialized(true, "")
                return
            }
            contextService.activity
            FairBidUtils.registerAdapters()
            AppThreads.postToMainNow(this)
        }

        /**
         * Left empty, so mute changes are not forwarded on the FairBid path.
         */
        override fun setMuteAdSounds(mute: Boolean) {}

        override fun setDebugLogging(enabled: Boolean) {
            Logger.setDebugLogging(enabled)
            if (enabled) Logger.enableAutomationLogging()
            else Logger.disableAutomationLogging()
        }

        /**
         * Gender codes 1 and 2 map to male and female, and other values set nothing. Age becomes
         * an approximate birth date: with age 30 the calendar moves back 30 years and clears the
         * month and day fields. Any failure is only logged as a warning.
         */
        private fun applyUserDemographics() {
            val info = CAS.defaultSettings
            when (info.gender) {
                1 -> UserInfo.setGender(Gender.MALE)
                2 -> UserInfo.setGender(Gender.FEMALE)
            }
            info.location?.let {
                UserInfo.setLocation(it)
            }
            try {
                val age = info.age
                if (age > 0) {
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.YEAR, -age)
                    calendar.clear(Calendar.MONTH)
                    calendar.clear(Calendar.DAY_OF_MONTH)
                    UserInfo.setBirthDate(calendar.time)
                }
            } catch (e: Throwable) {
                warning("Set User info failed: $e")
            }
        }

        /**
         * Any throwable during setup is caught and reported as a failed initialization with its
         * text, so run never throws on the main thread.
         */
        override fun run() {
            try {
                val activity: Activity = contextService.activity
                FairBidUtils.markTestSuiteDisplayed(activity)
                applyUserInfo(activity)

                val options = a_2.b(appID).d()
                if (settings.debugMode) {
                    options.e()
                }
                // Child mode 1 adds two more option calls before the options are applied with the
                // activity.
                if (settings.childMode == 1) {
                    options.c()
                    options.h(true)
                }
                options.j(activity)
                onInitialized(true, "")
            } catch (e: Throwable) {
                onInitialized(false, e.toString())
            }
        }

        private fun applyUserInfo(context: Context) {
            if (userID.isNotEmpty()) {
                UserInfo.setUserId(userID)
            }
            val ccpa = privacySettings.getCcpaConsent("Fyber")
            // The US privacy string is always set: null consent yields "1---", true "1YY-" and
            // false "1YN-". GDPR consent is set only when known.
            UserInfo.setIabUsPrivacyString(when (ccpa) {
                null -> "1---"
                true -> "1YY-"
                else -> "1YN-"
            }, context)

            val gdpr = privacySettings.getGdprConsent("Fyber")
            if (gdpr != null) {
                UserInfo.setGdprConsent(gdpr, context)
            }
        }
    }

    /**
     * Starts the Inneractive marketplace SDK directly. It sends the mediation name, version,
     * sound, logging, child audience and user parameters before initialize, and the listener
     * callback reports the outcome.
     */
    private inner class InneractiveController : SdkController, OnFyberMarketplaceInitializedListener {

        override fun start() {
            // When the SDK is already initialized, success is reported and none of the settings
            // below are reapplied.
            if (InneractiveAdManager.wasInitialized()) {
                onInitialized(true, "")
                return
            }
            InneractiveAdManager.setMediationName("CAS")
            InneractiveAdManager.setMediationVersion(CAS.getVersion())
            setMuteAdSounds(settings.muteAdSounds)
            setDebugLogging(settings.debugMode)
            if (privacySettings.getCoppaConsent("Fyber") == true) {
                InneractiveAdManager.currentAudienceIsAChild()
            }
            if (userID.isNotEmpty()) {
                InneractiveAdManager.setUserId(userID)
            }
            val info = CAS.defaultSettings
            val userConfig = InneractiveUserConfig()
            // Age is passed only when the SDK's own validator accepts it. Gender 0 is skipped, 1
            // means male and any other nonzero value means female.
            if (InneractiveUserConfig.ageIsValid(info.age)) {
                userConfig.setAge(info.age)
            }
            if (info.gender != 0) {
                userConfig.setGender(
                    if (info.gender == 1) InneractiveUserConfig.Gender.MALE
                    else InneractiveUserConfig.Gender.FEMALE
                )
            }
            InneractiveAdManager.setUserParams(userConfig)
            InneractiveAdManager.initialize(contextService.context, appID, this)
        }

        override fun setMuteAdSounds(mute: Boolean) {
            InneractiveAdManager.setMuteVideo(mute)
        }

        override fun setDebugLogging(enabled: Boolean) {
            InneractiveAdManager.setLogLevel(if (enabled) 3 else 4)
        }

        /**
         * Called only after a successful init callback. GDPR is set only when known, and the US
         * privacy string uses the same null/true/false mapping as the FairBid path.
         */
        private fun applyPrivacySettings() {
            privacySettings.getGdprConsent("Fyber")?.let { consent ->
                InneractiveAdManager.setGdprConsent(consent)
            }
            val ccpa = privacySettings.getCcpaConsent("Fyber")
            InneractiveAdManager.setUSPrivacyString(when (ccpa) {
                null -> "1---"
                true -> "1YY-"
                else -> "1YN-"
            })
        }

        override fun onFyberMarketplaceInitialized(status: OnFyberMarketplaceInitializedListener.FyberInitStatus?) {
            // The three listed failure statuses map to messages; any other status, including null,
            // counts as success.
            val errorMsg = when (status) {
                OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID -> "Invalid App ID"
                OnFyberMarketplaceInitializedListener.FyberInitStatus.FAILED -> "Failed init"
                OnFyberMarketplaceInitializedListener.FyberInitStatus.FAILED_NO_KITS_DETECTED -> "Invalid dependencies"
                else -> {
                    applyPrivacySettings()
                    onInitialized(true, "")
                    return
                }
            }
            onInitialized(false, errorMsg)
        }

    }

    companion object {
        private const val VERSION = "8.2.2.1"
    }
}
