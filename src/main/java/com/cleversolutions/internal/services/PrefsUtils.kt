/*
 * Extension helpers around the SDK's private SharedPreferences file. checkPrefsVersion does its
 * work only while CoreSettings is not yet ready, and marks it ready before proceeding. On first
 * run, or after the app version code changes, it clears stored usage and setting keys and records
 * the new version. saveUsedFormats and saveBannerSize accumulate bit flags and write only when a
 * new bit appears. isExpired compares a stored millisecond timestamp against a duration given in
 * hours.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages

private const val usedBannerSizeKey = "using_banner_size"
private const val usedFormatsKey = "using_ad_formats"

/**
 * Returns true when stored values may be reused, and false when they were just cleared or never
 * existed, in which case callers treat stored bits as 0. Changes are only queued on this editor,
 * and the caller must apply it.
 */
internal fun SharedPreferences.Editor.checkPrefsVersion(
    context: Context,
    pref: SharedPreferences
): Boolean {
    // Reset stored usage data when the app version code changed
    val coreSettings = CoreSettings.instance
    if (coreSettings.ready) {
        return true
    }
    coreSettings.setReady()
    coreSettings.deviceInfo.loadAppVersion(context)
    // The stored version is the low 32 bits of the version code. On API 28 and above the high 32
    // bits are added, so a code of 0x1_0000_0005 gives 5 + 1 = 6.
    var version = coreSettings.deviceInfo.appVersionCode.toInt()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        version += (coreSettings.deviceInfo.appVersionCode shr 32).toInt()
    }
    val prefsVersion = pref.getInt("prefs_version", -1)
    // A stored 0, or the -1 default, counts as no record, so nothing is removed and only the new
    // version is queued.
    if (prefsVersion > 0) {
        if (prefsVersion == version) {
            return true
        }
        // Application update detected
        remove(usedBannerSizeKey)
        remove(usedFormatsKey)
        remove("pref_collect_analytics")
        remove("pref_load_mode")
        remove("pref_inter_interval")
        remove("pref_banner_refresh")
        remove("pref_allow_inter_for_rew")
    }
    putInt("prefs_version", version)
    return false
}

internal fun Context.getPreferences(): SharedPreferences {
    return getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
}

internal fun SharedPreferences.saveUsedFormats(context: Context, flag: Int): Int {
    return try {
        val editPref = edit()
        val isOldPref = editPref.checkPrefsVersion(context, this)
        // After a reset, the old formats are read as 0 even though the queued removal has not been
        // applied yet.
        val oldFormats = if (isOldPref) getInt(usedFormatsKey, 0) else 0
        // If every bit of flag is already stored, nothing is written. For example, stored 5 with
        // flag 4 returns 5 unchanged.
        if (isOldPref && oldFormats == (oldFormats or flag)) return oldFormats
        val newFormats = oldFormats or flag
        editPref.putInt(usedFormatsKey, newFormats)
        editPref.apply()
        newFormats
    } catch (throwable: Throwable) {
        ErrorLogger.report(throwable, LogMessages.join("Save used formats", ": "), "CAS", throwable)
        // On failure the caller gets flag alone, as if no earlier formats were known.
        flag
    }
}

/**
 * With a null oldValue, returns the stored boolean, or null when the key is absent. With a value,
 * queues it on this editor and returns it, so the in-memory setting overrides storage.
 */
internal fun SharedPreferences.Editor.syncBoolean(
    pref: SharedPreferences,
    key: String,
    oldValue: Boolean?
): Boolean? {
    if (oldValue == null) {
        return pref.run {
            if (contains(key)) {
                getBoolean(key, false)
            } else null
        }
    }
    putBoolean(key, oldValue)
    return oldValue
}

internal fun SharedPreferences.saveBannerSize(context: Context, size: AdSize) {
    try {
        val bannerSize = size.standardSize()
        // Bits: 8 for adaptive, 32 for inline, 16 for inline without a standard size, plus 1, 2 or
        // 4 for banner, leaderboard or medium rectangle. For example, an inline size matching
        // MEDIUM_RECTANGLE gives 32 + 4 = 36.
        var flag = 0
        if (size.isAdaptive()) {
            flag += 8
        } else if (size.isInline()) {
            flag += 32
            if (bannerSize == null) {
                flag += 16
            }
        }
        flag += when (bannerSize) {
            AdSize.BANNER -> 1
            AdSize.LEADERBOARD -> 2
            AdSize.MEDIUM_RECTANGLE -> 4
            else -> 0
        }
        val editPref = edit()
        val isOldPref = editPref.checkPrefsVersion(context, this)
        val usedBannerSize = if (isOldPref) getInt(usedBannerSizeKey, 0) else 0
        if (isOldPref && usedBannerSize == (usedBannerSize or flag)) return
        editPref.putInt(usedBannerSizeKey, usedBannerSize or flag)
        editPref.apply()
    } catch (throwable: Throwable) {
        ErrorLogger.report(throwable, LogMessages.join("Save banner size", ": "), "CAS", throwable)
    }
}

/**
 * The value is a string of epoch milliseconds. A missing, empty or unparsable value counts as
 * expired. A duration of 24 adds 86,400,000 ms.
 */
internal fun SharedPreferences.isExpired(key: String, durationInHours: Long): Boolean {
    val lastRequest = getString(key, null)
    return if (lastRequest.isNullOrEmpty()) true
    else {
        try {
            lastRequest.toLong() + durationInHours * 60 * 60 * 1000 < System.currentTimeMillis()
        } catch (_: Throwable) {
            true    // Invalid request time, set expired
        }
    }
}
