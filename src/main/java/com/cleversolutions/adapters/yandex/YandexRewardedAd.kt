/*
 * Yandex rewarded agent with the same lifecycle as the interstitial agent. Each request creates a
 * RewardedAd on the main thread, loads it, and keeps it in rewardedAd until a load failure or
 * dispose destroys it. Showing needs a loaded instance. A reward callback marks the ad as
 * completed, whatever the reward's contents, and dismissal reports it closed.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

class YandexRewardedAd(private val placement: String) : MediationAgent(), RewardedAdEventListener {
    private var rewardedAd: RewardedAd? = null

    init {
        waitForPayments = true
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override val creativeIdentifier: String
        get() = placement

    override val versionInfo: String
        get() = MobileAds.getLibraryVersion()

    /**
     * The ad counts as cached only when the base class agrees and a rewarded instance is held,
     * which is no longer the case after a load failure.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && rewardedAd != null

    override val isShowWithoutNetwork: Boolean
        get() = false

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is RewardedAd) {
            ad.destroy()
        }
    }

    override fun onAdDismissed() {
        onAdClosed()
    }


    /**
     * The instance is released and the field cleared before the error code is mapped, so
     * isAdCached turns false.
     */
    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(rewardedAd)
        rewardedAd = null
        reportLoadError(error)
    }


    override fun onImpression(data: ImpressionData?) {
        reportImpression(data)
    }


    override fun onLeftApplication() {}

    override fun onReturnedToApplication() {}

    /**
     * The Reward's type and amount are ignored. Receiving the callback alone marks the ad
     * completed.
     */
    override fun onRewarded(reward: Reward) {
        onAdCompleted()
    }

    override fun onRequestMainThread() {
        // A new instance is created for every request and stored after its load has been started.
        val ad = RewardedAd(contextService.context)
        ad.setAdUnitId(placement)
        ad.setRewardedAdEventListener(this)
        ad.loadAd(buildAdRequest())
        rewardedAd = ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        val ad = rewardedAd
        // Show proceeds only when an instance is held and isLoaded is true. Otherwise the agent
        // reports "Ad not ready".
        if (ad != null && ad.isLoaded) {
            ad.show()
            return
        }
        showFailed("Ad not ready")
    }

}
