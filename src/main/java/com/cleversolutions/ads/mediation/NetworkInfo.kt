package com.cleversolutions.ads.mediation

import org.json.JSONException

interface NetworkInfo {

    val networkName: String

    /**
     * Label of network.
     */
    val label: String

    /**
     * Identifier string of network.
     */
    val identifier: String

    val priority: Int

    /**
     * Name of network, such as "AdMob".
     */
    val network: String

    /**
     * Can throw JSONException while building the settings.
     */
    @Throws(JSONException::class)
    fun toJson(): NetworkSettings
}
