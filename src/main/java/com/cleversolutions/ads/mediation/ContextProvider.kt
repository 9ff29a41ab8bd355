package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * Provides access to app referenced resources.
 */
interface ContextProvider {

    /** Global application context. */
    val application: Application

    /**
     * Most recent Activity.
     */
    val currentActivity: Activity?

    /**
     * Context cast to Activity.
     */
    val activity: Activity?

    /**
     * Context of the application.
     */
    val context: Context

    /**
     * Application instance as context.
     */
    val applicationContext: Context
}
