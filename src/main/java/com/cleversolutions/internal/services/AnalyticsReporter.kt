/*
 * Builds analytics events as Bundles for mediation agents, impressions, load errors and skipped
 * shows, and checks each against bits of an integer flag mask. All events go through dispatch.
 * Dispatch prefers a globally registered AnalyticsEvents listener. Only when none is set does it
 * lazily create a Firebase logger on the first event that finds an app context. Every delivery
 * goes through sendSafely, so a listener's exceptions are logged instead of propagating.
 * applyConfig replaces the default mask and sample rate from InitConfig, so events logged before
 * it use mask 4 and rate 0.9.
 */
package com.cleversolutions.internal.services

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.AnalyticsEvents
import com.cleversolutions.internal.InitConfig
import com.cleversolutions.internal.content.ImpressionData
import com.cleversolutions.internal.impl.FirebaseEventLogger
import kotlin.math.roundToLong

internal class AnalyticsReporter {

    /**
     * Stays true while no app context is available, so Firebase setup is retried on later events.
     * It is cleared once setup has been attempted, whether or not that attempt succeeded.
     */
    private var needsInit = true
    /**
     * Bit mask. Bits 0, 1 and 2 enable agent events for regular, banner and LastPage agents. Bit 3
     * blocks logEvent, bit 4 enables ShowSkipped, and bits 7 and 8 enable the two impression
     * events. Bit 9 is read by priceFactor. The default value 4 is also the marker applyConfig
     * uses to tell that no config has been applied yet.
     */
    private var flags = 4
    /**
     * Returned by priceFactor and set by applyConfig to 1 - v/100; for example, v = 25 gives 0.75.
     */
    private var sampleRate = 0.9f
    private var firebaseAnalytics: FirebaseEventLogger? = null

    private fun sendSafely(
        listener: AnalyticsEvents.EventListener,
        eventName: String,
        content: Bundle
    ) {
        try {
            listener.onEvent(eventName, content)
        } catch (e: ClassNotFoundException) {
            if (CoreSettings.instance.isNativeDebugMode)
                Log.d("CAS", "Analytics Class Not Found. $eventName ignored.")
        } catch (e: Throwable) {
            Log.e("CAS", "Analytics: ${e.javaClass.name}", e)
        }
    }

    private fun dispatch(eventName: String, content: Bundle) {
        AnalyticsEvents.listener?.let {
            sendSafely(it, eventName, content)
            // An external listener replaces Firebase entirely, so this returns before the lazy
            // Firebase setup is touched.
            return
        }

        if (needsInit) {
            val context = CoreSettings.instance.mediationService.appContext
            if (context == null) {
                Log.w("CAS", "Analytics handler have not context")
                // Retried on the next event
            } else {
                // Cleared before the attempt so that a missing Firebase class is looked up only
                // once instead of on every event.
                needsInit = false
                firebaseAnalytics = kotlin.runCatching {
                    // Loading the class first makes an absent dependency fail here;
                    // ClassNotFoundException and NoClassDefFoundError are both treated as silent
                    // absence, leaving firebaseAnalytics null.
                    Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                    FirebaseEventLogger(context)
                }.onFailure { error ->
                    when (error) {
                        is NoClassDefFoundError,
                        is ClassNotFoundException -> {
                            // Firebase Analytics not imported
                        }
                        else -> { // Other errors
                            Log.e("CAS", "Initialize Firebase Analytics error: ${error.javaClass.name}", error)
                        }
                    }
                }.getOrNull()
            }
        }
        firebaseAnalytics?.let { sendSafely(it, eventName, content) }
    }

    private fun sendActionEvent(action: String, ad: String, msg: String) {
        val params = Bundle().apply {
            putString("ad", ad)
            putString("action", action)
            putString("msg", msg)
        }
        dispatch(AnalyticsEvents.failEvent, params)
    }

    /**
     * Returns 1 when bit 9 is clear and bit 7 or bit 8 is set, otherwise sampleRate. For example,
     * flags 0x80 gives 1f, and flags 0x280 gives sampleRate.
     */
    val priceFactor
        get() = if ((flags and (1 shl 9)) == 0 &&
            ((flags and (1 shl 7)) != 0 || (flags and (1 shl 8)) != 0)) 1f else sampleRate

    fun logAgentEvent(agent: MediationAgent, action: String, waterfall: String?) {
        // Picks the mask bit for this agent: bit 2 for the LastPage network, bit 1 for banners,
        // bit 0 otherwise. The event is dropped unless that bit is set.
        val flag = if (agent.network == "LastPage") 1 shl 2
        else if (agent is BannerAgent) 1 shl 1 else 1
        if ((flags and flag) != flag) return

        val params = Bundle().apply {
            putString("ad", agent.adType.name)
            putString("action", action)
            putString("adapter", agent.identifier)
            if (action == "TryShow")
                // Price is added only for TryShow. Accuracy 2 reports 0; otherwise cpm is
                // multiplied by 1000 and rounded, so cpm 2.3456 becomes 2346. If reading cpm
                // fails, the error is logged and the event is still sent without a price.
                runCatching {
                    if (agent.priceAccuracy == 2)
                        putLong("price", 0)
                    else
                        putLong("price", (agent.cpm * 1000).roundToLong())
                }.onFailure {
                    Log.e("CAS", "Analytics cpm failed: ${it.javaClass.name}", it)
                }

            if (!waterfall.isNullOrEmpty())
                putString("waterfall", waterfall)
        }
        dispatch(AnalyticsEvents.adEvent, params)
    }

    fun logImpression(impression: ImpressionData) {
        // Impressions with price accuracy 2 are never reported here.
        if (impression.priceAccuracy == 2) return
        val sendCASEvent = (flags and (1 shl 7)) != 0
        val sendFirebaseEvent = (flags and (1 shl 8)) != 0
        if (!sendFirebaseEvent && !sendCASEvent) return
        val params = Bundle().apply {
            putString("ad_platform", "CAS")
            putString("ad_source", impression.network)
            putString("ad_format", impression.adType.name)
            putString("ad_unit_name", impression.identifier)
            putString("currency", "USD")
            putDouble("value", impression.revenue)
        }
        // The same bundle can be sent twice: bit 8 sends it under the ad_impression name, and bit
        // 7 sends it as the revenue event.
        if (sendFirebaseEvent) dispatch("ad_impression", params)
        if (sendCASEvent) dispatch(AnalyticsEvents.revenueEvent, params)
    }

    fun applyConfig(data: InitConfig) {
        // The mask is replaced only while it still equals the default 4. In test ads mode bit 3 is
        // also set, which then blocks logEvent.
        if (flags == 4) { // Default flag
            flags = data.p
            if (CoreSettings.instance.isTestAdsModeEnabled == true)
                flags = flags or (1 shl 3)
        }
        // A v outside 0..100 leaves the previous rate unchanged.
        if (data.v in 0..100)
            sampleRate = 1f - data.v / 100f
    }

    fun logLoadError(error: String) {
        if (CAS.settings.usesBidding)
            sendActionEvent("LoadData", "Waterfall", error)
    }

    fun logShowSkipped(ad: String, error: String) {
        if ((flags and (1 shl 4)) != 0)
            sendActionEvent("ShowSkipped", ad, error)
    }

    fun logEvent(eventName: String, content: Bundle) {
        // Forwarded only when bit 3 is clear and bidding is in use.
        if ((flags and (1 shl 3)) == 0 && CAS.settings.usesBidding)
            dispatch(eventName, content)
    }

}
