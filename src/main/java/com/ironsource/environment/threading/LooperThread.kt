package com.ironsource.environment.threading

import android.os.Handler
import android.os.HandlerThread

class LooperThread(name: String) : HandlerThread(name) {

    private var handler: Handler? = null

    fun postTask(task: Runnable, delay: Long) {
        // Tasks posted before createHandler has been called are dropped silently.
        val h = handler ?: return
        h.postDelayed(task, delay)
    }

    /** Must be called after the thread has been started. */
    fun createHandler() {
        handler = Handler(looper)
    }
}
