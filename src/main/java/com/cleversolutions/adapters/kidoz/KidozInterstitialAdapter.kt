/*
 * Mediation agent that loads and shows a Kidoz interstitial or rewarded ad through one
 * KidozInterstitialController kept across requests. The first request creates the controller and
 * registers this object with it through b, and also through c for REWARDED_VIDEO. Later requests
 * reuse the controller and report loaded at once when its d() check passes. Listener callbacks
 * become agent events. loadInProgress limits failure reports to one per request, and a second
 * failure in a row drops the controller.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.kidoz.sdk.api.KidozSDK

internal class KidozInterstitialAdapter(private val adType: com.kidoz.sdk.api.a_2.a_3) : MediationAgent(),
    com.kidoz.sdk.api.ui_views.interstitial.a_2.a_3,
    com.kidoz.sdk.api.ui_views.interstitial.a_2.b_2 {

    private var controller: KidozInterstitialController? = null
    private var loadInProgress = false
    private var failureCount = 0

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Set first, so failure callbacks during this load are reported.
        loadInProgress = true
        var instance = controller
        if (instance != null) {
            if (instance.d()) {
                onAdLoaded()
                return
            }
            instance.h(context as? Activity)
        } else {
            // Creation uses findActivity, while reuse and showAd pass the context cast to
            // Activity, which may be null.
            instance = KidozInterstitialController(findActivity(), adType)
            instance.b(this)
            if (adType == com.kidoz.sdk.api.a_2.a_3.REWARDED_VIDEO) {
                instance.c(this)
            }
            controller = instance
        }
        instance.e()
    }

    override fun a() {
        if (loadInProgress) {
            loadInProgress = false
            // The first failure reports "Load Failed". A second in a row releases the controller
            // through i(), so the next request builds a new one, and reports "Session ignored"
            // with 560f.
            if (failureCount < 1) {
                ++failureCount
                onAdFailedToLoad("Load Failed", 0)
            } else {
                controller?.i()
                controller = null
                failureCount = 0
                onAdFailedToLoad("Session ignored", 0, 8f * 70f)
            }
        }
    }

    override fun b() {
        // No Fill
        if (loadInProgress) {
            loadInProgress = false
            onAdFailedToLoad("No Fill", 3)
        }
    }

    override fun c() {
        onAdCompleted()
    }

    override fun d() {
    }

    override fun e() {
        onAdShown()
    }

    override fun f() {
        // A successful load resets the count of consecutive failures.
        failureCount = 0
        onAdLoaded()
    }

    override fun g() {
        onAdClosed()
    }

    override val isAdCached: Boolean
        get() = super.isAdCached && controller?.d() == true

    override val isShowWithoutNetwork: Boolean
        get() = false

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun showAd() {
        // Throws a NullPointerException when no request has created a controller yet or a second
        // failure has cleared it.
        controller!!.run {
            h(context as? Activity)
            // If j() is true after h, the show is refused with an exception instead of calling
            // g().
            if (j()) {
                throw Exception("Already presented")
            }
            g()
        }
    }
}
