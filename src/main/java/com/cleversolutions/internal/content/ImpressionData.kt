/*
 * Freezes an ad agent's identity at impression time: the constructor reads each field from the
 * agent once, and revenue and cpm are derived from the price passed in. track then records the
 * impression unless test ads are on or the network is empty or "LastPage".
 */
package com.cleversolutions.internal.content

import android.content.Context
import com.cleversolutions.ads.AdAgent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.internal.services.CoreSettings

class ImpressionData(ad: AdAgent,
                      price: Double,
                      override val priceAccuracy: Int
) : AdAgent {
    override val adType: AdType = ad.adType
    override val network: String = ad.network
    override val versionInfo: String = ad.versionInfo
    override val identifier: String = ad.identifier
    override val impressionDepth: Int = ad.impressionDepth
    override val lifetimeRevenue: Double = ad.lifetimeRevenue
    override val isAdCached: Boolean
        get() = true
    /**
     * Price times the buffer's multiplier, rounded to six decimals: 0.0012345678 with multiplier 1
     * gives 0.001235, while accuracy 2 gives 0.0.
     */
    val revenue = when (priceAccuracy) {
        2 -> 0.0
        else -> Math.rint((price * CoreSettings.instance.adBuffer.revenueMultiplier()) * 1000000) / 1000000
    }
    override val cpm: Double = price * 1000

    /**
     * A throwing getter is reported and leaves the creative ID null instead of failing
     * construction.
     */
    override val creativeIdentifier: String? = try {
        ad.creativeIdentifier
    } catch (e: Throwable) {
        ErrorLogger.report(e, LogMessages.format("[" + ad.network + "] Get creative ID failed", ": "), "", e)
        null
    }
    private val placement: String = ""
    private val sourceTag: String = ""

    fun track(context: Context?) {
        val globalSettings = CoreSettings.instance
        if (globalSettings.testAdsMode == true) return
        if (network.isEmpty() || network == "LastPage") return
        if (context != null) globalSettings.addImpressionRevenue(context, revenue)
        globalSettings.adBuffer.add(this)
    }
}
