/*
 * Common base for ironSource agents that receive both rewarded-video and interstitial LevelPlay
 * callbacks and forward them to the mediation agent's lifecycle calls. The AdInfo from the latest
 * ready or opened callback is kept for two uses: as the creative id and to match impression
 * revenue. disposeAd clears it. NetworkInfo passed to setMediationData, when present, replaces the
 * identifier and network name this agent reports. The impression listener is removed on close or
 * show failure, so later impressions are not reported through this agent.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal abstract class IronSourceBaseAd : MediationAgent(),
    LevelPlayRewardedVideoManualListener, LevelPlayInterstitialListener,
    AdInfoProvider, ImpressionDataListener {

    private var currentAdInfo: AdInfo? = null
    private var mediationData: NetworkInfo? = null

    init {
        // Enabled at construction, before any callback arrives; revenue for this agent comes from
        // onImpressionSuccess through reportImpression.
        setWaitForPayments(true)
    }

    /**
     * Both onAdReady and onAdOpened overwrite this value, so once the ad opens it describes the
     * shown ad rather than the loaded one.
     */
    override var adInfo: AdInfo?
        get() = currentAdInfo
        set(value) {
            currentAdInfo = value
        }

    override fun setMediationData(data: NetworkInfo?) {
        mediationData = data
    }

    fun getMediationData(): NetworkInfo? {
        return mediationData
    }

    /**
     * Null before any ready callback and after disposeAd.
     */
    override fun getCreativeIdentifier(): String? {
        return adInfo?.auctionId
    }

    override fun getIdentifier(): String? {
        // Without mediation data, the base agent's identifier is used.
        return mediationData?.identifier ?: super.getIdentifier()
    }

    override fun getNetwork(): String {
        // Falls back to "IronSource" when no mediation data has been set.
        return mediationData?.network ?: "IronSource"
    }

    override fun getVersionInfo(): String {
        return IronSourceUtils.getSDKVersion()
    }

    override fun disposeAd() {
        super.disposeAd()
        // Cleared after the base dispose, so a stale auction id or instance id is not used for a
        // later impression.
        adInfo = null
    }

    override fun onAdClicked(info: AdInfo?) {
        onAdClicked()
    }

    /**
     * This overload and the one above come from different listener interfaces, and both end in the
     * same agent click event.
     */
    override fun onAdClicked(placement: Placement?, info: AdInfo?) {
        onAdClicked()
    }

    override fun onAdClosed(info: AdInfo?) {
        // The listener is removed before the close is reported, so no impression callbacks reach
        // this agent once the ad is gone.
        IronSource.removeImpressionDataListener(this)
        onAdClosed()
    }

    override fun onAdLoadFailed(e: IronSourceError?) {
        reportLoadFailure(e)
    }

    override fun onAdOpened(info: AdInfo?) {
        adInfo = info
        onAdShown()
    }

    override fun onAdReady(info: AdInfo?) {
        adInfo = info
        onAdLoaded()
    }

    override fun onAdRewarded(placement: Placement?, info: AdInfo?) {
        onAdCompleted()
    }

    /**
     * Left empty; the shown event is reported from onAdOpened instead.
     */
    override fun onAdShowSucceeded(info: AdInfo?) {
    }

    override fun onAdShowFailed(e: IronSourceError?, info: AdInfo?) {
        IronSource.removeImpressionDataListener(this)
        showFailed(e?.errorMessage ?: "Empty error")
    }

    override fun onImpressionSuccess(data: ImpressionData) {
        // Uses the adInfo stored by onAdOpened, so only an impression whose instanceId matches the
        // opened ad is paid.
        reportImpression(data, adInfo)
    }
}
