/*
 * An agent that only reports a fixed CPM given at construction; it never allows requests, never
 * reports a cached ad and has no creative identifier.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.ads.mediation.NetworkInfo

internal class FixedCpmUnit(info: NetworkInfo, private val cpm: Double) : NetworkAgent(info) {

    init {
        // The status is set once at construction and nothing here changes it.
        setStatusCode(1)
    }

    override val isRequestAllowed: Boolean
        get() = false

    override val isAdCached: Boolean
        get() = false

    override val creativeIdentifier: String?
        get() = null

    override fun getCpm(): Double {
        return cpm
    }
}
