/*
 * Context, ad type and size an agent works under, plus callbacks to request a unit, mark it ready
 * or report its failure.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.NetworkAgent

internal interface MediationHost {

    val context: Context
    val adType: AdType
    val size: AdSize

    fun requestUnit(name: String, unit: NetworkAgent, force: Boolean = false)

    fun onUnitReady(unit: NetworkAgent)

    fun reportFailure(name: String, unit: NetworkAgent)
}
