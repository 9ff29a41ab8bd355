/*
 * Delivers one event code and payload to an AdCallback on the main thread. post stores both values
 * and queues this runnable, and run maps the code to the matching callback method. Each shown
 * caller creates a new instance per event because post overwrites the stored code and payload.
 * Codes 4 and 7 each expand into two callback calls.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdAgent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.ImpressionCallback
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.basement.AppThreads

class CallbackNotifier(private val callback: AdCallback?) : Runnable {

    private var code: Int = -1
    private var payload: Any = Unit

    fun post(code: Int, payload: Any) {
        this.code = code
        this.payload = payload
        // With a null callback nothing is queued, and the event is dropped.
        if (callback != null)
            AppThreads.postToMainNow(this)
    }

    override fun run() {
        callback?.let { receiver ->
            receiver.dispatch(code, payload)
        }
    }

    private fun AdCallback.dispatch(code: Int, content: Any) {
        try {
            when (code) {
                EventClicked -> onClicked()
                EventClosed -> onClosed()
                // Impression events are skipped for callbacks that do not implement
                // ImpressionCallback.
                EventImpression -> (this as? ImpressionCallback)?.onImpression(content as AdAgent)
                EventShown -> onShown(content as AdAgent)
                EventFailed -> onShowFailed(content as String)
                EventCompleted -> onComplete()
                EventShownImpression -> {
                    // EventShownImpression calls onShown, then onImpression, with the same agent
                    // payload.
                    dispatch(EventShown, content)
                    dispatch(EventImpression, content)
                }
                EventFailedShow -> {
                    // EventFailedShow calls onShowFailed with the message, then onClosed.
                    dispatch(EventFailed, content)
                    dispatch(EventClosed, content)
                }
            }
        } catch (e: Throwable) {
            // Exceptions thrown by the callback are caught and reported. In a combined code, a
            // throw in the first call skips the second.
            ErrorLogger.report(e, LogMessages.format("Callback: $code", ": "), "", e)
        }
    }

    companion object {
        const val EventClosed = 2
        const val EventImpression = 6
        const val EventShown = 5
        const val EventClicked = 0
        const val EventFailed = 3
        const val EventFailedShow = 4
        const val EventCompleted = 1
        const val EventShownImpression = 7
    }
}
