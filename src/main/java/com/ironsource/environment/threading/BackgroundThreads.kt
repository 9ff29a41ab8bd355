/*
 * Sends work to three targets: the main looper and two named handler threads. Both threads are
 * started and given their handlers when the object first initializes, so the post methods can be
 * used at once from any thread.
 */
package com.ironsource.environment.threading

import android.os.Handler
import android.os.Looper

object BackgroundThreads {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * createHandler must follow start(), since the thread's looper is needed to build the handler.
     */
    private val backgroundThread = LooperThread("isadplayer-background").apply {
        start()
        createHandler()
    }
    private val callbackThread = LooperThread("isadplayer-publisher-callbacks").apply {
        start()
        createHandler()
    }

    @JvmStatic
    val backgroundLooper
        get() = backgroundThread.looper

    fun postToMainThread(action: Runnable) {
        // A zero delay queues the action behind any messages already waiting.
        mainHandler.postDelayed(action, 0)
    }

    fun postToBackground(action: Runnable) {
        backgroundThread.postTask(action, 0)
    }

    fun postToCallbacks(action: Runnable) {
        callbackThread.postTask(action, 0)
    }
}
