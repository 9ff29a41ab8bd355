/*
 * Handler-posted task. run calls invoke only while active, and a false result deactivates it.
 * cancel deactivates it once and removes its pending posts, and setThread reactivates it.
 */
package com.cleversolutions.basement

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

abstract class HandlerTask : () -> Boolean, CancellableRunnable {

    private var thread: Handler? = null
    private val active = AtomicBoolean(true)

    final override val isActive: Boolean get() = active.get()

    fun getThread(): Handler? = thread

    final override fun setThread(handler: Handler?) {
        thread = handler
        active.set(true)
    }

    final override fun cancel() {
        if (active.getAndSet(false)) {
            thread?.removeCallbacksAndMessages(this)
        }
    }

    override fun run() {
        if (active.get() && !invoke()) {
            active.set(false)
        }
    }
}
