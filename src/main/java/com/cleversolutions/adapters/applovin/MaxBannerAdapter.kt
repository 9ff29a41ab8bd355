package com.cleversolutions.adapters.applovin

import android.graphics.Color
import android.view.View
import androidx.annotation.MainThread
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.NetworkInfo

internal class MaxBannerAdapter(private val unit: AppLovinBidding) : BannerAgent(),
    MaxAdViewAdListener, MaxAdProvider, MaxAdRevenueListener {

    private var view: MaxAdView? = null
    private var maxAd: MaxAd? = null

    init {
        // Revenue arrives through onAdRevenuePaid, so this is set before any request.
        setWaitForPayments(true)
    }

    /**
     * The AppLovin MAX ad format for the requested size.
     */
    private fun getAdFormat(): MaxAdFormat {
        // sizeId 1 maps to LEADER and 2 to MREC. Any other value, including 0, maps to BANNER.
        return when (sizeId) {
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> MaxAdFormat.BANNER
        }
    }

    override fun getLoadedAd(): MaxAd? {
        return maxAd
    }

    private var mediationInfo: NetworkInfo? = null

    override fun setMediationInfo(info: NetworkInfo?) {
        mediationInfo = info
    }

    /**
     * Retrieve network version under managed SDK
     */
    override fun getVersionInfo(): String {
        return AppLovinSdk.VERSION
    }

    /**
     * Creative id from bidding ad impression
     */
    override fun getCreativeIdentifier(): String? {
        return getLoadedAd()?.creativeId
    }

    /**
     * Ad Unit request identifier returned from mediation service
     */
    override fun getIdentifier(): String? {
        return mediationInfo?.identifier ?: super.getIdentifier()
    }

    /**
     * Raw network identifier from mediation service
     */
    override fun getNetwork(): String? {
        // Without mediation info, the network from the unit is used.
        return mediationInfo?.network ?: unit.network
    }

    /*
     * Disposes of the current ad.
     */
    override fun disposeAd() {
        super.disposeAd()
        // The view is destroyed through the main-thread path, where onDestroyMainThread calls
        // destroy.
        destroyMainThread(view)
        view = null
    }

    /**
     * Create a new [MaxAdView] and continue the request on the main thread.
     */
    override fun requestAd() {
        val activity = findActivity()
        val newAd = MaxAdView(unit.unitId, getAdFormat(), unit.sdk, activity)
        newAd.setListener(this)
        newAd.setRevenueListener(this)
        newAd.layoutParams = createLayoutParams()
        newAd.setBackgroundColor(Color.TRANSPARENT)
        // Retries are disabled and auto refresh is stopped so the view loads only when this agent
        // asks. The agent's own refresh timer controls reloads.
        newAd.setExtraParameter("auto_retries_disabled", "true")
        newAd.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        newAd.stopAutoRefresh()
        view = newAd
        // The view must be assigned first, because onRequestMainThread reads it with a non-null
        // assertion.
        requestMainThread()
    }

    /**
     * Request a new [MaxAdView] on the main thread.
     */
    override fun onRequestMainThread() {
        val ad = view!!
        // Fail when the view cannot be made visible
        ad.visibility = View.VISIBLE
        // Reading visibility back after setting it detects a view that cannot be shown. The load
        // is then aborted with an Error.
        if (ad.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        unit.resetMra()

        // loadAd runs only after resetMra.
        ad.loadAd()
    }

    /**
     * Destroy a [MaxAdView] on the main thread.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MaxAdView) {
            // Only MaxAdView targets are destroyed here; any other target goes only to the base.
            target.destroy()
        }
    }

    /**
     * Ad returned from callback [onAdLoaded]
     */
    fun setMaxAd(maxAd: MaxAd?) {
        this.maxAd = maxAd
    }

    /**
     * Ad view to display
     */
    fun setView(view: MaxAdView?) {
        this.view = view
    }

    /**
     * Network information from mediation service
     */
    fun getMediationInfo(): NetworkInfo? {
        return mediationInfo
    }

    override fun getView(): MaxAdView? {
        return view
    }

    /**
     * Called by MAX SDK for you to show this ad.
     */
    @MainThread
    override fun onAdLoaded(ad: MaxAd?) {
        // Refresh is stopped again on every result, so the view stays idle until the next request.
        view?.stopAutoRefresh()
        setMaxAd(ad)
        onAdLoaded()
    }

    /**
     * Called by MAX SDK when the ad fails to load (i.e. no ad is available in the chain).
     */
    @MainThread
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        view?.stopAutoRefresh()
        // Cleared so getCreativeIdentifier returns null after a failed load.
        setMaxAd(null)
        unit.handleLoadError(this, error)
    }

    /**
     * Called by MAX SDK when the ad expands to occupy the full-screen.
     */
    override fun onAdExpanded(ad: MaxAd?) {
        // The refresh timer is paused while expanded and resumed in onAdCollapsed.
        setRefreshTimerPause(true)
    }

    /*
     * Called by MAX SDK when the ad view collapses to it original size after a previous expansion.
     */
    override fun onAdCollapsed(ad: MaxAd?) {
        setRefreshTimerPause(false)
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
        // Reported as a load failure with code 0. A null error gives the message "null : null".
        onAdFailedToLoad("${error?.code} : ${error?.message}", 0)
    }

    override fun onAdDisplayed(ad: MaxAd?) {
    }

    override fun onAdHidden(ad: MaxAd?) {
    }

    /**
     * Callback indicating that a Revenue was generated for an impression.
     */
    override fun onAdRevenuePaid(ad: MaxAd?) {
        reportRevenue(this, ad)
    }
}
