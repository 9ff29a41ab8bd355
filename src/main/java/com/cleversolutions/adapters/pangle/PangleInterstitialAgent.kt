/*
 * Loads and shows a Pangle interstitial for one slot on behalf of the mediation layer. requestAd
 * starts an asynchronous load with this object as load listener; onAdLoaded stores the ad and
 * reports success, and onError routes failures through reportError. showAd attaches this object as
 * interaction listener and shows the stored ad on the activity from findActivity, and the SDK's
 * show and dismiss callbacks become onAdShown and onAdClosed. isAdCached, creativeIdentifier,
 * pangleAd and bidding all read the stored ad, so clearing it in disposeAd makes the agent report
 * no cached ad.
 */
package com.cleversolutions.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.cleversolutions.ads.mediation.MediationAgent

class PangleInterstitialAgent(private val slotId: String) : MediationAgent(),
    PAGInterstitialAdLoadListener, PAGInterstitialAdInteractionListener, PangleAdProvider {

    private var interstitialAd: PAGInterstitialAd? = null

    override val isAdCached: Boolean
        get() = super.isAdCached && interstitialAd != null

    override val creativeIdentifier: String?
        get() = interstitialAd?.mediaExtraInfo?.get("tag_id") as? String

    override val pangleAd: PangleAd? get() = interstitialAd

    override val bidding: PAGClientBidding? get() = interstitialAd

    override fun getVersionInfo(): String {
        return PAGSdk.getSDKVersion()
    }

    override fun requestAd() {
        val request = PAGInterstitialRequest()
        PAGInterstitialAd.loadAd(slotId, request, this)
    }

    override fun onAdLoaded(ad: PAGInterstitialAd?) {
        if (ad == null) {
            reportLostInstance()
            return
        }
        interstitialAd = ad
        onAdLoaded()
    }

    override fun showAd() {
        val ad = interstitialAd
        // Showing before a load or after disposeAd reports a show failure instead of calling the
        // SDK.
        if (ad == null) {
            showFailed("Ad not ready")
            return
        }
        ad.setAdInteractionListener(this)
        ad.show(findActivity())
    }

    override fun onAdShowed() = onAdShown()

    override fun onAdDismissed() = onAdClosed()

    override fun disposeAd() {
        super.disposeAd()
        interstitialAd = null
    }

    override fun onError(code: Int, message: String?) = reportError(code, message)
}
