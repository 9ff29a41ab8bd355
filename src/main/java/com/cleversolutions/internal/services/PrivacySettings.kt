/*
 * Holds COPPA, GDPR and CCPA state for the mediation layer and answers per-network privacy queries
 * through PrivacyProvider. Values come from three sources: user choices in updatePrivacyConsent,
 * stored preferences merged by syncPrivacyPrefs, and server config in applyServerPrivacy, which
 * fills only flags still undefined. gdprStatus and ccpaStatus combine the raw values with the
 * server privacyPolicy string, which can force a regulation on or switch it off. Per-network
 * metadata, when present, overrides the global status in readConsent and readFlag.
 */
package com.cleversolutions.internal.services

import android.content.SharedPreferences
import android.util.Log
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.ads.mediation.PrivacyProvider
import com.cleversolutions.internal.InitConfig
import com.cleversolutions.internal.mediation.AdapterHolder

internal class PrivacySettings : PrivacyProvider {

    /**
     * Possible values:
     *  - 0 = Flag not defined (default)
     *  - 1 = COPPA applies
     *  - 2 = COPPA does not apply
     */
    var coppaValue = 0
        private set
    /**
     * A server string compared against "force", "none", "gdpr" and "ccpa" in the status getters.
     */
    var privacyPolicy: String? = null
        private set

    // GDPR consent status:
    // - -1 = Not set
    // - 0 = Not defined
    // - 1 = Consent granted
    // - 2 = Consent rejected
    var gdprValue: Int = -1
        private set

    // CCPA status:
    // - -1 = Not set
    // - 0 = Not defined
    // - 1 = Apply state "Do not sell"
    // - 2 = Do not sell not required
    var ccpaValue: Int = -1
        private set

    /**
     * Stays true until applyServerPrivacy runs.
     */
    var consentRequired: Boolean = true
        private set

    /**
     * A metadata value of "1", or "true" in any case, reads as true. Any other present value reads
     * as false, and an absent key gives null.
     */
    private fun parseStoredConsent(key: String): Boolean? {
        return CoreSettings.instance.getMetadata(key)?.let { it == "1" || it.toBoolean() }
    }

    /**
     * A per-network "_ccpa" metadata key, built from the adapter's metadata prefix, overrides the
     * global ccpaStatus. A status of 0 yields null.
     */
    override fun readFlag(net: String): Boolean? {
        return parseStoredConsent(
            AdapterHolder.factory.metadataPrefix(net) + "_ccpa"
        ) ?: when (ccpaStatus) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    override fun readConsent(net: String): Boolean? {
        return parseStoredConsent(
            AdapterHolder.factory.metadataPrefix(net) + "_gdpr"
        ) ?: when (gdprStatus) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    /**
     * Ignores net; only the global COPPA flag decides the answer.
     */
    override fun readOptOut(net: String): Boolean? {
        return when (coppaValue) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    /**
     * Rules are checked in order, so a stored 2 or a "force" policy beats COPPA. With a null
     * policy and coppaValue 1, ccpaValue 2 gives 2, while ccpaValue 0 gives 1.
     */
    val ccpaStatus: Int
        get() {
            return when {
                ccpaValue == 2 || privacyPolicy == "force" -> 2
                privacyPolicy == "none" || privacyPolicy == "gdpr" -> 0
                // If coppa is True, no personal data is used
                coppaValue == 1 -> 1
                ccpaValue != -1 -> ccpaValue
                else -> 0
            }
        }

    /**
     * Fields still at their unset marker (-1, or 0 for COPPA) take the stored value, defaulting to
     * 0. Values already set in memory are queued into editPref instead, so in-memory choices win.
     * The caller applies the editor.
     */
    fun syncPrivacyPrefs(pref: SharedPreferences, editPref: SharedPreferences.Editor) {
        gdprValue = if (gdprValue == -1) {
            pref.getInt("privacy_gdpr", 0)
        } else {
            editPref.putInt("privacy_gdpr", gdprValue)
            gdprValue
        }
        ccpaValue = if (ccpaValue == -1) {
            pref.getInt("privacy_ccpa", 0)
        } else {
            editPref.putInt("privacy_ccpa", ccpaValue)
            ccpaValue
        }
        coppaValue = if (coppaValue == 0) {
            pref.getInt("privacy_coppa", 0)
        } else {
            editPref.putInt("privacy_coppa", coppaValue)
            coppaValue
        }
    }

    fun applyServerPrivacy(data: InitConfig) {
        if (data.privacyPolicy != null) {
            if (CoreSettings.instance.nativeDebugMode) {
                Log.d("CAS", "Server apply privacy policy: ${data.privacyPolicy}")
            }
            privacyPolicy = data.privacyPolicy
        }
        val flags = data.privacyFlags
        // Bit 1 says the server defines COPPA and bit 2 gives its value; bits 4 and 8 do the same
        // for CCPA. Flags 5 sets both coppaValue and ccpaValue to 2, while flags 3 sets coppaValue
        // to 1. Only values still at 0 are filled, so a ccpaValue left at -1 is skipped.
        if (coppaValue == 0 && (flags and 1) == 1) {
            coppaValue = if ((flags and 2) == 2) 1 else 2
        }
        if (ccpaValue == 0 && (flags and 4) == 4) {
            ccpaValue = if ((flags and 8) == 8) 1 else 2
        }
        // Consent is asked for only in server consent mode 1, when COPPA does not apply and GDPR
        // is stored as 0.
        consentRequired = data.consentMode == 1 && coppaValue != 1 && gdprValue == 0
    }

    /**
     * Granting sets GDPR to 1 and CCPA to 2; refusing sets GDPR to 2 and CCPA to 1. Both are saved
     * immediately, without the version check.
     */
    fun updatePrivacyConsent(granted: Boolean) {
        if (granted) {
            gdprValue = 1
            ccpaValue = 2
        } else {
            gdprValue = 2
            ccpaValue = 1
        }
        val context = CoreSettings.instance.mediationService.context
        try {
            val editPref = context.getPreferences().edit()
            editPref.putInt("privacy_gdpr", gdprValue)
            editPref.putInt("privacy_ccpa", ccpaValue)
            editPref.apply()
        } catch (throwable: Throwable) {
            ErrorLogger.report(throwable, LogMessages.join("Edit CAS Prefs failed", ": "), "CAS", throwable)
        }
    }

    /**
     * Mirrors ccpaStatus: a stored 1 or a "force" policy wins first. Policies limited to other
     * regulations then give 0, and COPPA then maps to rejected (2).
     */
    val gdprStatus: Int
        get() {
            return when {
                gdprValue == 1 || privacyPolicy == "force" -> 1
                privacyPolicy == "none" || privacyPolicy == "ccpa" -> 0
                // If coppa is True, no personal data is used
                coppaValue == 1 -> 2
                gdprValue != -1 -> gdprValue
                else -> 0
            }
        }
}
