/*
 * Forwards each analytics event name and its Bundle unchanged to Firebase Analytics, using one
 * FirebaseAnalytics instance obtained from the given Context when the listener is constructed.
 */
package com.cleversolutions.internal.impl

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.cleversolutions.basement.AnalyticsEvents
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseEventLogger(context: Context) : AnalyticsEvents.EventListener {

    @SuppressLint("MissingPermission")
    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun onEvent(eventName: String, content: Bundle) {
        analytics.logEvent(eventName, content)
    }
}
