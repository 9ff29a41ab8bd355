/*
 * Decides once per instance whether the consent dialog must be shown and supplies the privacy link
 * it displays. presentIfNeeded checks the stored consent requirement and posts a new ConsentDialog
 * to the main thread; the dialog calls reset after storing the user's answer.
 */
package com.cleversolutions.internal.consent

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.services.ServiceHub

class ConsentFlow {

    /**
     * Never cleared, not even by reset, so one instance presents at most once.
     */
    private var started = false

    /** Checks whether consent form was presented by current SDK instance. */
    @get:JvmName("isPresented")
    var presented = false
        private set

    var policyUrl: String? = null
        get() {
            // An empty or unset link falls back to a built-in default page, with a debug hint on
            // how to supply one.
            if (!field.isNullOrEmpty()) return field
            val services = ServiceHub.instance
            if (services.isNativeDebugMode)
                Log.d(
                    "CAS",
                    "The consent flow have no link to App's Privacy policy. If you would like to present a link in consent dialog, then call\n" +
                            "CAS.buildManager().withConsentFlow(ConsentFlow().withPrivacyPolicy(\"url\")).create()"
                )
            return "https://sdk.example/privacy-policy.html"
        }
        private set

    internal fun configure(builder: ManagerBuilderImpl) {
        builder.enableConsentFlow()
    }

    /** Clears the presented state and the privacy policy link. */
    @WorkerThread
    fun reset() {
        presented = false
        policyUrl = null
        // Also flushes the hub's main queue.
        ServiceHub.instance.flushMainQueue()
    }

    /** Shows the consent flow if necessary. */
    @WorkerThread
    fun presentIfNeeded() {
        if (started) return
        started = true
        val services = ServiceHub.instance
        if (services.preferenceStore.isConsentRequired()) {
            presented = true
            if (services.isNativeDebugMode)
                Log.d(
                    "CAS",
                    "The consent flow is presented automatically. If you don't want to ask the user's consent, then call \n" +
                            "CAS.buildManager().withConsentFlow(ConsentFlow(false)).create()"
                )
            // The dialog is constructed here with the current activity, which may be null; in that
            // case it waits for the next resumed activity.
            AppThreads.postToMainNow(ConsentDialog(services.mediationService.currentActivity()))
        }
    }
}
