/*
 * Runs a priority-filtered waterfall over an ordered array of network units for one ad type,
 * letting at most one agent start loading before the pass pauses. The nextIndex field holds the
 * pass position between calls and equals units.size when no pass is active. beginRequest posts run
 * to a worker thread, and adapter-initialization and info callbacks resume it. Placeholder units
 * are swapped in place for created agents by initUnit, and the agents map holds one loading agent
 * per network name. When a pass runs off the end, requestNext lowers priority and starts another
 * pass, or asks the controller to select a winner once priority is zero.
 */
package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.InitializationListener2
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.services.CoreSettings
import com.cleversolutions.internal.services.NetworkRegistry
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkAgent
import java.util.HashMap

internal class WaterfallRequest(
    override val adType: AdType,
	val units: Array<NetworkAgent>,
	private var priority: Int, private val controller: MediationRequest
) : Runnable, InitializationListener2, MediationHost, InfoListener {

	private val agents = HashMap<String, MediationAgent>()
	/**
	 * Starting at units.size marks the waterfall as finished, so the first beginRequest resets it
	 * to 0.
	 */
	private var nextIndex = units.size
	private val queue = RequestTimeoutTask()

	private val logTag: String
		get() = controller.logName + " Waterfall"

    override val size: AdSize
        get() = controller.settings

	private fun resetIndex() {
		nextIndex = units.size
	}

	val isFinished: Boolean
		get() = nextIndex >= units.size

	override val context: Context
		get() = controller.context

	/**
	 * Scans in array order and returns the first qualifying cpm, not the largest; for cpm 4.0 over
	 * units priced 5.0, 3.0, 1.0 it returns 3.0. Agents with statusCode 3 are skipped, plain units
	 * need a positive price, and 0.0 means none was found.
	 */
	fun findCpmBelow(cpm: Double): Double {
		for (unit in units) {
			if (unit is MediationAgent) {
				if (unit.statusCode != 3) {
					if (unit.cpm < cpm) return unit.cpm
				}
			} else {
				val price = unit.cpm
				if (price > 0.0 && price < cpm) return price
			}
		}
		return 0.0
	}

	/**
	 * initUnit returned false without advancing nextIndex, so this resumes at the unit that was
	 * waiting for its adapter.
	 */
	override fun onMediationInitialized(wrapper: MediationAdapter) {
		run()
	}

	@WorkerThread
	override fun run() {
		// When postWhenReady returns true the call ends without touching nextIndex, so a later run
		// continues from the same unit.
		if (CoreSettings.postWhenReady(this)) {
			val mediator = logTag
			if (CoreSettings.isNativeDebugMode())
				Log.v("CAS", "$mediator Request was postponed")
			return
		}
		// The loop leaves only by return: each unit either pauses the pass or advances nextIndex,
		// and running past the end hands over to requestNext.
		while (true) {
			if (nextIndex < units.size) {
				val unit = units[nextIndex]
				if (unit.networkInfo.priority < priority) {
					// Skip if cannot be selected
					nextIndex++
					continue
				} else {
					val floorPrice = controller.floorPrice
					// One unit under the floor ends the whole pass, because resetIndex pushes
					// nextIndex to the end; with floor 2.0, a unit at cpm 1.5 is logged as skipped
					// and requestNext follows.
					if (floorPrice > 0.0 && unit.cpm < floorPrice) {
						requestUnit("Skipped with floor $floorPrice", unit, false)
						resetIndex()
					} else {
						// Status 1: unit waits for an Activity to be created
						if (unit.statusCode == 1) {
							// false means the adapter is still initializing;
							// onMediationInitialized calls run again later.
							if (!initUnit(nextIndex))
								return
						}
						// Re-read because initUnit may have replaced the placeholder with a newly
						// created agent.
						val current = units[nextIndex]
						val agent = current as? MediationAgent
						if (agent != null) {
							var waterfallPause = false
							// Status 2: request already in progress
							if (agent.statusCode == 2) {
								waterfallPause = true
							} else if (agent.isRequestAllowed) {
								try {
									if (agent.contentListener != null) {
										agent.error = "Agent still visible"
									} else if (agent.isAdCached) {
										// A cached ad is reported as a success without a new
										// network request and still pauses the pass.
										agent.onRequestSuccess()
										waterfallPause = true
									} else {
										val networkName = agent.networkInfo.network
										// Agents are keyed by network name, so only one
										// agent per network loads at a time.
										val other = agents[networkName]
										if (other != null && other != agent) {
											agent.error = "Another is already processed"
										} else {
											agent.log("Begin request", true)
											agents[networkName] = agent
											queue.startRequest(agent)
											waterfallPause = true
										}
									}
								} catch (e: Throwable) {
									agent.onRequestFailed(e.toString(), 0, 360000L)
								} finally {
									// Runs for every outcome, including thrown errors, so the
									// controller always hears about the state change.
									onUnitReady(agent)
								}
							}
							// nextIndex stays on this agent, so the run triggered by onInfoFailed
							// re-examines it first.
							if (waterfallPause) return
						}
						nextIndex++
						continue
					}
				}
			}
			requestNext(controller)
			return
		}
	}

	@WorkerThread
	private fun requestNext(controller: MediationRequest) {
		// Prints one character per unit by statusCode, e.g. "+~-" for a cached unit with status 0,
		// one with status 2, and one with status 3.
		if (CoreSettings.isNativeDebugMode() && units.isNotEmpty()) {
			val log = StringBuilder()
            log.append(this.controller.logName).append(" Waterfall:")
			for (unit in units) {
                log.append(
                    when (unit.statusCode) {
                        0 ->
                            if (unit.isAdCached) '+' else '*'
                        1, 6 ->
                            '_'
                        2 ->
                            '~'
                        3 ->
                            '-'
                        4 ->
                            'T'
                        7, 8 ->
                            '>'
                        else ->
                            '?'
                    }
                )
            }
            Log.v("CAS", log.toString())
        }
        // Each finished pass lowers priority by one, so a start at 2 runs passes at 2, 1 and 0
        // before selectWinner; lower priorities admit more units. A cached agent lets the
        // controller complete the load before the next pass starts.
        if (priority > 0) {
			priority--
			if (findCachedAgent() != null) controller.completeLoad()
			beginRequest(controller)
		} else {
			controller.selectWinner()
		}
	}

	override fun requestUnit(message: String, unit: NetworkAgent, isError: Boolean) {
		if (CoreSettings.isNativeDebugMode())
            Log.println(if (isError) Log.VERBOSE else Log.DEBUG, "CAS", "$logTag [${unit.identifier}] $message")
	}

	override fun onUnitReady(unit: NetworkAgent) {
		controller.onUnitStateChanged(unit, 2)
		// Status 8 is reported as unavailable in addition to the regular state change.
		if (unit.statusCode == 8) {
			controller.onUnitUnavailable()
		}
	}

	override fun reportFailure(message: String, unit: NetworkAgent) {
		Log.println(Log.WARN, "CAS", "$logTag [${unit.identifier}] $message")
	}

	override fun onInfoFailed(agent: MediationAgent) {
		removeAgent(agent)
		// Only the agent tracked by the timeout queue restarts the waterfall; other failures just
		// free their network slot.
		if (queue.matchesUnit(agent)) {
			queue.cancel()
			run()
		}
	}

	override fun onInfoLoaded(agent: MediationAgent) {
		removeAgent(agent)
		if (queue.matchesUnit(agent)) {
			queue.cancel()
		}
		// The loaded agent's cpm becomes the floor, and a pass still in progress is dropped in
		// favour of the next priority.
		controller.applyFloor(agent.cpm)
		// A pass still in progress is abandoned and the next priority begins at once; a finished
		// pass completes the load instead.
		if (nextIndex < units.size) {
			resetIndex()
			requestNext(controller)
		} else {
			controller.completeLoad()
		}
	}

	fun reinitAgent(agent: MediationAgent) {
		val index = units.indexOf(agent)
		if (index < 0) {
			reportFailure("Try Free detached agent from waterfall", agent)
			return
		}
		// The Boolean result is ignored, so a delayed init does not resume the waterfall from
		// here.
		initUnit(index)
	}

	@WorkerThread
	private fun initUnit(index: Int): Boolean {
		val unit = units[index]
		try {
			val adapter: MediationAdapter? = NetworkRegistry.getNetwork(unit.networkInfo.network)
			if (adapter == null) {
				unit.error = "Adapter not found"
				unit.statusCode = 5
				return true // Safe continue
			}
			if (adapter.isInitialized) {
				val newAgent = when (adType.flag) {
					// A null controller.settings throws here and lands in the Throwable branch as
					// statusCode 6.
					1 -> adapter.initBanner(unit.networkInfo, controller.settings!!)
					2 -> adapter.initInterstitial(unit.networkInfo)
					4 -> adapter.initRewarded(unit.networkInfo)
					else -> throw NotImplementedError()
				}
				newAgent.loadListener = this@WaterfallRequest
				newAgent.log("Agent created", true)
				newAgent.initManager(this@WaterfallRequest, unit.cpm, unit.networkInfo)
				units[index] = newAgent
				return true // Safe continue
			} else if (adapter.state == 2 || adapter.state == 1) {
				unit.error = "Initializing"
				adapter.initialize(this@WaterfallRequest)
				return false // Delay unit load
			} else {
				unit.error = adapter.errorMessage ?: AdsUtils.stateToString(adapter.state)
				return true // Safe continue
			}
		} catch (throwable: ActivityNotFoundException) {
			requestUnit("Init Agent delayed: $throwable", unit)
			unit.error = "Wait of Activity"
			// statusCode 1 makes the next run call initUnit again for this unit.
			unit.statusCode = 1
			return true // Safe continue
		} catch (throwable: Throwable) {
			requestUnit("Create failed: ${throwable.localizedMessage}",
				unit)
			unit.error = throwable.localizedMessage ?: ""
			unit.statusCode = 6
			return true // Safe continue
		} finally {
			// Reports units[index], which is the new agent when creation succeeded.
			onUnitReady(units[index])
		}
	}

	fun beginRequest(controller: MediationRequest) {
		// An idle waterfall starts over from index 0; a pass still in progress keeps its position
		// and only raises the floor to the cached cpm.
		if (nextIndex >= units.size) {
			nextIndex = 0
			val mediator = logTag
			if (CoreSettings.isNativeDebugMode())
				Log.v("CAS", "$mediator Begin request with priority $priority")
		} else {
			// Compare with cached
			val cache = findCachedAgent()
			if (cache != null) {
				controller.applyFloor(cache.cpm)
			}
		}
		AppThreads.postToWorker(this)
	}

	@WorkerThread
	fun destroy() {
		queue.cancel()
		for (unit in units) {
			if (unit is MediationAgent) {
				unit.safeDisposeAd()
				unit.loadListener = null
				unit.manager = null
			}
		}
		// Leaves isFinished true, so the next beginRequest starts a fresh pass.
		resetIndex()
	}

	@WorkerThread
	private fun removeAgent(agent: MediationAgent) {
		if (agents.isNotEmpty()) {
			val networkName = agent.networkInfo.network
			// Removes the entry only when it belongs to this agent, so another agent's slot for
			// the same network is never freed.
			if (agents[networkName] == agent) {
				agents.remove(networkName)
			}
		}
	}

	/**
	 * Returns the first cached agent in array order; while offline only agents with
	 * isShowWithoutNetwork qualify.
	 */
	fun findCachedAgent(): MediationAgent? {
		val isNetOnline = CoreSettings.getNetworkState().isConnected()
		for (unit in units) {
			if (unit is MediationAgent && unit.isAdCached) {
				if (isNetOnline || unit.isShowWithoutNetwork) {
					return unit
				} else
					unit.log("Ready but show are not allowed without network connection")
			}
		}
		return null
	}
}
