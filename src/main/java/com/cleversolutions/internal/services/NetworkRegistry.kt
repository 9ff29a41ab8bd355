/*
 * Builds, caches and configures the mediation adapters keyed by network name. The networks getter
 * creates adapters for the names in AdNetworks on first use and stores them in cachedNetworks;
 * applySettings then pushes app IDs, eCPM values and unit settings into them and starts early-init
 * adapters. isNetworkLoaded and updateDebugMode read only the cache, so they see nothing until
 * networks has been read, and initSecondProcess clears the cache so the next read rebuilds it.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdNetworks
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationLogger
import com.cleversolutions.internal.InitConfig
import com.cleversolutions.internal.mediation.AdapterHolder
import kotlin.math.max

internal object NetworkRegistry {

    private var cachedNetworks: MutableMap<String, MediationAdapter>? = null
    private var netNames: List<String>? = null

    @WorkerThread
    fun getNetwork(net: String) = networks[net]

    @get:WorkerThread
    val networks: Map<String, MediationAdapter>
        get() {
            // The map is built once and returned from the cache afterwards, until
            // initSecondProcess clears it.
            cachedNetworks?.let { return it }
            val networks = HashMap<String, MediationAdapter>()
            for (net in AdNetworks.names()) {
                if (net.isEmpty()) continue
                val holder = AdapterHolder.create(net)
                // Empty names, empty or failed holders and holders without an adapter are left out
                // of the map.
                if (holder.isEmptyNet || holder.isFailed) continue
                holder.adapter?.let { networks.put(net, it) }
            }

            if (ServiceHub.instance.isNativeDebugMode()) {
                val builder = StringBuilder()
                builder.append("Create mediation:")
                for (it in networks) {
                    var name: String? = it.key
                    // Keys are swapped for display names in the log only; a null name drops that
                    // entry from the log.
                    when (it.key) {
                        "Yandex" -> name = "YandexAds"
                        "MAX" -> name = null
                        "AdMob" -> name = "GoogleAds"
                        "Fyber" -> name = "DigitalTurbine"
                        "Unity" -> name = "UnityAds"
                        "Facebook" -> name = "AudienceNetwork"
                        "FairBid" -> name = "DigitalTurbine"
                        "PSVTarget" -> name = "CrossPromo"
                    }
                    if (name == null) continue
                    builder.append("\n - ").append(name).append(": ")
                    // A failing version lookup leaves the line with just the name.
                    try {
                        builder.append(it.value.getVersionAndVerify())
                    } catch (e: Throwable) {
                        // The version is optional in this log
                    }
                }
                Log.d("CAS", builder.toString())
            }

            cachedNetworks = networks
            return networks
        }

    fun initSecondProcess(context: Context) {
        Log.d(
            "CAS", "Second process initialized!\n" +
                    "The second process could be created by services such as Yandex App Metric.\n" +
                    "The code in the Application.onCreate() method runs for each processes.\n" +
                    "Make sure the third party libraries is only initialized in the main process."
        )
        // Debug mode is switched off first, so building networks in the loop below writes no
        // creation log.
        ServiceHub.instance.setNativeDebugMode(false)
        for (net in networks) {
            try {
                net.value.onInitSecondProcess(context)
            } catch (ex: Throwable) {
                ErrorLogger.log(
                    ex,
                    LogMessages.concat(LogBuilder.start("Init second process ").append(net.value.net).toString(), ": "),
                    "CAS",
                    ex
                )
            }
        }
        // Dropping the cache makes the next read of networks create fresh adapters.
        cachedNetworks = null
    }

    @WorkerThread
    fun applySettings(data: InitConfig) {
        data.configured = true
        val units = data.units
        var unitIndex = 0
        for (unit in units) {
            val networkName = unit.network
            // The index advances for every unit, including those with no adapter, so it stays
            // aligned with the eCPM arrays.
            val index = unitIndex++
            val network = getNetwork(networkName) ?: continue
            // An app ID already set on the adapter is kept; only AdMob and AppLovin or MAX
            // adapters get one from the config.
            if (network.appID.isEmpty()) {
                val id = when (network.net) {
                    "AdMob" -> data.admobAppId
                    "AppLovin", "MAX" -> data.appLovinAppId
                    else -> null
                }
                if (id != null) network.appID = id
            }
            for (adType in 0..2) {
                val appECPM = when (adType) {
                    0 -> data.ecpm0
                    1 -> data.ecpm1
                    2 -> data.ecpm2
                    else -> continue
                }
                // The adapter keeps the larger of its own value and the config value at this
                // unit's index; for example 1.5 from config against 2.0 held gives 2.0. Arrays
                // shorter than the unit list are skipped for the remaining units.
                if (index < appECPM.size) {
                    network.adTypeECPM[adType] = max(appECPM[index], network.adTypeECPM[adType])
                }
            }
            try {
                network.prepareSettings(unit)
            } catch (e: Throwable) {
                val unitName = unit.identifier
                // A unit whose settings fail is logged only in debug mode, and the loop goes on to
                // the next unit.
                if (ServiceHub.instance.isNativeDebugMode()) MediationLogger.log(
                    unitName,
                    ' ', "Apply settings failed: $e",
                    3, "CAS"
                )
            }
        }
        // If units is empty and networks was never read, the cache is still null and no early
        // initialization happens.
        cachedNetworks?.let {
            for (network in it) {
                if (network.value.isEarlyInit) {
                    network.value.initialize()
                }
            }
        }
    }

    fun setNetNames(cachedNameAdNetworks: List<String>?) {
        netNames = cachedNameAdNetworks
    }

    @WorkerThread
    fun getNetworkStates(): String {
        val networks = this.networks
        // One character per name in AdNetworks order; for example three names with only the second
        // created give 010.
        return AdNetworks.names().map { if (networks[it] != null) '1' else '0' }.joinToString("")
    }

    fun isNetworkLoaded(net: String): Boolean {
        // Fyber is looked up under the FairBid key; the cache is read without building it, so this
        // is false before networks has been read.
        return if (net == "Fyber") {
            cachedNetworks?.get("FairBid") != null
        } else {
            cachedNetworks?.get(net) != null
        }
    }

    fun getNetNames() = netNames

    @WorkerThread
    fun updateDebugMode() {
        cachedNetworks?.let {
            for (network in it) {
                try {
                    // Only initialized adapters are told of the new debug mode, and a failure in
                    // one does not stop the rest.
                    if (network.value.isInitialized) network.value.onDebugModeChanged(
                        ServiceHub.instance.isNativeDebugMode()
                    )
                } catch (ex: Throwable) {
                    ErrorLogger.log(
                        ex,
                        LogMessages.concat(LogBuilder.start("Update debug mode ").append(network.value.net).toString(), ": "),
                        "CAS",
                        ex
                    )
                }
            }
        }
    }
}
