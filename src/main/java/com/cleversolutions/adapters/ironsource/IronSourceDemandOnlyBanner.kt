/*
 * Shows a banner for one demand-only IronSource instance id. requestAd creates and loads the
 * layout and keeps it in layout, and the SDK listener callbacks pass clicks, loads and failures to
 * the BannerAgent base. The loaded flag records that the SDK reported a load, and destroyBanner
 * uses it to destroy the instance at most once per load, from either disposeAd or
 * impressionComplete.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.BannerAgent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal class IronSourceDemandOnlyBanner(private val instanceId: String) : BannerAgent(),
    ISDemandOnlyBannerListener {

    private var loaded = false

    private fun destroyBanner() {
        if (loaded) {
            // Reset before destroying, so a later dispose or impression does not destroy the
            // instance again.
            loaded = false
            IronSource.destroyISDemandOnlyBanner(instanceId)
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyBanner()
        // Cleared after the destroy, so getView returns null from then on.
        layout = null
    }

    override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

    override fun impressionComplete() {
        destroyBanner()
        // Each banner serves one impression: the instance is destroyed and a load failure with
        // "Impression done" follows.
        onAdFailedToLoad("Impression done", 1001, 0f)
    }

    var layout: ISDemandOnlyBannerLayout? = null

    override fun getView(): ISDemandOnlyBannerLayout? = layout

    override fun onBannerAdClicked(id: String) {
        onAdClicked()
    }

    override fun onBannerAdLeftApplication(id: String?) {}

    override fun onBannerAdLoadFailed(id: String, error: IronSourceError) {
        reportLoadFailure(error)
    }

    override fun onBannerAdLoaded(id: String) {
        loaded = true
        onAdLoaded()
    }

    override fun onBannerAdShown(id: String) {}

    override fun requestAd() {
        val banner = IronSource.createBannerForDemandOnly(findActivity(), toBannerSize())
        val lp = createLayoutParams()
        banner.layoutParams = lp
        banner.setBannerDemandOnlyListener(this)
        // Loads with the activity held by the layout, keyed by instanceId; layout is assigned only
        // after this call.
        IronSource.loadISDemandOnlyBanner(banner.activity, banner, instanceId)
        layout = banner
    }
}
