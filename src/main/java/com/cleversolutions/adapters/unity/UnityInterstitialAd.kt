/*
 * Loads and shows a Unity Ads full-screen placement: the load runs on the main thread through
 * UnityAds.load with this object as load listener, and showAd calls UnityAds.show with this object
 * as show listener. Load errors are mapped to codes, and some also pass an extra float argument.
 * Show callbacks become clicked, completed and closed events, while selected show failures are
 * dropped.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

internal class UnityInterstitialAd(private val placementId: String) : MediationAgent(),
    IUnityAdsLoadListener, IUnityAdsShowListener {

    override val creativeIdentifier get() = placementId

    override val versionInfo: String get() = UnityAds.getVersion()

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        UnityAds.load(placementId, this)
    }

    override fun showAd() {
        val activity = findActivity()
        // A finishing activity makes showAd throw instead of calling UnityAds.show; the shown
        // event is raised before show starts, since onUnityAdsShowStart does nothing.
        if (activity.isFinishing) throw Exception("Target activity is finishing")
        onAdShown()
        UnityAds.show(activity, placementId, this)
    }

    // Ad callbacks
    override fun onUnityAdsAdLoaded(placementId: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
        when (error) {
            UnityAds.UnityAdsLoadError.NO_FILL -> onAdFailedToLoad("No Fill", 3)
            UnityAds.UnityAdsLoadError.INVALID_ARGUMENT -> onAdFailedToLoad(message,
                    6,
                    360f)
            UnityAds.UnityAdsLoadError.INITIALIZE_FAILED -> onAdFailedToLoad("Unity not initialized",
                    0,
                    120f)
            UnityAds.UnityAdsLoadError.TIMEOUT -> onAdFailedToLoad("No connection",
                    2,
                    10f)
            else -> onAdFailedToLoad(message, 0)
        }
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowStart(placementId: String?) {}

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        // Completion is reported only for COMPLETED, so a SKIPPED view gets no completion, but the
        // close event follows in every case.
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        // A null error or null message is dropped as well; a reported failure joins the error name
        // and the message with a space.
        if (placementId != this.placementId
            || error == null
            || message == null
            || error == UnityAds.UnityAdsShowError.TIMEOUT
            || error == UnityAds.UnityAdsShowError.INTERNAL_ERROR
            || message.indexOf("Show Invocation Timeout") >= 0) {
            // Other placements, timeouts and internal errors are not reported
        } else {
            showFailed(error.name + " " + message)
        }
    }
}
