/*
 * Wraps one banner request for a placement on top of BannerAgent. requestAd clears the previous
 * result and, when a_2.g() is true, hands loading to FairBidBannerManager on the main thread. The
 * manager's listener callbacks then fill view, container and impressionData. impressionDone marks
 * the banner as shown or disposed, so the manager may give the placement to a newer agent.
 */
package com.cleversolutions.adapters.fairbid

import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.fyber.a_2
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason

class FairBidBannerAgent(private val placement: String) : BannerAgent(), FairBidAdAgent {

    override var impressionData: ImpressionData? = null
    override var bidInfo: NetworkInfo? = null
    override var view: FrameLayout? = null
    /**
     * Starts false; only impressionComplete and disposeAd set it, and nothing here resets it to
     * false.
     */
    private var impressionDone = false
    /**
     * Kept apart from view because the manager moves this same container to the next agent for the
     * placement and points view back at it on show.
     */
    var container: FrameLayout? = null

    override fun getVersionInfo(): String = "3.36.0"

    override fun getNetwork() = bidInfo?.network ?: "Fyber"

    override fun getIdentifier() = bidInfo?.identifier
        ?: super.getIdentifier()

    override fun getCreativeIdentifier() = impressionData?.creativeId

    override fun impressionComplete() {
        impressionDone = true
    }

    override fun notifyLoss(reason: LossNotificationReason) {
        disposeAd()
    }

    val isImpressionDone: Boolean
        get() = impressionDone

    /**
     * Setting impressionDone here lets FairBidBannerManager.loadBanner hand the placement to
     * another agent after disposal.
     */
    override fun disposeAd() {
        super.disposeAd()
        impressionData = null
        view = null
        bidInfo = null
        impressionDone = true
    }

    override fun requestAd() {
        impressionData = null
        bidInfo = null
        // When a_2.g() is false the request fails at once with code 0 and the manager is never
        // reached.
        if (a_2.g()) {
            findActivity()
            requestMainThread()
        } else {
            onAdFailedToLoad("Not initialized", 0)
        }
    }

    override fun onRequestMainThread() {
        FairBidBannerManager.loadBanner(this, placement)
    }
}
