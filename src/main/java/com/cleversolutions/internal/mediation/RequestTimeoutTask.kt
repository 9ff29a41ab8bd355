/*
 * A delayed task that calls onRequestTimeout on the agent whose request it started, unless cancel
 * runs first or the agent has been collected. The agent is held weakly, so isActive turns false
 * once the agent is gone, and the handler given through setThread is what cancel removes the task
 * from.
 */
package com.cleversolutions.internal.mediation

import android.os.Handler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.basement.CancellableRunnable
import com.cleversolutions.internal.getRequestTimeout
import java.lang.ref.WeakReference

internal open class RequestTimeoutTask : CancellableRunnable {

    private var unitRef: WeakReference<NetworkAgent>? = null
    private var handler: Handler? = null

    override fun isActive(): Boolean = unitRef?.get() != null

    override fun setThread(handler: Handler?) {
        this.handler = handler
    }

    fun startRequest(unit: NetworkAgent) {
        unit.beginRequest()
        unitRef = WeakReference(unit)
        // The delay is a fifth of the configured request timeout, so a timeout of 10 gives a delay
        // of 2 in the same unit.
        AppThreads.postToWorkerDelayed(CAS.settings.getRequestTimeout() / 5L, this)
    }

    fun matchesUnit(unit: NetworkAgent): Boolean {
        // With no tracked agent, whether never started, cancelled, run or collected, any agent
        // counts as a match.
        val inRef = unitRef?.get() ?: return true
        return inRef == unit
    }

    override fun cancel() {
        unitRef = null
        handler?.removeCallbacks(this)
        handler = null
    }

    override fun run() {
        handler = null
        unitRef?.get()?.onRequestTimeout()
        unitRef = null
    }
}
