/*
 * Tracks the request state of one ad network unit for mediation. The request callbacks and
 * setErrorDelay change an integer statusCode and record lastRequestTime. isRequestAllowed checks
 * both before a new request, and after a delayed error that time lies in the future.
 * toggleIgnoreMode flips the status and notifies the attached manager through onUnitReady. The ad
 * type comes from the manager and the identity comes from networkInfo.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdAgent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.ManagerRef
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.UnitInfo
import com.cleversolutions.internal.services.CoreSettings
import com.cleversolutions.internal.services.NetworkRegistry

internal abstract class NetworkAgent(var networkInfo: NetworkInfo) : AdAgent {

    private val managerRef = ManagerRef<MediationHost?>(null)
    /**
     * Starts from the settings-derived value and changes only through the backoff in
     * setErrorDelay; nothing here resets it.
     */
    private var retryDelay = AdsUtils.getRetryDelay(CAS.settings)
    private var lastRequestTime = 0L
    var statusCode = 0
        internal set
    final override var priceAccuracy = 0
    final var error = ""
    internal var manager by managerRef

    constructor(net: String) : this(UnitInfo(net))

    override val adType: AdType get() = manager?.adType ?: AdType.None
    override val identifier get() = networkInfo.identifier
    override val network: String get() = networkInfo.network

    final override val lifetimeRevenue: Double
        get() = CoreSettings.impressionRevenue / 1_000_000.0

    final override val impressionDepth: Int
        get() = CoreSettings.impressionDepth

    final val status get() = AdsUtils.getStatusName(statusCode)
    override val creativeIdentifier: String? get() = null

    override val versionInfo: String
        get() {
            var version = ""
            try {
                NetworkRegistry.getNetwork(network)?.let {
                    version = it.versionAndVerify ?: ""
                }
            } catch (ignore: Throwable) {
            }
            return version
        }

    internal val lastResponseTime: Long
        get() {
            // Milliseconds since lastRequestTime, or 0 when it was never set or was cleared by a
            // zero delay.
            val result = if (lastRequestTime > 0)
                System.currentTimeMillis() - lastRequestTime else 0L
            return result
        }

    /**
     * Allows a request while statusCode is below 4 and any error delay stored in lastRequestTime
     * has already passed.
     */
    internal open val isRequestAllowed: Boolean
        get() = statusCode < 4 && lastRequestTime < System.currentTimeMillis()

    @WorkerThread
    open fun beginRequest() {
        error = ""
        statusCode = 2
        lastRequestTime = System.currentTimeMillis()
    }

    @WorkerThread
    open fun onRequestSuccess() {
        error = ""
        statusCode = 0
    }

    @WorkerThread
    internal open fun onRequestFailed(message: String, code: Int, nextInMillis: Long) {
        var waitTime = nextInMillis
        // Code 2 waits 10 seconds and codes 6 and 1004 wait 6 minutes; any other code keeps
        // nextInMillis, so a negative value selects backoff.
        when (code) {
            2 -> waitTime = 10_000L
            6, 1004 -> waitTime = 360_000
        }
        setErrorDelay(message, waitTime)
    }

    @WorkerThread
    internal open fun onRequestTimeout() {
        statusCode = 4
    }

    // Switches the unit in or out of ignore mode
    open fun toggleIgnoreMode() {
        // Statuses 1 and 7 swap with each other, 8 is cleared back to 0 with no delay, and any
        // other status becomes 8.
        when (statusCode) {
            1 -> statusCode = 7
            7 -> statusCode = 1
            8 -> setErrorDelay("", 0)
            else -> statusCode = 8
        }
        manager?.onUnitReady(this)
    }

    @WorkerThread
    internal open fun setErrorDelay(message: String, delay: Long) {
        if (delay == 0L) {
            statusCode = 0
            lastRequestTime = 0
        } else {
            error = message
            statusCode = 3
            // A negative delay uses the growing retryDelay. At 10,000 ms the unit waits 10 s and
            // the next delay becomes 12,000, capped at 300,000.
            if (delay < 0) {
                lastRequestTime = System.currentTimeMillis() + retryDelay
                retryDelay = minOf(retryDelay + retryDelay / 5, 300_000)
            } else {
                lastRequestTime = System.currentTimeMillis() + delay
            }
        }
    }
}
