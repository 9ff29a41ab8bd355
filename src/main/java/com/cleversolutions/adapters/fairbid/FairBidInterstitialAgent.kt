/*
 * Binds the shared fullscreen flow to the SDK's static Interstitial calls for this placement. This
 * agent is set as listener before both request and show, so the events that follow reach it.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.LossNotificationReason

class FairBidInterstitialAgent(placementId: String) : FairBidFullscreenAgent(placementId) {

    override fun queryImpressionData(): ImpressionData? {
        return Interstitial.getImpressionData(placement)
    }

    override fun performRequest() {
        Interstitial.setInterstitialListener(this)
        Interstitial.request(placement)
    }

    override val isReady: Boolean
        get() = Interstitial.isAvailable(placement)

    override fun performShow(activity: Activity) {
        Interstitial.setInterstitialListener(this)
        Interstitial.show(placement, activity)
    }

    /**
     * Passes the loss reason straight to the SDK for this placement.
     */
    override fun notifyLoss(reason: LossNotificationReason) {
        Interstitial.notifyLoss(placement, reason)
    }
}
