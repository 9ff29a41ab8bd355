/*
 * Callbacks that report when an agent has finished loading or has failed.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

internal interface InfoListener {
    fun onInfoLoaded(info: MediationAgent)
    fun onInfoFailed(info: MediationAgent)
}
