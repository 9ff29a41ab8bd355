/*
 * Loads one banner through the IronSource LevelPlay SDK and reports its lifecycle to the
 * BannerAgent base. requestAd creates the layout, makes this object its listener, records it in
 * bannerLayoutRef and starts the load. onAdLoaded then stores the AdInfo and subscribes to
 * impression data, so onImpressionSuccess reports revenue together with that AdInfo.
 * destroyBanner, called from disposeAd and impressionComplete, removes the subscription and
 * destroys the layout. The bidding agent reads the AdInfo through getAdInfo and assigns the
 * matched NetworkInfo through setMediationData, and that value then drives getIdentifier and
 * getNetwork.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

internal class IronSourceBannerAdapter : BannerAgent(), LevelPlayBannerListener, AdInfoProvider,
    ImpressionDataListener {

    init {
        setWaitForPayments(true)
    }

    private var bannerLayout: IronSourceBannerLayout? = null
    private var adInfo: AdInfo? = null
    private var mediationData: NetworkInfo? = null

    private fun destroyBanner() {
        getView()?.also { banner ->
            if (bannerLayoutRef?.get() == banner) {
                bannerLayoutRef = null
                IronSource.removeImpressionDataListener(this)
                // A layout the SDK has already destroyed is not passed to destroyBanner again.
                if (!banner.isDestroyed) {
                    IronSource.destroyBanner(banner)
                }
            }
        }
    }

    override fun getAdInfo(): AdInfo? {
        return adInfo
    }

    override fun setMediationData(data: NetworkInfo?) {
        mediationData = data
    }

    override fun disposeAd() {
        super.disposeAd()
        // Must run before setBannerLayout(null), because destroyBanner finds the layout through
        // getView.
        destroyBanner()
        setBannerLayout(null)
        setAdInfo(null)
    }

    override fun getCreativeIdentifier(): String? {
        // Returns the auction id of the last loaded ad, or null before a load and after disposeAd.
        return getAdInfo()?.getAuctionId()
    }

    override fun getIdentifier(): String? {
        // Falls back to the base identifier when the bidding agent found no matching candidate.
        return getMediationData()?.identifier
            ?: super.getIdentifier()
    }

    override fun getNetwork(): String {
        // The network comes from the matched mediation data's network, defaulting to
        // "IronSource".
        return getMediationData()?.network
            ?: "IronSource"
    }

    override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

    override fun impressionComplete() {
        // Each banner serves one impression: its layout is destroyed, and the load-failure
        // callback follows with the "Impression done" message.
        destroyBanner()
        onAdFailedToLoad("Impression done", 1001, 0f)
    }

    fun setBannerLayout(layout: IronSourceBannerLayout?) {
        bannerLayout = layout
    }

    fun setAdInfo(info: AdInfo?) {
        adInfo = info
    }

    fun getMediationData(): NetworkInfo? {
        return mediationData
    }

    override fun getView(): IronSourceBannerLayout? = bannerLayout

    //region LevelPlayBannerListener
    override fun onAdClicked(info: AdInfo?) {
        onAdClicked()
    }

    override fun onAdLeftApplication(info: AdInfo?) {}

    override fun onAdLoadFailed(error: IronSourceError) {
        reportLoadFailure(error)
    }

    override fun onAdLoaded(info: AdInfo?) {
        setAdInfo(info)
        // Added only after a successful load and removed again in destroyBanner, so impressions
        // are reported only for a loaded banner.
        IronSource.addImpressionDataListener(this)
        onAdLoaded()
    }

    override fun onAdScreenDismissed(info: AdInfo?) {}
    override fun onAdScreenPresented(info: AdInfo?) {}
    //endregion

    override fun onImpressionSuccess(info: ImpressionData) {
        // The AdInfo passed here is the one stored by onAdLoaded, and it can be null.
        reportImpression(info, getAdInfo())
    }

    override fun requestAd() {
        // Clears the previous load's AdInfo so a stale auction id or revenue is not read during
        // the new request.
        setAdInfo(null)
        // A layout still reachable through bannerLayoutRef means one is already in use, so the
        // request fails instead of creating a second one.
        if (bannerLayoutRef?.get() != null) {
            onAdFailedToLoad("Instance already used", 0, 5f)
            return
        }
        val banner = IronSource.createBanner(findActivity(), toBannerSize())
        val lp = createLayoutParams()
        banner.layoutParams = lp
        banner.setLevelPlayBannerListener(this)
        bannerLayoutRef = WeakReference(banner)
        IronSource.loadBanner(banner)
        setBannerLayout(banner)
    }
}
