package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo

/**
 * Shared base for the MAX interstitial and rewarded agents. It holds the loaded MaxAd and
 * mediation info, and it reports revenue.
 */
internal abstract class MaxFullscreenAdBase(private val unit: AppLovinBidding) : MediationAgent(),
    MaxAdListener, MaxAdProvider, MaxAdRevenueListener {

    private var loadedAd: MaxAd? = null

    init {
        // Revenue arrives through onAdRevenuePaid, so this is set before any request.
        setWaitForPayments(true)
    }

    /**
     * Loaded MaxAd object that is currently loaded and ready for immediate use.
     */
    override fun getLoadedAd(): MaxAd? {
        return loadedAd
    }

    private var mediationInfo: NetworkInfo? = null

    override fun setMediationInfo(info: NetworkInfo?) {
        mediationInfo = info
    }

    /**
     * MAX SDK version.
     */
    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    /**
     * (MAX only) The identifier of the creative that was displayed.
     */
    override fun getCreativeIdentifier(): String? {
        return loadedAd?.creativeId
    }

    /**
     * Ad Unit request identifier returned from mediation service
     */
    override fun getIdentifier(): String? {
        // Prefers the identifier from mediation info and falls back to the base value when info is
        // null.
        return mediationInfo?.identifier ?: super.getIdentifier()
    }

    /**
     * Raw network identifier from mediation service
     */
    override fun getNetwork(): String? {
        // Without mediation info, the network from the unit is used.
        return mediationInfo?.network ?: unit.network
    }

    /**
     * Ad returned from callback [onAdLoaded]
     */
    fun setLoadedAd(loadedAd: MaxAd?) {
        this.loadedAd = loadedAd
    }

    /**
     * Network information from mediation service
     */
    fun getMediationInfo(): NetworkInfo? {
        return mediationInfo
    }

    /**
     * Direct mediator Managed app instance
     */
    protected fun getUnit(): AppLovinBidding {
        return unit
    }

    /**
     * Callback when user clicked ad
     */
    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    /**
     * Called by MAX SDK when the ad failed to fully load (i.e. cannot be displayed).
     * This happens if the ad loaded, but failed to render.
     */
    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // Reported as a show failure in the form "code : message". A null error gives "null :
        // null".
        showFailed("${error?.code} : ${error?.message}")
    }

    /**
     * Ad has been fully loaded and displayed
     */
    override fun onAdDisplayed(ad: MaxAd?) {
        onAdShown()
    }

    /**
     * Ad closed
     */
    override fun onAdHidden(ad: MaxAd?) {
        onAdClosed()
    }

    /**
     * Called by MAX SDK when the ad failed to load (i.e.
     * no ad was available from any ad networks in the mediation chain).
     */
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        // Cleared before the error is handled so a failed load reports no creative id.
        setLoadedAd(null)
        unit.handleLoadError(this, error)
    }

    /**
     * Callback indicating that a requested ad is loaded.
     */
    override fun onAdLoaded(ad: MaxAd?) {
        // Stored before onAdLoaded so the creative id is available to whatever handles the load.
        setLoadedAd(ad)
        onAdLoaded()
    }

    /**
     * Callback indicating that a Revenue was generated for an impression.
     */
    override fun onAdRevenuePaid(ad: MaxAd?) {
        reportRevenue(this, ad)
    }
}
