/*
 * Loads and shows a Pangle rewarded ad for one slot on behalf of the mediation layer. requestAd
 * starts an asynchronous load with this object as load listener; onAdLoaded stores the ad and
 * reports success, and onError routes failures through reportError. showAd attaches this object as
 * interaction listener and shows the stored ad on the activity from findActivity. The SDK's show,
 * dismiss and reward callbacks become onAdShown, onAdClosed and onAdCompleted, and a failed reward
 * is ignored. The stored ad also backs isAdCached, creativeIdentifier, pangleAd and bidding.
 */
package com.cleversolutions.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.cleversolutions.ads.mediation.MediationAgent

class PangleRewardedAgent(private val slotId: String) : MediationAgent(),
    PAGRewardedAdLoadListener, PAGRewardedAdInteractionListener, PangleAdProvider {

    private var rewardedAd: PAGRewardedAd? = null

    override val isAdCached: Boolean
        get() = super.isAdCached && rewardedAd != null

    override val creativeIdentifier: String?
        get() = rewardedAd?.mediaExtraInfo?.get("tag_id") as? String

    override val pangleAd: PangleAd? get() = rewardedAd

    override val bidding: PAGClientBidding? get() = rewardedAd

    override fun getVersionInfo(): String {
        return PAGSdk.getSDKVersion()
    }

    override fun disposeAd() {
        // Clearing the field makes isAdCached false until the next successful load.
        super.disposeAd()
        rewardedAd = null
    }

    override fun requestAd() {
        val request = PAGRewardedRequest()
        PAGRewardedAd.loadAd(slotId, request, this)
    }

    override fun onAdLoaded(ad: PAGRewardedAd?) {
        if (ad == null) {
            reportLostInstance()
            return
        }
        rewardedAd = ad
        onAdLoaded()
    }

    override fun showAd() {
        val ad = rewardedAd
        // Showing before a load or after disposeAd reports a show failure instead of calling the
        // SDK.
        if (ad == null) {
            showFailed("Ad not ready")
            return
        }
        ad.setAdInteractionListener(this)
        ad.show(findActivity())
    }

    override fun onAdShowed() = onAdShown()

    override fun onAdDismissed() = onAdClosed()

    /**
     * Completion is reported for every earned reward, whatever the item holds, including null.
     */
    override fun onUserEarnedReward(item: PAGRewardItem?) = onAdCompleted()

    override fun onUserEarnedRewardFail(code: Int, message: String?) {
        // Not interested
    }

    override fun onError(code: Int, message: String?) = reportError(code, message)
}
