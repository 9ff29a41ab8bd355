/*
 * Holds ad settings whose getters turn unset markers (-1 or null) into defaults, while some values
 * are read live from ServiceHub's preference store. saveRemoteSettings merges remote config,
 * in-memory values and stored SharedPreferences in one pass, and writes through a single editor
 * that is applied at the end. A remote value overrides memory, a locally set value is persisted,
 * and stored values are loaded back only when checkPrefsVersion returns true.
 */
package com.cleversolutions.internal.impl

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.internal.InitConfig
import com.cleversolutions.internal.services.PrefsUtils
import com.cleversolutions.internal.services.ServiceHub

class CasPreferences : AdSettings {

    override val ignoredNames: Set<String> = HashSet()
    override val flagEnabled: Boolean
        get() = false

    /**
     * -1 means never set, and the getter then returns 30. For example, -1 gives 30, while an
     * explicit 0 stays 0.
     */
    private var bannerRefreshIntervalValue = -1
    override val bannerRefreshInterval: Int
        get() = if (bannerRefreshIntervalValue < 0) 30 else bannerRefreshIntervalValue

    private var interstitialIntervalValue = -1
    override val interstitialInterval: Int
        get() = if (interstitialIntervalValue < 0) 0 else interstitialIntervalValue

    /**
     * Null means unset and the getter treats it as false, whereas allowInterForRewardedValue below
     * treats null as true.
     */
    private var collectAnalyticsValue : Boolean? = null
    override val collectAnalytics: Boolean
        get() = collectAnalyticsValue == true

    /**
     * Read from the shared store on every access, so changes there show up without touching this
     * object.
     */
    override val adTimeout: Int
        get() = ServiceHub.instance.preferenceStore.adTimeout

    private var allowInterForRewardedValue : Boolean? = null
    override val allowInterForRewarded: Boolean
        get() = allowInterForRewardedValue != false

    override val debugMode: Boolean
        get() = ServiceHub.instance.isNativeDebugMode

    private var loadModeValue = -1

    @SuppressLint("WrongConstant")
    override val loadMode: Int
        get() = if (loadModeValue < 0) 2 else loadModeValue

    override val maxRetries: Int
        get() = ServiceHub.instance.preferenceStore.maxRetries

    override val requestTimeout: Int
        get() = ServiceHub.instance.preferenceStore.requestTimeout

    /**
     * Clamps non-positive input to 0. For example, setBannerRefreshInterval(-5) stores 0, and the
     * getter then returns 0 instead of the default 30.
     */
    fun setBannerRefreshInterval(value: Int) {
        bannerRefreshIntervalValue = if (value <= 0) 0 else value
    }

    fun setInterstitialInterval(value: Int) {
        interstitialIntervalValue = if (value <= 0) 0 else value
    }

    // Applies remote overrides and keeps local values in sync with the stored preferences
    fun saveRemoteSettings(context: Context, data: InitConfig) {
        try {
            val prefs = PrefsUtils.getPreferences(context)
            val editor = prefs.edit()
            val isNewPrefs = PrefsUtils.checkPrefsVersion(editor, context, prefs)

            // A remote value of 0 or more wins and changes only memory. Otherwise an already set
            // local value is written to storage.
            if (data.bannerInterval > -1) {
                setBannerRefreshInterval(data.bannerInterval)
                if (ServiceHub.instance.isNativeDebugMode) {
                    Log.d("CAS", "The interval display Banner between load next Ad changed to " +
                            data.bannerInterval + " seconds by Remote Settings")
                }
            } else if (bannerRefreshIntervalValue > -1) {
                editor.putInt("pref_banner_refresh", bannerRefreshIntervalValue)
            } else if (isNewPrefs) {
                setBannerRefreshInterval(prefs.getInt("pref_banner_refresh", -1))
            }

            if (data.interstitialInterval > -1) {
                setInterstitialInterval(data.interstitialInterval)
                if (ServiceHub.instance.isNativeDebugMode) {
                    Log.d("CAS", "The interval between impressions Interstitial Ad changed to " +
                            data.interstitialInterval + " seconds by Remote Settings")
                }
            } else if (interstitialIntervalValue > -1) {
                editor.putInt("pref_inter_interval", interstitialIntervalValue)
            } else if (isNewPrefs) {
                // Assigned directly, so a missing key keeps -1 and the getter falls back to its
                // default.
                interstitialIntervalValue = prefs.getInt("pref_inter_interval", -1)
            }

            if (loadModeValue > -1) {
                editor.putInt("pref_load_mode", loadModeValue)
            } else if (isNewPrefs) {
                loadModeValue = prefs.getInt("pref_load_mode", -1)
            }

            // A non-null result from syncBoolean replaces the in-memory flag only when
            // checkPrefsVersion returned true.
            PrefsUtils.syncBoolean(editor, prefs, "pref_collect_analytics", collectAnalyticsValue)?.also {
                if (isNewPrefs) collectAnalyticsValue = it
            }

            PrefsUtils.syncBoolean(editor, prefs, "pref_allow_inter_for_rew", allowInterForRewardedValue)?.also {
                if (isNewPrefs) allowInterForRewardedValue = it
            }

            // apply() commits all puts together and writes to disk asynchronously.
            editor.apply()
        } catch (t: Throwable) {
            ErrorLogger.logError(t, LogMessages.builder("Edit CAS Prefs failed", ": "), "CAS", t)
        }
    }
}
