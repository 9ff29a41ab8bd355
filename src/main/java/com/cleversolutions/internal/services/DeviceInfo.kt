/*
 * Collects and caches device and app characteristics used by the ads core: app name and version,
 * user agent, hashed ANDROID_ID, IP addresses, country, operator name, cleartext policy, screen
 * class and advertising ID. applyRemoteData is the main entry point: it first takes values sent by
 * the server, then calls each load method. Each load method fills its field only while that field
 * is still null, so repeated calls reuse earlier results. Every lookup catches its own failure and
 * reports it, leaving the field unchanged or null. When no IP address is known, a background task
 * asks a public echo service for it.
 */
package com.cleversolutions.internal.services

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebSettings
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.InitConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/***
 * Provides access to various characteristics through mobile devices and to
 * detailed information about some of the software (the operating system) on the system.
 */
internal class DeviceInfo {

    /** The application name */
    var appName: String? = null
        private set

    /** Application full version name, example: 1.10.4 */
    var appVersionName: String? = null
        private set

    /**
     * Used to distinguish different versions of your application
     * in order to support newer features.
     */
    var appVersionCode: Long = 0
        /**
         * Stays 0 until loadAppVersion succeeds. On API 28 and above it holds the full 64-bit long
         * version code; below that it holds the int versionCode widened to a long.
         */
        private set

    /** The default User Agent */
    var userAgent: String? = null
        private set

    /** The IPv4 address of the device */
    var ipv4: String? = null
        private set

    /** The IPv6 address of the device */
    var ipv6: String? = null
        private set

    /** ISO 3166 alpha-3 country code of the user */
    var countryCode: String? = null
        private set

    /** Advertising ID of the device */
    var advertisingId: String? = null
        private set

    /***
     * Google Play limit Ad Tracking enabled.
     * Set 0 if the user has not limited ad tracking in device settings
     */
    var limitAdTracking = 0
        /**
         * Set to 1 when COPPA applies or when Google Play reports limited tracking. The settings
         * fallback copies the raw limit_ad_tracking integer.
         */
        private set

    /** Hashed ANDROID_ID in upper case */
    var androidId: String? = null
        private set

    /** URL-encoded network operator name of GSM phones */
    var operatorName: String? = null
        private set

    /** 1 if clear text traffic is permitted, else 0 */
    var cleartextPermitted = 0
        private set

    /**
     * 1 - Unknown
     * 4 - Phone
     * 5 - Tablet
     */
    var deviceType = 1
        /**
         * applyRemoteData overwrites this with 4 or 5 on every call, so 1 remains only until that
         * first call.
         */
        private set

    /**
     * Hands the HTTP call to AppThreads so the caller does not wait on the network. A failure to
     * schedule the task is reported, not thrown.
     */
    private fun requestPublicIp() {
        try {
            AppThreads.execute { fetchPublicIp(this) }
        } catch (throwable: Throwable) {
            ErrorLogger.report(
                throwable,
                LogMessages.join("Call public API to find global IP", ": "),
                "CAS",
                throwable
            )
        }
    }

    private fun fetchPublicIp(info: DeviceInfo) {
        try {
            var ip = URL("https://icanhazip.com/").readText().trim()
            if (ip.contains(':')) {
                info.ipv6 = ip
            } else if (Regex("^([0-9]+?\\.){3}([0-9]+)$").matches(ip)) {
                info.ipv4 = ip
            } else {
                Log.w("CAS", "Invalid ip: '$ip'")
            }
        } catch (throwable: Throwable) {
            ErrorLogger.report(
                throwable,
                LogMessages.join("Call public API to find global IP", ": "),
                "CAS",
                throwable
            )
        }
    }

