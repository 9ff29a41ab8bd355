/*
 * Tracks the app's activities as weak references so callers can find a live activity without
 * keeping activities in memory. A resume moves the activity to the end of the list and records it
 * as lastResumed. A destroy drops that activity along with cleared or finishing entries.
 * getCurrentActivity returns lastResumed if it is not finishing, and otherwise scans the list from
 * its end. Changes to the list happen under a lock on activityRefs, while lastResumed is also read
 * outside that lock. Both events are ignored while fullscreen content is shown.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.AnyThread
import com.cleversolutions.ads.mediation.ContextProvider
import com.cleversolutions.internal.content.FullscreenContent
import java.lang.ref.WeakReference

internal class CurrentActivityHolder(
    private val appRef: Application?,
    activity: Activity?
) : ContextProvider, ActivityListener {

    private val activityRefs: ArrayList<WeakReference<Activity>> = arrayListOf()
    private var lastResumed: WeakReference<Activity>? = null

    init {
        if (activity != null) activityRefs.add(WeakReference(activity))
    }

    /**
     * These getters throw ActivityNotFoundException when no Application was given, whereas
     * appContext returns null in that case.
     */
    override val application: Application get() = appRef ?: throw ActivityNotFoundException()
    override val appContext: Context? get() = appRef

    override val context: Context get() = appRef ?: throw ActivityNotFoundException()

    override fun onResumed(activity: Activity) {
        if (FullscreenContent.isAnyContentShown()) return

        if (lastResumed?.get() == activity)
            return // Already resumed

        synchronized(activityRefs) {
            // Remove same activity from list
            var w = 0
            for (r in 0 until activityRefs.size) {
                if (activityRefs[r].get() != activity) {
                    if (w != r) activityRefs[w] = activityRefs[r]
                    w++
                }
            }
            val newRef = WeakReference(activity)
            if (w == activityRefs.size)
                activityRefs.add(newRef)
            else
                activityRefs[w] = newRef
            lastResumed = newRef
        }
        if (CoreSettings.instance.isNativeDebugMode)
            Log.d("CAS", "Activity changed")
    }

    override fun onDestroyed(activity: Activity) {
        if (FullscreenContent.isAnyContentShown()) return

        synchronized(activityRefs) {
            // Remove same activity from list and dispose null refs
            var w = 0
            for (r in 0 until activityRefs.size) {
                val ref = activityRefs[r]
                val registered = ref.get()
                if (registered != null && registered != activity && !registered.isFinishing) {
                    if (w != r) activityRefs[w] = ref
                    w++
                }
            }
            if (w < activityRefs.size)
                for (r in activityRefs.lastIndex downTo w)
                    activityRefs.removeAt(r)

            lastResumed = activityRefs.lastOrNull()
        }
    }

    @AnyThread
    override fun getCurrentActivity(): Activity? {
        // Fast path that takes no lock.
        lastResumed?.get()?.let {
            if (!it.isFinishing) return it
        }
        synchronized(activityRefs) {
            // Scans newest first and removes dead or finishing entries until a live one is found.
            for (r in activityRefs.lastIndex downTo 0) {
                val registered = activityRefs[r].get()
                if (registered != null && !registered.isFinishing)
                    return registered
                activityRefs.removeAt(r)
            }
        }
        // With no live entry left, this falls back to lastResumed even if that activity is
        // finishing.
        return lastResumed?.get()
    }

    override val activity: Activity
        get() = getCurrentActivity() ?: throw ActivityNotFoundException()
}
