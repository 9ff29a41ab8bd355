/*
 * Turns a cache result into a load report for the banner and full-screen adapters: null means
 * loaded, network problems give code 2, no fill gives 3, a disabled banner gives 6, and anything
 * else gives 0 with the exception text.
 */
package com.cleversolutions.adapters.chartboost

import com.chartboost.sdk.events.CacheError
import com.cleversolutions.ads.mediation.MediationAgent

internal fun MediationAgent.handleCacheError(error: CacheError?) {
    if (error == null) onAdLoaded()
    else when (error.code) {
        CacheError.Code.INTERNET_UNAVAILABLE,
        CacheError.Code.NETWORK_FAILURE -> onAdFailedToLoad(error.code.name, 2)
        CacheError.Code.NO_AD_FOUND -> onAdFailedToLoad("No Fill", 3)
        CacheError.Code.BANNER_DISABLED -> onAdFailedToLoad("Disabled", 6)
        else -> onAdFailedToLoad("${error.code.name} ${error.exception}", 0)
    }
}
