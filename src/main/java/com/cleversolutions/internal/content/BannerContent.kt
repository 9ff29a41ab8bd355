/*
 * Wraps a BannerAgent as ad content and moves its view into and out of an AdContainer on the main
 * thread. Construction registers this content as the agent's content listener. destroy clears that
 * listener and the callbacks, then disposes the agent on a worker thread. attachView reports shown
 * only on the first successful attach. A click or trackImpression reports the impression at the
 * agent's cpm if none was reported yet. Failures from view calls are logged as warnings rather
 * than thrown.
 */
package com.cleversolutions.internal.content

import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.impl.AdContainer
import com.cleversolutions.internal.mediation.InfoListener
import com.cleversolutions.internal.mediation.MediationRequest

class BannerContent(
    val agent: BannerAgent,
    controller: MediationRequest
) : AdContent(controller, null) {

    init {
        agent.contentListener = this
    }

    fun setLoadListener(listener: InfoListener?) {
        agent.loadListener = listener
    }

    @MainThread
    fun attachView(container: AdContainer): Boolean {
        val view = agent.view
        if (view == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        // A view loaded for another banner size is rejected, and the container is left untouched.
        if (container.size != agent.size) {
            agent.warning("Size not match with required: ${container.size}")
            return false
        }
        // The view is already in this container, so it returns true without resuming the agent or
        // reporting again.
        if (view.parent == container) return true
        try {
            (view.parent as? ViewGroup)?.removeView(view)
        } catch (e: Throwable) {
            agent.warning("Remove banner from parent: $e")
        }
        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: $e")
        }
        try {
            view.visibility = View.VISIBLE
            container.addView(view)
            agent.resume()
            if (isShown) {
                agent.log("Shown")
            } else {
                // Shown, and the impression when the agent does not wait for payments, is reported
                // on the first attach only. Later attaches just log.
                reportShown(agent)
                trackEvent("", agent)
            }
        } catch (e: Throwable) {
            agent.warning("Attach banner view: $e")
            // On any attach failure the container is emptied, and false tells the caller the
            // banner is not on screen.
            container.clearViews()
            return false
        }
        return true
    }

    @MainThread
    fun detachView(container: AdContainer) {
        // A GONE view means the banner is already detached, so pause is not called twice.
        if (agent.view?.visibility == View.GONE) return
        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (e: Throwable) {
            agent.warning("Exception on pause: $e")
        }
        agent.view?.visibility = View.GONE
        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: $e")
        }
    }

    @MainThread
    fun destroy() {
        callback = null
        agent.loadListener = null
        agent.contentListener = null
        // Disposal runs on a worker thread after the listeners are cleared, so no further agent
        // events reach this content.
        AppThreads.postToWorker {
            agent.safeDisposeAd()
        }
    }

    override fun onClick(agent: MediationAgent) {
        // Reports the impression before the click so the callback never sees a click without one.
        // It uses the wrapped agent, not the parameter.
        ensureImpression(this.agent)
        super.onClick(agent)
    }

    val isRefreshPaused: Boolean
        get() = agent.refreshPaused.get()

    val isRefreshable: Boolean
        get() = agent.refreshable

    @WorkerThread
    fun notifyImpressionComplete() {
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }

    fun trackImpression() {
        ensureImpression(agent)
    }
}
