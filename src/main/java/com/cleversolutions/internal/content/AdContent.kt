/*
 * Tracks the display lifecycle of one ad for a mediation request in a bit set of shown, impression
 * and payment flags, so that shown and impression are each reported once unless
 * clearImpressionFlag resets the impression bit. Subclasses call reportShown when the ad appears,
 * and reportImpression or ensureImpression for revenue. onClosed and onShowFailed set every flag
 * at once. Events reach the callback through CallbackNotifier. trackEvent also sends actions to
 * the shared ad buffer.
 */
package com.cleversolutions.internal.content

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.ImpressionCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.CoreSettings

abstract class AdContent(
    val controller: MediationRequest,
    var callback: AdCallback?
) {
    /**
     * Bit set of FlagShown, FlagImpression and FlagPayment. It starts at 0, meaning nothing has
     * been reported yet.
     */
    private var flags: Int = 0

    open fun onClick(agent: MediationAgent) {
        agent.log("Click")
        trackEvent("Click", agent)
        CallbackNotifier(callback).post(CallbackNotifier.EventClicked, Unit)
    }

    fun reportImpression(agent: MediationAgent, price: Double, priceAccuracy: Int) {
        // A second impression report is dropped until clearImpressionFlag removes the bit.
        if (flags and FlagImpression == FlagImpression) return
        flags = flags or FlagImpression
        val impression = ImpressionData(agent, price, priceAccuracy)
        agent.log("Impression: ${CoreSettings.instance.decimalFormat.format(impression.revenue)}")
        impression.track(agent.context)
        (callback as? ImpressionCallback)?.let { receiver ->
            CallbackNotifier(receiver).post(CallbackNotifier.EventImpression, impression)
        }
    }

    @WorkerThread
    open fun onShowFailed(agent: MediationAgent, error: String) {
        // FlagFinished holds all three bits, so later reportShown or reportImpression calls return
        // early and isPaymentsPending reads true.
        flags = FlagFinished
    }

    protected fun trackEvent(action: String, agent: MediationAgent) {
        val globalSettings = CoreSettings.instance
        // Tracking is skipped in test ads mode, for agents with an empty network name, and when
        // the controller has no manager.
        if (globalSettings.testAdsMode == true || agent.network.isEmpty()) return
        val manager = controller.manager ?: return
        globalSettings.adBuffer.track(agent, action, manager.settings.settingsId)
    }

    open fun onClosed(agent: MediationAgent) {
        flags = FlagFinished
    }

    fun ensureImpression(agent: MediationAgent) {
        if (flags and FlagImpression != FlagImpression)
            // cpm is per thousand, so a cpm of 2.5 gives a price of 0.0025 for this single
            // impression.
            reportImpression(agent, agent.cpm / 1000.0, agent.priceAccuracy)
    }

    val isPaymentsPending: Boolean
        get() = flags and FlagPayment == FlagPayment

    fun reportShown(agent: MediationAgent) {
        if (flags and FlagShown == FlagShown) return
        flags = flags or FlagShown
        val impression = ImpressionData(agent, agent.cpm / 1000.0, agent.priceAccuracy)
        impression.creativeIdentifier?.let { cid ->
            agent.log("Shown creative: $cid")
        } ?: agent.log("Shown")

        // Report the impression together with shown when the agent does not wait for payments
        // and no impression was reported yet, otherwise notify shown only
        val notifier = CallbackNotifier(callback)
        // For example, with flags = FlagShown and no payment wait, the impression bit is set here
        // and a single combined event (7) is posted.
        if (!agent.isWaitForPayments && flags and FlagImpression != FlagImpression) {
            flags = flags or FlagImpression
            agent.log("Impression: ${CoreSettings.instance.decimalFormat.format(impression.revenue)}")
            impression.track(agent.context)
            notifier.post(CallbackNotifier.EventShownImpression, impression)
        } else {
            notifier.post(CallbackNotifier.EventShown, impression)
        }
    }

    val isShown: Boolean
        get() = flags and FlagShown == FlagShown

    fun setPaymentsPending() {
        flags = flags or FlagPayment
    }

    fun clearImpressionFlag() {
        flags = flags and FlagImpression.inv()
    }

    private companion object {
        const val FlagShown = 0x1
        const val FlagImpression = 0x2
        const val FlagPayment = 0x4
        const val FlagFinished = FlagShown or FlagImpression or FlagPayment
    }
}
