package com.cleversolutions.adapters

import com.cleversolutions.adapters.awesome.AwesomeBannerAdapter
import com.cleversolutions.adapters.awesome.AwesomeInterstitialAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import kotlin.reflect.KClass
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.a_2
import tv.superawesome.sdk.publisher.d0
import tv.superawesome.sdk.publisher.v_2

/**
 * Adapter name passed to the base is "SuperAwesome"; banner, interstitial and rewarded agents are
 * all built from placement ids in the network settings.
 */
class SuperAwesomeAdapter : MediationAdapter("SuperAwesome") {

    /**
     * Returns class object of the SDK ad.
     */
    override val networkClass: KClass<out Any>
        get() = SAInterstitialAd::class

    /**
     * Returns version the mediation SDK adapter is built for.
     */
    override val adapterVersion: String
        get() = "8.5.6.0"

    /**
     * Returns SDK version required by this mediation version.
     */
    override val requiredVersion: String
        get() = "8.5.6"

    /**
     * Returns current SDK version from library.
     */
    override fun getVersionAndVerify(): String = v_2.b()

    /**
     * Setup global state and settings for SDK.
     * In this method adapter must call method [onInitializeDelayed] when finish.
     */
    override fun initMain() {
        a_2.a(contextService.getContext(), settings.debugMode)
        d0.t(true)
        d0.p(true)
        if (isDemoAdMode) {
            d0.u(true)
            SAInterstitialAd.w(true)
        }
        // Called last, after every SDK setting above is applied, as the method contract requires;
        // nothing here waits for an asynchronous result.
        onInitializeDelayed()
    }

    /**
     * Create new Banner Agent (or anything with same API level) for
     * created Ad Source Info and Size of Ad.
     * @return new instance of Banner Agent
     */
    override fun initBanner(info: NetworkInfo, size: AdSize): BannerAgent {
        // Heights under 50 are not served by a SuperAwesome banner and fall back to the base
        // implementation.
        if (size.height < 50) return super.initBanner(info, size)
        val adSettings = info.settings
        var placementId = 0
        // Heights of 250 and up use the MREC key, then "banner_mpu"; heights 90 to 249 use the
        // leaderboard key, then "banner_tablet". A zero from any key counts as unset.
        if (size.height > 249) {
            placementId = adSettings.optInt("banner_IdMREC", 0)
            if (placementId == 0) placementId = adSettings.optInt("banner_mpu", 0)
        } else if (size.height > 89) {
            placementId = adSettings.optInt("banner_IdLEAD", 0)
            if (placementId == 0) placementId = adSettings.optInt("banner_tablet", 0)
        }
        // "banner_Id" is the last fallback and is read with getInt, not optInt, so it is not
        // optional. Example: height 100 with neither leaderboard key set uses "banner_Id".
        if (placementId == 0) placementId = adSettings.getInt("banner_Id")
        return AwesomeBannerAdapter(placementId)
    }

    /**
     * Create new Interstitial Agent (or anything with same API level) for
     * created Ad Source Info.
     * @return new instance of Interstitial Agent
     */
    override fun initInterstitial(info: NetworkInfo): MediationAgent {
        val adSettings = info.settings
        val placementID = adSettings.getInt("inter_Id")
        // Either a "Video" label or a positive "isInterVideo" value marks the interstitial as
        // video; rewarded is always video with a reward.
        val isVideo = ("Video" == info.label || adSettings.optInt("isInterVideo", 0) > 0)
        return AwesomeInterstitialAdapter(placementID, isVideo, false)
    }

    /**
     * Create new Rewarded Agent (or anything with same API level) for
     * created Ad Source Info.
     * @return new instance of Rewarded Agent
     */
    override fun initRewarded(info: NetworkInfo): MediationAgent {
        val placementID = info.settings.getInt("reward_Id")
        return AwesomeInterstitialAdapter(placementID, isVideo = true, hasReward = true)
    }

    /**
     * Notify adapter/partner SDK when Mute Ad Sounds setting has changed in Ad Settings.
     */
    override fun onMuteAdSoundsChanged(mute: Boolean) {
        d0.s(mute)
    }
}
