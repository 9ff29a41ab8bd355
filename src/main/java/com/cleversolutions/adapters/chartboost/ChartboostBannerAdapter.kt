/*
 * Shows a banner at one location. requestAd builds a banner with this adapter as its callback,
 * reports a load at once when the banner is already cached or asks it to cache, and leaves the
 * show to the next resume. Load and impression callbacks keep the creative identifier current,
 * using the ad id when present and the location otherwise. The impressionPending flag, set just
 * before the show, makes impressionComplete clear the banner cache at most once per shown ad.
 */
package com.cleversolutions.adapters.chartboost

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.cleversolutions.ads.mediation.BannerAgent

internal class ChartboostBannerAdapter(
    private val location: String,
    private val mediation: Mediation
) : BannerAgent(), BannerCallback {

    private var banner: Banner? = null
    private var showOnResume = false
    private var creativeIdentifier: String? = location
    private var impressionPending = false

    /**
     * sizeId 1 maps to leaderboard and 2 to medium; any other value, 0 included, gives the
     * standard size.
     */
    private fun getBannerSize(): Banner.BannerSize {
        return when (sizeId) {
            1 -> Banner.BannerSize.LEADERBOARD
            2 -> Banner.BannerSize.MEDIUM
            else -> Banner.BannerSize.STANDARD
        }
    }

    fun setCreativeIdentifier(identifier: String?) {
        creativeIdentifier = identifier
    }

    override fun disposeAd() {
        super.disposeAd()
        // impressionComplete runs before setView(null), so getView still returns the banner whose
        // cache it clears.
        destroyMainThread(getView())
        impressionComplete()
        setView(null)
    }

    override fun getCreativeIdentifier(): String? {
        return creativeIdentifier
    }

    override fun getVersionInfo(): String {
        return Chartboost.getSDKVersion()
    }

    override fun impressionComplete() {
        if (impressionPending) {
            impressionPending = false
            getView()?.clearCache()
        }
    }

    fun setView(view: Banner?) {
        banner = view
    }

    override fun getView(): Banner? {
        return banner
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        if (error == null) onAdClicked()
        else warning("Ad Click failed: ${error.code.name}")
    }

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        // The identifier is set before the load result is reported, so it is already current when
        // the load is announced.
        setCreativeIdentifier(event.adID ?: location)
        handleCacheError(error)
    }

    override fun onAdRequestedToShow(event: ShowEvent) {}

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        // Show errors are only logged; they do not fail the agent.
        if (error != null) warning("Show failed: ${error.code.name}")
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)

        // Destroys the banner
        if (target is Banner)
            target.detach()
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        setCreativeIdentifier(event.adID ?: location)
    }

    override fun requestAd() {
        // Show the banner on the next resume
        showOnResume = true

        @Suppress("DEPRECATION")
        val banner = Banner(context.applicationContext,
            location,
            getBannerSize(),
            this,
            mediation)
        // An already cached banner is reported loaded at once; otherwise the result arrives later
        // through the cache callback and handleCacheError.
        if (banner.isCached) {
            // We've got a loaded ad
            setView(banner)
            onAdLoaded()
        } else {
            // Cache an ad
            banner.cache()
            setView(banner)
        }
    }

    override fun resume() {
        super.resume()
        if (showOnResume) {
            showOnResume = false
            impressionPending = true
            // Show the cached ad
            getView()?.show()
        }
    }
}
