/*
 * Decides whether to show an interstitial when an activity resumes, using a weakly held mediation
 * manager. Callers stamp the time through recordTimestamp and later call tryShowAd. skipNextShow
 * suppresses exactly one following attempt.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.ManagerRef
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.impl.MediationManagerImpl
import java.lang.ref.WeakReference

internal class AppOpenController(manager: MediationManagerImpl, private val callback: AdCallback) {

    val manager: MediationManagerImpl? by ManagerRef(WeakReference(manager))
    private var lastTime = 0L
    private var skipNext = false

    @WorkerThread
    fun tryShowAd(activity: Activity) {
        if (skipNext) { // Skip next show after return to this activity.
            skipNext = false
            return
        }
        // If the manager has been garbage collected, configHolder is reset to null and nothing is
        // shown.
        val manager = manager ?: run {
            CoreSettings.instance.configHolder = null
            return // Controller is lost
        }
        // Check Any displayed content
        if (FullscreenContent.isAnyContentShown()) return
        val now = System.currentTimeMillis()
        // Prevent next show in minimize period
        if (now < lastTime + 10000L)
            return
        // Skip when fullscreen content was shown recently
        if (now >= FullscreenContent.lastShownTime.get() + 60000L) {
            manager.showInterstitial(activity, callback)
        }
    }

    @WorkerThread
    fun recordTimestamp() {
        lastTime = System.currentTimeMillis()
    }

    @WorkerThread
    fun skipNextShow() {
        skipNext = true
    }

}
