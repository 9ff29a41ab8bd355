/*
 * Runs one ad type's bidding: it starts a bid round, picks and notifies the winner, loads the
 * winner's ad content and sends loss notices to other cached units. requestBid creates a BidFlow
 * that reports back through onBidSuccess, onBidAccepted and onTaskFinished, and the controller
 * then calls queryWin on the chosen winner. queryWin sends the win notice and then calls
 * loadContent, which waits on the agent through the shared RequestTimeoutTask. The agent's result
 * arrives in onInfoLoaded or onInfoFailed, which hands control back to the controller. currentTask
 * and loader decide whether a round is in progress, and dispose clears both.
 */
package com.cleversolutions.internal.bidding

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidListener
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.mediation.InfoListener
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.mediation.RequestTimeoutTask
import com.cleversolutions.internal.services.CoreSettings
import android.content.Context
import org.json.JSONObject

internal class BidManager(
    private val type: AdType,
    val units: Array<BiddingAgent>,
    val controller: MediationRequest,
) : MediationHost, InfoListener {

    /**
     * Times the winner's content load; while it is active, requestBid does not start a new round
     * and isIdle stays false.
     */
    private var loader = RequestTimeoutTask()
    /**
     * The bid round in progress, or null between rounds; only the task stored here is accepted by
     * onTaskFinished.
     */
    private var currentTask: BidFlow? = null

    private val logTag: String
        get() = controller.logName + " Bidding"

    override val size: AdSize
        get() = controller.settings

    override val adType: AdType
        get() = type

    override val context: Context?
        get() = controller.context

    /**
     * Logs only in native debug mode: at VERBOSE when showNetWarning is set, otherwise at DEBUG.
     */
    override fun requestUnit(message: String, unit: NetworkAgent, showNetWarning: Boolean) {
        if (CoreSettings.isNativeDebugMode)
            Log.println(
                if (showNetWarning) Log.VERBOSE else Log.DEBUG, "CAS",
                logTag + " [" + unit.network + "] " + message
            )
    }

    /**
     * Unlike the other log calls here, failures are logged whether or not debug mode is on.
     */
    override fun reportFailure(message: String, unit: NetworkAgent) {
        Log.println(Log.WARN, "CAS", "$logTag [${unit.network}] $message")
    }

    override fun onUnitReady(unit: NetworkAgent) {
        controller.onUnitRevenue(unit, 1)
    }

    /**
     * Linear search matching each unit's attached agent by equality; returns null for an agent no
     * unit owns.
     */
    fun findUnitByAgent(agent: MediationAgent): BiddingAgent? =
        units.firstOrNull { it.agent == agent }

    @WorkerThread
    override fun onInfoLoaded(agent: MediationAgent) {
        if (CoreSettings.isNativeDebugMode)
            Log.println(Log.DEBUG, "CAS", "$logTag [${agent.network}] Winner content loaded")
        // Stops the load timeout and detaches the listener first, so a late timeout or a repeated
        // agent callback cannot reach this manager again.
        loader.cancel()
        agent.loadListener = null
        // Every other cached unit gets a loss notice carrying the winner's cpm and network, and
        // then the controller is told the load is complete.
        findUnitByAgent(agent)?.also {
            queryLossForAfter(it, AuctionNotice(102, it.cpm, it.network))
        }
        controller.completeLoad()
    }

    @WorkerThread
    override fun onInfoFailed(agent: MediationAgent) {
        if (CoreSettings.isNativeDebugMode)
            Log.println(
                Log.DEBUG, "CAS", "$logTag [${agent.network}] " +
                        "Winner content failed to load: " + agent.error
            )
        // Stops the timeout and detaches the listener, then decides between a timeout and an
        // ordinary failure.
        loader.cancel()
        agent.loadListener = null
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // For status code 4 the unit is put back as the agent's listener and handles the
            // timeout itself; any other code marks the unit failed with DEFAULT_RETRY_INTERVAL.
            if (agent.statusCode == 4) {
                agent.loadListener = unit
                unit.onRequestTimeout()
            } else
                unit.onRequestFailed(agent.error, agent.errorCode, DEFAULT_RETRY_INTERVAL)
        }
        // In both cases the controller continues with its next load attempt.
        controller.loadAd()
    }

    /**
     * Passes a null winner, so every cached unit receives the loss notice with the outside price
     * and network name.
     */
    @WorkerThread
    fun notifyExternalLoss(price: Double, net: String) {
        val notice = AuctionNotice(103, price, net)
        queryLossForAfter(null, notice)
    }

    /**
     * The expiry hook is called on the running task only; without a task, only the revenue report
     * happens.
     */
    @WorkerThread
    fun onBidAccepted(unit: BiddingAgent) {
        onUnitReady(unit)
        currentTask?.onExpiredUnit(unit)
    }

    /**
     * Finds the clearing price, sends the win notice, and loads content whether the notice
     * succeeds or fails.
     */
    @WorkerThread
    fun queryWin(winner: BiddingAgent, clearingPrice: Double) {
        var price: Double = clearingPrice

        // Highest bid of the other units that is still below the winner's bid
        units.forEach {
            // Raises price to the highest other bid that is above the current price and below the
            // winner. Example: winner 2.0, others 1.5, 2.5 and 0.7, clearingPrice 0 gives 1.5.
            if (it != winner && price < it.cpm && it.cpm < winner.cpm)
                price = it.cpm
        }

        // Without a lower bid, send 80% of the winner bid
        if (price < 0.0001)
            // Example: winner 2.0, no lower bid and clearingPrice 0 gives 1.6. A clearingPrice
            // above every lower bid is kept as it is.
            price = winner.cpm * 0.8

        if (CoreSettings.isNativeDebugMode)
            Log.println(
                Log.VERBOSE, "CAS", "$logTag [${winner.network}] Send Win notice, clearing price: " +
                        CoreSettings.decimalFormat.format(price)
            )
        winner.queryWin(price, object : BidListener {
            override fun onBidResponse(response: JSONObject) {
                if (CoreSettings.isNativeDebugMode)
                    Log.println(
                        Log.VERBOSE, "CAS", "${this@BidManager.logTag} [${winner.network}] " +
                                "Response Win notice"
                    )
                loadContent(winner)
            }

            override fun onBidError(error: BidError) {
                reportFailure(
                    "Failed Win notice: ${error.message} Code: ${error.code}",
                    winner
                )
                error.response

                // Content is loaded even when the win notice fails, so the auction still goes
                // ahead.
                loadContent(winner)
            }
        })
    }

    /**
     * Sends the notice to each cached unit except winner and logs the networks notified in a
     * single line.
     */
    @WorkerThread
    private fun queryLossForAfter(winner: BiddingAgent?, notice: AuctionNotice) {
        val strBuild = StringBuilder("Send Loss notice, clearing price ")
        strBuild.append(CoreSettings.decimalFormat.format(notice.price))
        strBuild.append(":")

        units.forEach {
            // Catches per unit, so one unit that throws still lets the rest get their loss notice.
            try {
                if (it != winner && it.isAdCached) {
                    strBuild.append(" ")
                    strBuild.append(it.network)
                    it.queryLoss(notice)
                }
            } catch (e: Throwable) {
                reportFailure("Send Loss notice failed: $e", it)
            }
        }
        if (CoreSettings.isNativeDebugMode)
            Log.println(Log.VERBOSE, "CAS", "$logTag $strBuild")
    }

    /**
     * Picks the highest-cpm cached unit whose agent also holds cached content and may be shown
     * under the current network state. On a cpm tie the later unit in the array wins.
     */
    fun findBestReadyUnit(): BiddingAgent? {
        val hasNetwork = CoreSettings.networkState.isConnected
        var unit: BiddingAgent? = null
        units.forEach {
            if (it.isAdCached)
                if (unit == null || !(unit!!.cpm > it.cpm)) {
                    val agent = it.agent
                    if (agent != null && agent.isAdCached) {
                        // Offline, only agents that allow showing without a network qualify; the
                        // others are logged and skipped.
                        if (hasNetwork || agent.isShowWithoutNetwork)
                            unit = it
                        else
                            agent.log("Ready but show are not allowed without network connection")
                    }
                }
        }
        return unit
    }

    /**
     * Same cpm comparison as findBestReadyUnit, ties included, but it only checks the unit's own
     * cache flag.
     */
    fun findBestCachedUnit(): BiddingAgent? {
        var unit: BiddingAgent? = null
        units.forEach {
            if (it.isAdCached)
                if (unit == null || !(unit!!.cpm > it.cpm))
                    unit = it
        }
        return unit
    }

    /**
     * Reuses the unit's agent or creates one, attaches it, and becomes its listener before
     * choosing how to proceed by the agent's state.
     */
    private fun loadContent(unit: BiddingAgent) {
        try {
            val agent = unit.agent ?: unit.createAgent()
            unit.attachAgent(agent, this)
            agent.loadListener = this
            when {
                // Status code 2 only logs; the result is expected later through onInfoLoaded or
                // onInfoFailed.
                agent.statusCode == 2 -> {
                    if (CoreSettings.isNativeDebugMode)
                        Log.println(
                            Log.VERBOSE, "CAS",
                            "$logTag [${unit.network}] Wait of Ad content loaded"
                        )
                }
                agent.isAdCached -> {
                    if (CoreSettings.isNativeDebugMode)
                        Log.println(
                            Log.VERBOSE, "CAS",
                            "$logTag [${unit.network}] Ready to present Ad content"
                        )
                    // Content already cached completes synchronously through the same path as a
                    // normal load.
                    onInfoLoaded(agent)
                }
                else -> {
                    if (CoreSettings.isNativeDebugMode)
                        Log.println(
                            Log.VERBOSE, "CAS",
                            "$logTag [${unit.network}] Begin load Ad content"
                        )
                    loader.startRequest(agent)
                }
            }
        } catch (e: Throwable) {
            // A throw anywhere above fails the unit, reports it to the controller and moves the
            // controller on to its next load, so the round does not stall.
            reportFailure("Load content failed: $e", unit)
            loader.cancel()
            unit.onRequestFailed(e.toString(), 0, DEFAULT_RETRY_INTERVAL)
            controller.onUnitRevenue(unit, 1)
            controller.loadAd()
        }
    }

    /**
     * A running task gets the bid; a bid with no task raises the controller's floor to this cpm
     * and has it select a winner directly.
     */
    @WorkerThread
    fun onBidSuccess(unit: BiddingAgent) {
        controller.onUnitRevenue(unit, 1)
        if (CoreSettings.isNativeDebugMode)
            Log.println(Log.DEBUG, "CAS", StringBuilder("$logTag [${unit.network}] Bid success: ").apply {
                append(CoreSettings.decimalFormat.format(unit.cpm))
                append(" [")
                append(unit.lastResponseTime)
                append(" millis]")
                if (unit.networkName != unit.network)
                    append(" from ").append(unit.networkName)
            }.toString())
        unit.bid?.json
        val task = currentTask
        if (task != null) {
            task.onBidSuccess(unit)
        } else {
            controller.applyFloor(unit.cpm)
            controller.selectWinner()
        }
    }

    /**
     * A finished task that is no longer current is only logged and does not trigger winner
     * selection.
     */
    @WorkerThread
    fun onTaskFinished(task: BidFlow) {
        if (task == currentTask) {
            currentTask = null
            controller.selectWinner()
        } else {
            if (CoreSettings.isNativeDebugMode)
                Log.println(Log.VERBOSE, "CAS", "$logTag Request Task mismatch")
        }
    }

    /**
     * The floor goes to the passed controller, which shadows the property of the same name.
     */
    @WorkerThread
    fun requestBid(controller: MediationRequest) {
        // While a round or content load is active, no new task is made; only the best cached cpm
        // is applied as the floor.
        if (currentTask != null || loader.isActive) {
            findBestCachedUnit()?.also {
                controller.applyFloor(it.cpm)
            }
        } else {
            if (CoreSettings.isNativeDebugMode)
                Log.println(Log.VERBOSE, "CAS", "$logTag Begin request")
            currentTask = BidFlow(
                this, controller.context
                    ?: CoreSettings.getMediationService().context
            )
        }
        // Whichever task is current, new or already running, is posted to the worker.
        currentTask?.also { AppThreads.postToWorker(it) }
    }

    /**
     * Cancels the load and releases the task before disposing each unit's agent, breaking its
     * links back to this manager and resetting the unit.
     */
    @WorkerThread
    fun dispose() {
        loader.cancel()
        currentTask?.also {
            it.release()
            currentTask = null
        }
        units.forEach {
            it.agent?.also { ad ->
                ad.safeDisposeAd()
                ad.loadListener = null
                ad.manager = null
                it.agent = null
            }
            it.reset()
        }
    }

    /**
     * True only when no round is running and no content load is pending.
     */
    val isIdle: Boolean
        get() = currentTask == null && !loader.isActive

    companion object {
        /**
         * 6 × 60,000 = 360,000, which is six minutes if read as milliseconds.
         */
        const val DEFAULT_RETRY_INTERVAL = 6L * 60_000
    }


}
