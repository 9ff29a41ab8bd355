/*
 * Shared by the Fyber ad agents to report revenue from impression data and to turn Fyber load
 * error codes into load failures with numeric codes.
 */
package com.cleversolutions.adapters.fyber

import com.cleversolutions.ads.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

internal fun MediationAgent.trackRevenue(impressionData: ImpressionData) {
    // Both are per thousand impressions: the pricing value when it is in USD, otherwise cpm. Each
    // is divided by 1000, e.g. 2.5 gives 0.0025 for this impression.
    val revenue = if (impressionData.pricing.currency == "USD") impressionData.pricing.value / 1000.0 else {
        cpm / 1000.0
    }
    onAdRevenuePaid(revenue, 0)
}

internal fun MediationAgent.reportLoadError(error: InneractiveErrorCode?) {
    // Network and timeout errors use code 2, and setup or spot errors use code 6. An uninitialized
    // SDK uses code 0 with a fixed message, and any other error keeps its name with code 0.
    when (error) {
        // A null code counts as no fill, so it gets code 3 like NO_FILL.
        null, InneractiveErrorCode.NO_FILL -> {
            onAdFailedToLoad("No Fill", 3)
        }

        InneractiveErrorCode.CONNECTION_TIMEOUT, InneractiveErrorCode.CONNECTION_ERROR,
        InneractiveErrorCode.LOAD_TIMEOUT, InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> {
            onAdFailedToLoad(error.toString(), 2)
        }

        InneractiveErrorCode.UNKNOWN_APP_ID, InneractiveErrorCode.INVALID_INPUT,
        InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH,
        InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT,
        InneractiveErrorCode.SPOT_DISABLED,
        InneractiveErrorCode.UNSUPPORTED_SPOT -> {
            onAdFailedToLoad(error.toString(), 6)
        }

        InneractiveErrorCode.SDK_NOT_INITIALIZED,
        InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> {
            onAdFailedToLoad("Not initialized", 0)
        }

        else -> {
            onAdFailedToLoad(error.toString(), 0)
        }
    }
}
