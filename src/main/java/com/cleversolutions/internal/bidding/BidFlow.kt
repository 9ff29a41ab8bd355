/*
 * Drives a bidding auction one network unit at a time on the worker thread. Each pass of run walks
 * the manager's units in order, feeds cached bids into the floor, and stops at the first unit that
 * must wait for a bid or for its network to initialize. The bid and initialization callbacks then
 * repost the same runnable, so the walk resumes until no unit pauses it and the manager is told
 * the task finished. The manager reference and the debug log buffer are shared by all passes, and
 * release detaches the manager so later passes end at once.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.InitializationListener2
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.services.NetworkRegistry
import com.cleversolutions.internal.services.ServiceHub

internal class BidFlow(auction: BidManager?, context: Context) : Runnable,
    InitializationListener2 {

    private val bidder = OpenRtbBidRequest(context)
    /**
     * Nullable so release can detach it; every pass reads it first and stops when it is null.
     */
    private var auction: BidManager? = auction
    /**
     * Debug-only text collected during a pass and flushed by printLog; nothing is appended or
     * cleared outside debug mode.
     */
    private val log = StringBuilder()

    fun release() {
        auction = null
    }

    private fun appendLog(unit: BiddingAgent, status: String?) {
        if (ServiceHub.instance.isNativeDebugMode) {
            log.append(" - ")
                .append(unit.network)
                .append("\t: ")
                .append(status)
                .append('\n')
        }
    }

    /**
     * Prints the collected lines under the manager's tag and empties the buffer so the next pass
     * starts fresh.
     */
    private fun printLog(manager: BidManager) {
        val services = ServiceHub.instance
        if (services.isNativeDebugMode) {
            val tag = manager.logTag
            if (services.isNativeDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$tag $log")
            }
            log.clear()
        }
    }

    @WorkerThread
    fun onBidOutdated(unit: BiddingAgent) {
        AppThreads.postToWorker(this)
        if (bidder.isCurrent(unit)) {
            bidder.cancel()
        } else {
            auction?.let { m ->
                val tag = m.logTag
                val network = unit.network
                if (ServiceHub.instance.isNativeDebugMode) {
                    Log.println(Log.VERBOSE, "CAS", "$tag [$network] Bid response is not actual")
                }
            }
        }
    }

    @WorkerThread
    fun onBidReceived(unit: BiddingAgent): Boolean {
        val price = unit.cpm
        auction?.controller?.applyFloor(price)
        AppThreads.postToWorker(this)
        if (bidder.isCurrent(unit)) {
            bidder.cancel()
            return true
        } else {
            auction?.let { m ->
                val tag = m.logTag
                val network = unit.network
                if (ServiceHub.instance.isNativeDebugMode) {
                    Log.println(Log.VERBOSE, "CAS", "$tag [$network] Bid response is not actual")
                }
            }
        }
        return false
    }

    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        AppThreads.postToWorker(this)
    }

    @WorkerThread
    override fun run() {
        // A released flow stops here without notifying anyone.
        val manager = auction ?: return
        val services = ServiceHub.instance
        // When the hub accepts the runnable for later, this pass ends and that later run repeats
        // the whole walk.
        if (services.postWhenReady(this)) {
            val tag = manager.logTag
            if (services.isNativeDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$tag Flow was postponed.")
            }
            return
        }
        // Only one bid request may be outstanding, so a pass started by a callback while a request
        // is active ends here.
        if (bidder.isActive()) {
            val tag = manager.logTag
            if (services.isNativeDebugMode) {
                Log.println(Log.VERBOSE, "CAS", "$tag Flow is already running")
            }
            return
        }
        var errorMessage: String?
        if (services.isNativeDebugMode) log.append("Flow state").append('\n')
        for (unit in manager.units) {
            when {
                // A unit still waiting for its response halts the walk, so units later in the list
                // are not requested ahead of it.
                unit.statusCode == 2 -> {
                    appendLog(unit, "[PAUSED] Wait of bid response")
                    printLog(manager)
                    return
                }
                !unit.isRequestAllowed() -> appendLog(unit, "Delay has not yet passed")
                // A cached bid still feeds its price into the floor, so units after it are
                // requested against that price.
                unit.isAdCached() -> {
                    appendLog(unit, "Bid already received")
                    val price = unit.cpm
                    auction?.controller?.applyFloor(price)
                }
                else -> {
                    val wrapper = NetworkRegistry.getNetwork(unit.network)
                    // A unit whose network is not registered is skipped without any status change.
                    if (wrapper != null) {
                        try {
                            when {
                                wrapper.isInitialized() -> {
                                    appendLog(unit, "[PAUSED] Begin call bid")
                                    printLog(manager)
                                    // The unit gets the manager before the request so its response
                                    // can reach it; the pass then ends until a bid callback
                                    // reposts it.
                                    unit.setManager(auction)
                                    bidder.submitBid(unit, manager.controller.floorPrice)
                                    return
                                }
                                // Marks the unit with status 1 and an error text before
                                // initializing; onMediationInitialized reposts the flow once the
                                // network reports back.
                                wrapper.state == 2 || wrapper.state == 1 -> {
                                    appendLog(unit, "[PAUSED] Wait of initialize network")
                                    printLog(manager)
                                    unit.setError("Initialize")
                                    unit.statusCode = 1
                                    wrapper.initialize(this)
                                    return
                                }
                                else -> {
                                    appendLog(unit, "Initialization error: ${wrapper.errorMessage}")
                                    // Falls back to a text form of the network state when the
                                    // network gave no message.
                                    errorMessage = wrapper.errorMessage
                                            ?: AdsUtils.stateToString(wrapper.state)
                                    unit.setError(errorMessage)
                                    manager.onBidFailed(unit)
                                }
                            }
                        } catch (e: Throwable) {
                            errorMessage = e.toString()
                            manager.reportBidFailure(errorMessage, unit)
                            // A unit that throws is reported, given an error delay and skipped,
                            // and the walk continues with the next one.
                            unit.setErrorDelay(errorMessage, 360000L)
                            continue
                        }
                    }
                }
            }
        }
        printLog(manager)
        // Reached only when no unit paused the walk.
        manager.onTaskFinished(this)
    }

}
