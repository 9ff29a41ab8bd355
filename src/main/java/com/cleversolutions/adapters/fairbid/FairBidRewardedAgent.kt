/*
 * Binds the shared fullscreen flow to the SDK's static Rewarded calls for this placement. This
 * agent is set as listener before both request and show, so completion and the other events reach
 * it.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.Rewarded

class FairBidRewardedAgent(placementId: String) : FairBidFullscreenAgent(placementId) {

    override fun queryImpressionData(): ImpressionData? {
        return Rewarded.getImpressionData(placement)
    }

    override fun performRequest() {
        Rewarded.setRewardedListener(this)
        Rewarded.request(placement)
    }

    override val isReady: Boolean
        get() = Rewarded.isAvailable(placement)

    override fun performShow(activity: Activity) {
        Rewarded.setRewardedListener(this)
        Rewarded.show(placement, activity)
    }

    /**
     * The loss reason goes straight to the SDK for this placement.
     */
    override fun notifyLoss(reason: LossNotificationReason) {
        Rewarded.notifyLoss(placement, reason)
    }
}
