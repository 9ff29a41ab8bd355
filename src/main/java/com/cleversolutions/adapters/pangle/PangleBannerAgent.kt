/*
 * Loads a Pangle banner for one slot and gives its view, extra info and bidding client to the
 * mediation layer. requestAd picks a banner size from sizeId and starts an asynchronous load with
 * this object as listener, and the SDK answers through onAdLoaded or onError. A successful load
 * stores the ad, and view, creativeIdentifier, pangleAd and bidding all read that field, so each
 * returns null before a load and after disposeAd. disposeAd passes the ad to destroyMainThread and
 * clears the field, and onDestroyMainThread calls destroy on any PAGBannerAd target it receives.
 */
package com.cleversolutions.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.cleversolutions.ads.mediation.BannerAgent

class PangleBannerAgent(private val slotId: String) : BannerAgent(), PAGBannerAdLoadListener,
    PAGBannerAdInteractionListener, PangleAdProvider {

    private var bannerAd: PAGBannerAd? = null

    override val creativeIdentifier: String?
        get() = bannerAd?.mediaExtraInfo?.get("tag_id") as? String

    override val view: View?
        get() = bannerAd?.bannerView

    override val pangleAd: PangleAd? get() = bannerAd

    override val bidding: PAGClientBidding? get() = bannerAd

    override fun getVersionInfo(): String {
        return PAGSdk.getSDKVersion()
    }

    override fun requestAd() {
        // Example: sizeId 1 gives 728x90 and 2 gives 300x250; any other value, 0 included, falls
        // back to 320x50.
        val bannerSize =
            when (sizeId) {
                1 -> {
                    PAGBannerSize.BANNER_W_728_H_90
                }
                2 -> {
                    PAGBannerSize.BANNER_W_300_H_250
                }
                else -> {
                    PAGBannerSize.BANNER_W_320_H_50
                }
            }
        val request = PAGBannerRequest(bannerSize)
        PAGBannerAd.loadAd(slotId, request, this)
    }

    override fun onAdLoaded(ad: PAGBannerAd?) {
        // A null ad on the success callback is reported as a lost instance rather than passed to
        // reportError.
        if (ad == null) {
            reportLostInstance()
            return
        }
        // The interaction listener is attached at load time, while the interstitial and rewarded
        // agents attach theirs in showAd.
        ad.setAdInteractionListener(this)
        bannerAd = ad
        onAdLoaded()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is PAGBannerAd) target.destroy()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerAd)
        bannerAd = null
    }

    override fun onAdShowed() {
        // Not interested
    }

    override fun onAdDismissed() {
        // Not interested
    }

    override fun onError(code: Int, message: String?) = reportError(code, message)
}
