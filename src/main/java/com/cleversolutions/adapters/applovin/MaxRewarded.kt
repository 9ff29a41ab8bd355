/*
 * Drives a MAX rewarded ad on top of the fullscreen base, which handles load, display and revenue
 * callbacks. This class adds only the SDK's reward callback, turned into onAdCompleted.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

internal class MaxRewarded(unit: AppLovinBidding) : MaxFullscreenAdBase(unit),
    MaxRewardedAdListener {

    private var rewardedAd: MaxRewardedAd? = null

    override fun isAdCached(): Boolean {
        return super.isAdCached() && rewardedAd != null
    }

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        onAdCompleted()
    }

    /**
     * Video start and end are not forwarded; only onUserRewarded counts as completion.
     */
    override fun onRewardedVideoStarted(ad: MaxAd?) {
    }

    override fun onRewardedVideoCompleted(ad: MaxAd?) {
    }

    override fun requestAd() {
        val ad = MaxRewardedAd.getInstance(getUnit().unitId, getUnit().sdk, findActivity())
        ad.setListener(this)
        ad.setRevenueListener(this)
        rewardedAd = ad
        getUnit().resetMra()
        ad.loadAd()
    }

    override fun showAd() {
        val ad = rewardedAd
        if (ad != null && ad.isReady) {
            // The activity is refreshed at show time, since it may differ from the one captured
            // when requestAd ran.
            MaxRewardedAd.updateActivity(findActivity())
            ad.showAd()
        } else {
            showFailed("Ad not ready")
        }
    }
}
