/*
 * Loads and shows a full-screen interstitial for a won Mintegral bid, passing SDK callbacks to the
 * mediation base class. The handler is created on the main thread with the placement and unit ids,
 * gets this object as its listener, is muted when settings ask for it, and loads from the shared
 * bid token. Loading counts as finished only when resources load, not when the campaign loads.
 * showAd shows only a handler whose bid is ready, and disposal detaches the listener before
 * dropping the handler.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class MintegralInterstitialAd(
    private val mbIds: MBridgeIds
) : MediationAgent(), NewInterstitialListener {

    private var handler: MBBidNewInterstitialHandler? = null

    /**
     * Cached only while a handler exists; disposeAd clears it.
     */
    override val isAdCached get() = super.isAdCached && handler != null
    override val creativeIdentifier get() = handler?.requestId
    override val versionInfo get() = "MAL_16.4.21"

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val request = MBBidNewInterstitialHandler(
            context,
            mbIds.placementId, mbIds.unitId
        )
        request.setInterstitialVideoListener(this)
        if (adSettings.isMuted) {
            request.playVideoMute(1) // 1 == true
        }
        request.loadFromBid(mbIds.bidToken)
        // The handler is kept only after loading has started, so showAd stays blocked until then.
        handler = request
    }

    override fun onLoadCampaignSuccess(placementId: MBridgeIds?) {}

    /**
     * This resource-load callback, not the campaign-load callback, signals that the ad is loaded.
     */
    override fun onResourceLoadSuccess(placementId: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onResourceLoadFail(placementId: MBridgeIds?, errMsg: String?) {
        val error = createBidError(errMsg)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onAdShow(placementId: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(placementId: MBridgeIds?, errMsg: String?) {
        // A null SDK message becomes "Internal".
        showFailed(errMsg ?: "Internal")
    }

    override fun onAdClicked(placementId: MBridgeIds?) {
        onAdClicked()
    }

    override fun onVideoComplete(placementId: MBridgeIds?) {}
    override fun onEndcardShow(placementId: MBridgeIds?) {}

    override fun onAdClose(placementId: MBridgeIds?, paramRewardInfo: RewardInfo?) {
        onAdClosed()
    }

    override fun onAdCloseWithNIReward(placementId: MBridgeIds?, paramRewardInfo: RewardInfo?) {
    }

    override fun showAd() {
        val ad = handler
        // Fails with "Ad not ready" when there is no handler or its bid is not ready.
        if (ad == null || !ad.isBidReady) return showFailed("Ad not ready")
        ad.showFromBid()
    }

    override fun disposeAd() {
        super.disposeAd()
        // Detaching the listener stops the released handler from calling back into this agent.
        handler?.setInterstitialVideoListener(null)
        handler = null
    }

}
