/*
 * Shares load, show and callback handling for interstitial and rewarded ads. Subclasses supply the
 * SDK calls through queryImpressionData, performRequest, isReady and performShow. A load counts
 * only once the SDK returns impression data: onAvailable checks at once and, if it is missing,
 * checks again a second later before failing. Show callbacks are forwarded to the MediationAgent
 * events, and impressionData is replaced with the data given on show.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.basement.AppThreads
import com.fyber.a_2
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener

abstract class FairBidFullscreenAgent(
    val placement: String
) : MediationAgent(), FairBidAdAgent, InterstitialListener, RewardedListener {

    override var impressionData: ImpressionData? = null
    override var bidInfo: NetworkInfo? = null

    override fun getIdentifier(): String? = bidInfo?.identifier
        ?: super.getIdentifier()

    override fun getCreativeIdentifier(): String? {
        return impressionData?.creativeId
    }

    override fun getVersionInfo(): String {
        return "3.36.0"
    }

    override fun getNetwork(): String {
        return bidInfo?.network ?: "Fyber"
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onAvailable(placement: String) {
        // Data present at once loads the ad now; missing data waits 1000 ms, then either loads or
        // fails with "Loaded but Impression Data is null".
        if (refreshImpressionData()) {
            // Check again after a delay, fail if impression data is still missing
            AppThreads.postToMainDelayed(1000) {
                failIfImpressionMissing(this)
            }
        }
    }

    /**
     * Returns true only while data is still missing, so the caller knows to wait; a thrown query
     * is reported as a failed load and also returns true.
     */
    private fun refreshImpressionData(): Boolean {
        try {
            impressionData = queryImpressionData()
            if (impressionData != null) {
                onAdLoaded()
                return false
            }
        } catch (ex: Throwable) {
            onAdFailedToLoad(ex.toString(), 0)
        }
        return true
    }

    abstract fun queryImpressionData(): ImpressionData?

    override fun requestAd() {
        if (a_2.g()) {
            performRequest()
        } else {
            onAdFailedToLoad("Not initialized", 0)
        }
    }

    abstract fun performRequest()

    override fun showAd() {
        // Availability is asked of the SDK at show time, so an ad that is no longer available
        // fails with "Ad not ready".
        if (isReady) {
            performShow(findActivity())
        } else showFailed("Ad not ready")
    }

    override fun onShowFailure(placement: String, data: ImpressionData) {
        showFailed("Internal")
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onUnavailable(placement: String) {
        onAdFailedToLoad("No Fill", 3)
    }

    abstract val isReady: Boolean

    abstract fun performShow(activity: Activity)

    override fun onShow(placement: String, data: ImpressionData) {
        impressionData = data
        onAdShown()
    }

    override fun onHide(placement: String) {
        onAdClosed()
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }

    /**
     * Completion is reported only when completed is true; an incomplete view raises no event here.
     */
    override fun onCompletion(placement: String, completed: Boolean) {
        if (completed) {
            onAdCompleted()
        }
    }

    override fun onRequestStart(placement: String) {
        // Stub
    }

    override fun disposeAd() {
        super.disposeAd()
        bidInfo = null
        impressionData = null
    }

    /**
     * Runs on the main thread from the delayed post; a second miss fails the load.
     */
    private fun failIfImpressionMissing(ad: FairBidFullscreenAgent): Unit = with(ad) {
        if (refreshImpressionData()) {
            onAdFailedToLoad("Loaded but Impression Data is null", 0)
        }
    }
}
