/*
 * Runs the show of one fullscreen ad, with companion state shared by all instances: the active
 * content, a launch watchdog timer and the last interstitial show time. show marks this content as
 * current and asks the agent to display. onClosed or onShowFailed then releases the agent,
 * notifies the callback and, unless the loading mode is 5, resets and reloads the controller.
 * Events for content that is no longer current only update the base flags. onActivityStart fails
 * the active ad if the launcher activity is started again during a show.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.basement.CancellableRunnable
import com.cleversolutions.basement.ObserverList
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.lastpagead.LastPageAd
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.mediation.WaterfallRequest
import java.util.concurrent.atomic.AtomicLong

class FullscreenContent(
    controller: MediationRequest,
    callback: AdCallback?
) : AdContent(controller, callback) {

    private var currentAgent: MediationAgent? = null

    @WorkerThread
    override fun onShowFailed(agent: MediationAgent, error: String) {
        super.onShowFailed(agent, error)
        // Events for content that is no longer current are ignored, for example after a launch
        // timeout has already released it.
        if (this !== current) return
        agent.warning("Show failed: $error")
        agent.setErrorDelay(error, -1)
        release(agent)
        // A LastPageAd failure reports error code 0 instead of trying another show.
        if (agent is LastPageAd) {
            notifyError(0)
            restoreState()
            return
        }
        if (error.isNotEmpty()) trackEvent("Fail:$error", agent)
        restoreState()
        // Other failures retry the show through the controller with the same callback.
        controller.show(null, callback, false)
    }

    override fun onClosed(agent: MediationAgent) {
        super.onClosed(agent)
        if (this !== current) return
        release(agent)
        // Interstitials always complete on close. Other types complete only after
        // setPaymentsPending was called.
        if (controller.adType === AdType.Interstitial) {
            lastShownTime.set(System.currentTimeMillis())
            CallbackNotifier(callback).post(CallbackNotifier.EventCompleted, Unit)
        } else if (isPaymentsPending) {
            agent.log("Completed")
            CallbackNotifier(callback).post(CallbackNotifier.EventCompleted, Unit)
        }
        // Guarantees an impression on close, priced from the agent's cpm, if none was reported
        // while showing.
        ensureImpression(agent)
        agent.log("Closed")
        trackEvent("Closed", agent)
        CallbackNotifier(callback).post(CallbackNotifier.EventClosed, Unit)
        restoreState()
    }

    fun notifyError(code: Int) {
        CallbackNotifier(callback).post(CallbackNotifier.EventFailed, AdsUtils.errorMessage(code))
    }

    @WorkerThread
    fun show(agent: MediationAgent) {
        // current must be set before the agent shows, because the close and fail handlers compare
        // against it.
        current = this
        currentAgent = agent
        trackEvent("", agent)
        agent.tryShowFullscreenAd(this)
    }

    private fun release(agent: MediationAgent?) {
        // Release current content
        current = null
        currentAgent = null
        timer?.cancel()
        timer = null
        if (agent != null) {
            agent.contentListener = null
            agent.safeDisposeAd()
            // Revenue kind 2 is passed for agents owned by a WaterfallRequest, otherwise 1.
            controller.onUnitRevenue(agent,
                if (agent.manager is WaterfallRequest) 2
                else 1
            )
        }
        AdsUtils.clearQueue(callbackQueue)

        // In loading mode 5 the controller gets a no-fill notice here, and restoreState does not
        // reload.
        if (CAS.settings.loadingMode == 5)
            controller.notifyNoFill()
    }

    private fun restoreState() {
        if (CAS.settings.loadingMode != 5) {
            controller.resetState()
            controller.loadAd()
        }
    }

    companion object {
        private val callbackQueue = ObserverList<Runnable>()
        private var current: FullscreenContent? = null
        private var timer: CancellableRunnable? = null
        private val lastShownTime = AtomicLong()

        private fun onLaunchTimeout(ad: FullscreenContent) {
            // The timer is only acted on if the same content is still showing after the delay.
            if (ad === current) {
                timer = null
                Log.e(
                    "",
                    "Restart launcher activity so impression failed"
                )
                ad.release(ad.currentAgent)
                ad.notifyError(0)
                ad.restoreState()
            }
        }

        /** Fails the active fullscreen ad when the launcher activity is started again while it is shown */
        fun onActivityStart(activity: Activity) {
            // Any pending timeout is cancelled on every activity start, so only a launcher start
            // that is not followed by another start within 2000 ms fails the ad.
            timer?.cancel()
            timer = null
            val ad = current ?: return
            val intent = activity.intent ?: return
            if (intent.action != Intent.ACTION_MAIN) return
            val categories = intent.categories
            if (categories?.contains(Intent.CATEGORY_LAUNCHER) == true) {
                timer = AppThreads.postToMainDelayed(2000) {
                    onLaunchTimeout(ad)
                }
            }
        }

        val isActive: Boolean
            get() = current != null

        fun canShow(adType: AdType): Boolean {
            if (adType === AdType.Interstitial) {
                val cd = CAS.settings.interstitialInterval
                // With an interval of 30 and a last show at time t, the next show is allowed only
                // after t + 30000 ms. An interval below 1 always allows it.
                return cd < 1 || lastShownTime.get() + cd * 1000L < System.currentTimeMillis()
            }
            return true
        }
    }
}
