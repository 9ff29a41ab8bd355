/*
 * Callbacks that are run on a worker thread when a tracked activity resumes or is destroyed.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import androidx.annotation.WorkerThread

internal interface ActivityListener {

    @WorkerThread
    fun onResumed(activity: Activity)

    @WorkerThread
    fun onDestroyed(activity: Activity)
}
