/*
 * Extension helpers shared by the Yandex banner, interstitial and rewarded agents. They build an
 * AdRequest from the global CAS targeting settings, translate Yandex load errors into agent
 * failures, and report impression revenue.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import org.json.JSONObject

fun MediationAgent.buildAdRequest(): AdRequest {
    val builder = AdRequest.Builder()
    val settings = CAS.defaultSettings
    // Age is sent only when positive. Gender values 1 and 2 map to "male" and "female", and any
    // other value leaves gender unset.
    if (settings.age > 0)
        builder.setAge(settings.age.toString())
    when (settings.gender) {
        1 ->
            builder.setGender("male")
        2 ->
            builder.setGender("female")
    }
    val location = settings.location
    if (location != null)
        builder.setLocation(location)
    return builder.build()
}

fun MediationAgent.reportLoadError(error: AdRequestError) {
    // Code 3 reports "No connection" as code 2 with 10, code 2 keeps its description as code 6
    // with 6 × 60 = 360, and code 4 is "No Fill" as code 3. Anything else passes the description
    // through as code 0.
    when (error.code) {
        3 ->
            onAdFailedToLoad("No connection", 2, 10f)
        2 ->
            onAdFailedToLoad(error.description, 6, 6f * 60f)
        4 -> onAdFailedToLoad("No Fill", 3)
        else -> onAdFailedToLoad(error.description, 0)
    }
}

fun MediationAgent.reportImpression(data: ImpressionData?) {
    // Revenue comes from the "revenueUSD" field of the raw JSON when present. optDouble gives NaN
    // when the key is missing, and a parse error is only logged. In either case, or for null or
    // empty data, revenue falls back to cpm / 1000, so a cpm of 2.5 gives 0.0025.
    if (data != null) {
        try {
            val rawData = data.rawData
            if (rawData != null && rawData.isNotEmpty()) {
                val value = JSONObject(data.rawData)
                    .optDouble("revenueUSD")
                if (!value.isNaN()) {
                    onAdRevenuePaid(value, 0)
                    return
                }
            }
        } catch (e: Throwable) {
            warning(e.toString())
        }
    }
    onAdRevenuePaid(cpm / 1000.0, 0)
}
