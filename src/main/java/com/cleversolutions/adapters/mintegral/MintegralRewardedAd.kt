/*
 * Loads and shows a rewarded video for a won Mintegral bid, passing SDK callbacks to the mediation
 * base class. On the main thread a handler is built from the shared placement and unit ids, gets
 * this object as its listener, is muted when settings ask for it, and loads from the bid token.
 * When the ad closes, a completed view is reported before the close. showAd shows only a ready
 * handler, and disposal detaches the listener and drops the handler.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

internal class MintegralRewardedAd(
    private val mbIds: MBridgeIds
) : MediationAgent(), RewardVideoListener {

    private var handler: MBBidRewardVideoHandler? = null

    /**
     * Cached only while a handler exists; disposeAd clears it.
     */
    override val isAdCached get() = super.isAdCached && handler != null
    /**
     * This ad is never reported as showable without a network.
     */
    override val isShowWithoutNetwork get() = false
    override val creativeIdentifier get() = handler?.requestId
    override val versionInfo get() = "MAL_16.4.21"

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val request = MBBidRewardVideoHandler(
            context,
            mbIds.placementId, mbIds.unitId
        )
        request.setRewardVideoListener(this)
        if (adSettings.isMuted) {
            request.playVideoMute(1) // 1 == true
        }
        request.loadFromBid(mbIds.bidToken)
        handler = request
    }

    /**
     * The video-load callback, not onLoadSuccess, signals that the ad is loaded.
     */
    override fun onVideoLoadSuccess(placementId: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onLoadSuccess(placementId: MBridgeIds?) {}

    override fun onVideoLoadFail(placementId: MBridgeIds?, errMsg: String?) {
        val error = createBidError(errMsg)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onAdShow(placementId: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(placementId: MBridgeIds?, errMsg: String?) {
        showFailed(errMsg ?: "Internal")
    }

    override fun onVideoAdClicked(placementId: MBridgeIds?) {
        onAdClicked()
    }

    override fun onVideoComplete(placementId: MBridgeIds?) {}

    override fun onEndcardShow(placementId: MBridgeIds?) {}

    override fun onAdClose(placementId: MBridgeIds?, rewardInfo: RewardInfo) {
        // Completion is reported only for a fully watched video, and always before the close, so
        // the reward is settled first.
        if (rewardInfo.isCompleteView) onAdCompleted()
        onAdClosed()
    }

    override fun showAd() {
        val ad = handler
        // Fails with "Ad not ready" when there is no handler or its bid is not ready.
        if (ad == null || !ad.isBidReady) return showFailed("Ad not ready")
        ad.showFromBid()
    }

    override fun disposeAd() {
        super.disposeAd()
        handler?.setRewardVideoListener(null)
        handler = null
    }

}
