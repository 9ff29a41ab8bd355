/*
 * Forwards activity pause and resume events to IronSource. Activities whose class name starts with
 * "com.ironsource.sdk." are skipped. Any Throwable is logged under the tag "CAS" instead of
 * spreading into the application's lifecycle dispatch. The other callbacks do nothing.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.ironsource.mediationsdk.IronSource

internal class IronSourceLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityPaused(activity: Activity) {
        try {
            val activityName = activity.javaClass.name
            // The SDK's own activities are excluded, so they are not reported to it as app pauses.
            if (activityName.startsWith("com.ironsource.sdk."))
                return
            IronSource.onPause(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "IronSource Activity lifecycle", e)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            val activityName = activity.javaClass.name
            // The same exclusion applies on resume, so each skipped pause has no matching resume
            // call.
            if (activityName.startsWith("com.ironsource.sdk."))
                return
            IronSource.onResume(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "IronSource Activity lifecycle", e)
        }
    }

    /**
     * Only pause and resume matter to the SDK here; the other lifecycle events are ignored.
     */
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
