/*
 * Receives Application activity callbacks and forwards resume and destroy events to the registered
 * ActivityListeners on the worker thread. A pause schedules a 2 s delayed worker task. If no
 * resume cancels that task first, the app is treated as backgrounded and configHolder records a
 * timestamp. The next resume then asks configHolder to try showing an ad.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.basement.CancellableRunnable
import com.cleversolutions.basement.ObserverList
import com.cleversolutions.internal.content.FullscreenContent

internal class LifecycleTracker : Application.ActivityLifecycleCallbacks {

    private var pauseTimer: CancellableRunnable? = null
    var wasBackgrounded = false
        private set

    /**
     * Internal activity listeners.
     */
    val listeners = ObserverList<ActivityListener>()

    private fun onPauseTimeout() {
        wasBackgrounded = true
        CoreSettings.instance.configHolder?.recordTimestamp()
    }

    override fun onActivityStarted(activity: Activity) {
        FullscreenContent.notifyActivityStarted(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // For example, a resume 1.5 s after the pause cancels the timer, while a resume after 3 s
        // finds wasBackgrounded set.
        pauseTimer = AppThreads.postToWorkerDelayed(2000L) {
            onPauseTimeout()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (pauseTimer != null) {
            pauseTimer?.cancel()
            pauseTimer = null
        }
        AppThreads.postToWorker { notifyResumed(activity) }
    }

    private fun notifyResumed(activity: Activity) {
        var n = listeners.head
        // next is captured before each callback, and exceptions are logged so that one failing
        // listener does not stop the rest.
        while (n != null) {
            val next = n.next
            try {
                n.value.onResumed(activity)
            } catch (throwable: Throwable) { // Ignore throw
                Log.e("CAS", "From event", throwable)
            }
            n = next
        }
        // The flag is consumed, so only the first resume after a timeout tries to show an ad.
        if (wasBackgrounded) {
            wasBackgrounded = false
            CoreSettings.instance.configHolder?.tryShowAd(activity)
        }
        CoreSettings.instance.flushMainQueue()
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Skips posting to the worker when no listener is registered.
        if (listeners.head == null) return
        AppThreads.postToWorker { notifyDestroyed(activity) }
    }

    private fun notifyDestroyed(activity: Activity) {
        var n = listeners.head
        while (n != null) {
            val next = n.next
            try {
                n.value.onDestroyed(activity)
            } catch (th: Throwable) { // Ignore throw
                Log.e("CAS", "From event", th)
            }
            n = next
        }
    }

    override fun onActivityCreated(activity: Activity, ignored: Bundle?) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