    /**
     * Returns true only when the masked screen-size bits equal 4 and the density is one of the
     * four listed buckets. Any other density gives false, even on a large screen. A failure while
     * reading resources also counts as not a tablet.
     */
    private fun isTabletScreen(context: Context): Boolean {
        try {
            val metrics = context.resources.displayMetrics
            return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == 4 &&
                    (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                            || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                            || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                            || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
        } catch (throwable: Throwable) {
            ErrorLogger.report(throwable, LogMessages.join("Get Display metrics", ": "), "CAS", throwable)
            return false
        }
    }

    fun loadAppVersion(context: Context) {
        // Only a non-null versionName stops later lookups. If the package lookup throws, both
        // fields stay unset and the next call retries.
        if (appVersionName != null) return
        try {
            val info = AdsUtils.getPackageInfo(context)
            appVersionName = info.versionName
            // longVersionCode exists only from API 28, so older devices read the deprecated int
            // versionCode.
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
        } catch (throwable: Throwable) {
            ErrorLogger.report(throwable, LogMessages.join("Get App version", ": "), "CAS", throwable)
        }
    }

    fun loadAppName(context: Context, appInfo: ApplicationInfo?) {
        if (appName != null) return
        try {
            // A caller may pass a known ApplicationInfo; null falls back to the context's own.
            val info = appInfo ?: context.applicationInfo
            // A labelRes of 0 means the label is a literal string rather than a resource, so it is
            // read directly.
            if (info.labelRes == 0) {
                appName = info.nonLocalizedLabel?.toString()
            } else {
                // The label resource is resolved through a copy of the configuration forced to
                // English, so the stored name does not depend on the device language.
                val conf = Configuration(context.resources.configuration)
                conf.setLocale(Locale.ENGLISH)
                appName = context.createConfigurationContext(conf).getString(info.labelRes)
            }
        } catch (throwable: Throwable) {
            ErrorLogger.report(throwable, LogMessages.join("Get app name", ": "), "CAS", throwable)
        }
    }

    fun applyRemoteData(context: Context, remoteData: InitConfig, managerId: String) {
        // The server address is classified only by whether it contains a colon, with no
        // dotted-form check as in fetchPublicIp.
        remoteData.ipAddress?.let {
            if (it.contains(':')) {
                ipv6 = it
            } else {
                ipv4 = it
            }
        }

        // The 3-letter code wins. The 2-letter code is used only when countryIso3 is null, and
        // Locale converts it, so "US" becomes "USA". An empty 2-letter code leaves countryCode
        // unchanged, and a failed conversion sets it to null.
        remoteData.countryIso3?.let {
            countryCode = it
        } ?: remoteData.countryIso2?.let {
            if (it.isNotEmpty()) {
                countryCode = try {
                    Locale("en", it).isO3Country
                } catch (throwable: Throwable) {
                    ErrorLogger.report(
                        throwable,
                        LogMessages.join("Convert Country ISO code 2 to 3", ": "),
                        "CAS",
                        throwable
                    )
                    null
                }
            }
        }

        // Assigning appName before loadAppName runs gives the server name precedence, because
        // loadAppName returns early once appName is non-null.
        remoteData.appName?.let {
            appName = it
        }

        // Each loader caches its result, so a repeated applyRemoteData call fills only what is
        // still missing.
        loadAppVersion(context)
        loadAppName(context, null)
        loadUserAgent(context)
        loadAndroidId(context)

        // Only GSM phones get a URL-encoded operator name. Other phone types store null, which
        // makes the lookup repeat on the next call.
        if (operatorName == null) {
            operatorName = try {
                val manager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (manager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    URLEncoder.encode(manager.networkOperatorName, "UTF-8")
                } else null
            } catch (throwable: Throwable) {
                ErrorLogger.report(throwable, LogMessages.join("Get operator name", ": "), "CAS", throwable)
                null
            }
        }

        cleartextPermitted = try {
            // Below API 23 clear text is always permitted (1). If the policy query throws, clear
            // text is assumed permitted (1).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            ) 1 else 0
        } catch (throwable: Throwable) {
            1
        }

        // Unlike the cached fields, this value is recomputed on every call.
        deviceType = if (isTabletScreen(context)) 5
        else 4

        // The advertising ID is resolved once. A null result, including the COPPA branch, lets a
        // later call try again.
        if (advertisingId == null) {
            run adId@{
                // Amazon devices skip Google Play services and go straight to the secure settings
                // keys.
                var isFire = Build.MANUFACTURER.equals("amazon", true)
                        || context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
                if (!isFire) {
                    // When COPPA applies (value 1), no ID is collected and tracking is reported as
                    // limited, with no fallback.
                    if (CoreSettings.instance.preferenceStore.coppaValue == 1) {
                        advertisingId = null
                        limitAdTracking = 1
                        return@adId
                    }
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                        limitAdTracking = if (adInfo.isLimitAdTrackingEnabled) 1 else 0
                        advertisingId = adInfo.id
                        return@adId
                    } catch (ignored: Throwable) {
                        // Fall back to the system settings below
                    }
                }
                // Reached on Amazon devices or when the Google client throws. getInt throws if the
                // key is missing; that is caught and only logged, and advertisingId may already be
                // set by then.
                try {
                    val contentResolver: ContentResolver = context.contentResolver
                    advertisingId = Settings.Secure.getString(
                        contentResolver,
                        "advertising_id"
                    )
                    limitAdTracking = Settings.Secure.getInt(
                        contentResolver,
                        "limit_ad_tracking"
                    )
                } catch (ignored: Throwable) {
                    Log.w("CAS", "Advertising ID is not available for this device")
                }
            }
        }

        // The public service is asked only when neither the server nor an earlier call supplied an
        // address. Its result arrives asynchronously, after this method returns.
        if (ipv4 == null && ipv6 == null) {
            requestPublicIp()
        }
    }

    /**
     * The raw ID is hashed by AdsUtils and upper-cased with an English locale, so the result does
     * not follow locale-specific casing rules. A failure leaves null, and the next call retries.
     */
    fun loadAndroidId(context: Context): String? {
        if (androidId == null) {
            androidId = try {
                val id = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                AdsUtils.hashString(id).uppercase(Locale.ENGLISH)
            } catch (throwable: Throwable) {
                ErrorLogger.report(throwable, LogMessages.join("Get Android Id", ": "), "CAS", throwable)
                null
            }
        }
        return androidId
    }

    /**
     * Tries three sources in order: the WebView default agent, the JVM http.agent property, and
     * finally a string built from the OS release, device model and build ID. Each later source is
     * used only if the earlier ones left null.
     */
    fun loadUserAgent(context: Context): String? {
        if (userAgent == null) {
            userAgent = try {
                WebSettings.getDefaultUserAgent(context)
            } catch (throwable: Throwable) {
                ErrorLogger.report(throwable, LogMessages.join("Get user agent", ": "), "CAS", throwable)
                null
            }
            if (userAgent == null) {
                userAgent = System.getProperty("http.agent")
            }
            if (userAgent == null) {
                userAgent = LogBuilder.create("Mozilla/5.0 (Linux; Android ")
                    .append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(" Build/")
                    .append(Build.ID)
                    .append(") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.5481.153 Mobile Safari/537.36")
                    .toString()
            }
        }
        return userAgent
    }

    /**
     * Reads the cached androidId without loading it, so loadAndroidId or applyRemoteData must have
     * run first for the message to contain an ID.
     */
    val testDeviceMessage: String
        get() = LogBuilder.create("To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\"")
            .append(androidId)
            .append("\")")
            .toString()
}
