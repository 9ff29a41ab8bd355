/*
 * A mediation unit entry read from JSON keys net, label, settings and lvl and exposed as
 * NetworkInfo. Its identity is the network plus label, so two entries that differ only in settings
 * or level are equal.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.NetworkSettings
import com.cleversolutions.ads.mediation.NetworkInfo
import com.google.gson.annotations.SerializedName

internal class UnitInfo internal constructor(
    @SerializedName("net") private var net: String = "",
    @SerializedName("label") private var label: String = "",
    @SerializedName("settings") private var settings: String = "",
    @SerializedName("lvl") private var level: Int = 0
) : NetworkInfo {

    override val priority: Int get() = level

    override fun getLabel(): String = label

    override fun getNetwork(): String = net

    override fun getNetworkName(): String = settings

    /**
     * For example, net "X" with label "a" gives "X_a", and an empty label gives just "X".
     */
    override fun getIdentifier(): String = if (label.isEmpty()) net else "${net}_$label"

    /**
     * Uses only net and label, the same fields equals compares, so equal entries hash alike.
     */
    override fun hashCode(): Int {
        var result = net.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other is UnitInfo && this.net == other.net && this.label == other.label
    }

    /**
     * Wraps the raw settings string, which may be empty.
     */
    override fun toJson(): NetworkSettings = NetworkSettings(settings)

    override fun toString(): String {
        if (settings.isEmpty()) return "${getIdentifier()} with no data"
        return "${getIdentifier()} with $settings"
    }
}
