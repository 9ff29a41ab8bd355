/*
 * Fills an OpenRTB-style JSON bid request for a BiddingAgent from CoreSettings, CAS settings and
 * the device display. submitBid stores the floor price, starts the RequestTimeoutTask timeout and
 * then lets the unit build its request. The unit calls back into the fill methods, and
 * fillBidFloor and formattedPrice read the price set there. Each fill method writes its keys into
 * the stringer it is given and returns that same stringer.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.os.Build
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.internal.mediation.RequestTimeoutTask
import com.cleversolutions.internal.services.CoreSettings
import org.json.JSONStringer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

internal class OpenRtbBidRequest(override val context: Context) : RequestTimeoutTask(), BidRequest {

    /**
     * Set only by submitBid; stays 0.0 until the first submission.
     */
    override var price: Double = 0.0
        private set

    /**
     * Falls back to an empty string when no advertising ID is known.
     */
    override val sessionId: String
        get() = CoreSettings.deviceInfo.advertisingId ?: ""

    override fun fillRequestSettings(source: JSONStringer): JSONStringer {
        source.key("cur").array().value("USD").endArray()
        // tmax is the bid response time limit, in milliseconds under OpenRTB.
        source.key("tmax").value(2000L)
        // Compared with == true because the test mode flag can be null, and null omits the key.
        if (CoreSettings.isTestAdsMode == true) {
            source.key("test").value(1L)
        }
        return source
    }

    override fun fillUserData(source: JSONStringer): JSONStringer {
        val settings = CAS.defaultSettings
        // Gender 1 is written as M and 2 as F; any other value leaves the key out.
        when (settings.gender) {
            1 -> source.key("gender").value("M")
            2 -> source.key("gender").value("F")
        }
        if (settings.age > 0) {
            try {
                // Example: age 30 gives the current year minus 30; any exception is reported and
                // the key is skipped.
                val yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - settings.age
                source.key("yob").value(yearOfBirth)
            } catch (e: Throwable) {
                ErrorLogger.report(
                    e,
                    StringBuilder("Calculate User year of birth failed").append(": "),
                    "CAS",
                    e
                )
            }
        }
        // The ext object is always written, even when it is empty because no consent state is set.
        val extra = source.key("ext").`object`()
        when (CAS.settings.consentState) {
            1 -> extra.key("consent").value(1L)
            2 -> extra.key("consent").value(0L)
        }
        extra.endObject()
        return source
    }

    /**
     * COPPA maps 1 to 1 and 2 to 0; other states omit the key.
     */
    override fun fillRegulations(source: JSONStringer): JSONStringer {
        val settings = CAS.settings
        when (settings.coppaState) {
            1 -> source.key("coppa").value(1L)
            2 -> source.key("coppa").value(0L)
        }
        val extra = source.key("ext").`object`()
        // gdpr is flagged whenever any consent state is set, regardless of which one.
        if (settings.consentState != 0) {
            extra.key("gdpr").value(1L)
        }
        // US privacy string: state 1 records an opt-out of Y, state 2 N, anything else dashes.
        extra.key("us_privacy").value(when (settings.usPrivacyState) {
            1 -> "1YY-"
            2 -> "1YN-"
            else -> "1---"
        })// Signals an unknown response.
        extra.endObject()
        return source
    }

    override fun fillBidFloor(source: JSONStringer): JSONStringer {
        source.key("bidfloor").value(price)
        source.key("bidfloorcur").value("USD")
        // secure is 1 minus the device's cleartext value, so a value of 0 or 1 turns into its
        // opposite.
        source.key("secure").value(1 - CoreSettings.deviceInfo.cleartextPermitted)
        return source
    }

    /**
     * English symbols keep the decimal point as a dot; at most two decimals are kept, for example
     * 1.5 gives "1.5" and 0.123 gives "0.12".
     */
    override val formattedPrice: String
        get() {
            val format = DecimalFormat(
                "#.##",
                DecimalFormatSymbols
                    .getInstance(Locale.ENGLISH)
            )
            return format.format(price)
        }

    /**
     * Converts pixels to density-independent units. Example: 1080 px at density 2.625 gives 411.4,
     * rounded to 411.
     */
    override fun fillScreenSize(source: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        source.key("w").value((metrics.widthPixels / metrics.density).roundToInt())
        source.key("h").value((metrics.heightPixels / metrics.density).roundToInt())
        return source
    }

    override fun fillAppInfo(source: JSONStringer): JSONStringer {
        val packageName = context.applicationContext.packageName
        source.key("bundle").value(packageName)
        // The store URL is built from the application's package name.
        source.key("storeurl")
            .value("https://play.google.com/store/apps/details?id=$packageName")
        source.key("privacypolicy").value(1L)
        CoreSettings.deviceInfo.appName?.let {
            source.key("name").value(it)
        }
        CoreSettings.deviceInfo.appVersionName?.let {
            source.key("ver").value(it)
        }
        return source
    }

    /**
     * Writes geo, network, device and OS fields, then raw pixel size and density, unlike the dp
     * values from fillScreenSize.
     */
    override fun fillDeviceInfo(source: JSONStringer): JSONStringer {
        val systemSettings = CoreSettings.deviceInfo
        val geo = source.key("geo").`object`()
        // Location fields appear only when the default settings carry a location; country comes
        // from the device info on its own.
        CAS.defaultSettings.location?.let { location ->
            geo.key("lat").value(location.latitude)
            geo.key("lon").value(location.longitude)
            geo.key("accuracy").value(location.accuracy)
            geo.key("type").value(1L)
        }
        systemSettings.countryCode?.let {
            geo.key("country").value(it)
        }
        geo.endObject()
        source.key("ua").value(systemSettings.userAgent)
        source.key("dnt").value(0L)
        source.key("lmt").value(systemSettings.limitAdTracking)
        systemSettings.ipv4?.let {
            source.key("ip").value(it)
        }
        systemSettings.ipv6?.let {
            source.key("ipv6").value(it)
        }
        systemSettings.advertisingId?.let {
            source.key("ifa").value(it)
        }
        source.key("devicetype").value(systemSettings.deviceType)
        source.key("make").value(Build.MANUFACTURER)
        source.key("model").value(Build.MODEL)
        source.key("os").value("Android")
        source.key("osv").value(Build.VERSION.RELEASE)
        source.key("language").value(Locale.getDefault().language)
        source.key("carrier").value(systemSettings.operatorName)
        source.key("connectiontype").value(CoreSettings.networkState.connectionType)
        // The Android ID is sent as dpidmd5 for every dpid mode except 1.
        if (CoreSettings.preferenceStore.dpidMode != 1) {
            systemSettings.androidId?.let {
                source.key("dpidmd5").value(it)
            }
        }

        val metrics = context.resources.displayMetrics
        source.key("w").value(metrics.widthPixels)
        source.key("h").value(metrics.heightPixels)
        source.key("pxratio").value(metrics.density)
        source.key("ppi").value(metrics.densityDpi)
        return source
    }

    /**
     * Checks only the IPv4 and IPv6 addresses; the advertising ID does not count.
     */
    override fun hasDeviceIds(): Boolean {
        return CoreSettings.deviceInfo.ipv4 != null || CoreSettings.deviceInfo.ipv6 != null
    }

    /**
     * The price must be set before buildRequest, because the fill methods read it while the unit
     * builds the request.
     */
    fun submitBid(unit: BiddingAgent, price: Double) {
        this.price = price
        startRequest(unit)
        unit.buildRequest(this)
    }
}
