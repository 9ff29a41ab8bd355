/*
 * Loads and presents a Vungle banner inside a FrameLayout container, using the shared registry so
 * that one adapter instance per placement is recorded as holding the presented banner. A request
 * runs on the main thread and is refused with exception code 8 while another registered instance
 * has not finished its impression. onAdLoad then replaces a finished previous banner, fetches the
 * new one and registers this instance. Rendering is deferred: onAdLoad only marks renderPending,
 * and the next resume adds the banner to the container and renders it. Disposal destroys the
 * banner only when this instance is the registered one.
 */
package com.cleversolutions.adapters.vungle

import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.BannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class VungleBannerAd(private val placement: String, private val adMarkup: String?)
    : BannerAgent(), LoadAdCallback, PlayAdCallback {

    override var creativeIdentifier: String? = placement

    override val versionInfo: String
        get() = "6.12.1"

    override fun isAdCached(): Boolean {
        return super.isAdCached() && banner != null
    }

    override var view: FrameLayout? = null

    private var banner: VungleBanner? = null
    /**
     * Set just before getBanner in onAdLoad and cleared by onError or by the first resume that
     * renders, so it also tells onAdLoad whether the fetch failed.
     */
    private var renderPending = false
    /**
     * Set by impressionComplete; other instances read it through the registry to decide whether
     * this banner may be replaced or a new load must be refused.
     */
    private val impressionDone = AtomicBoolean(false)

    private fun createBannerConfig(): BannerAdConfig {
        // sizeId 1 selects the leaderboard size, 2 the MREC size, and any other value, such as 0,
        // the standard banner.
        val size = when (sizeId) {
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            2 -> AdConfig.AdSize.VUNGLE_MREC
            else -> AdConfig.AdSize.BANNER
        }
        return BannerAdConfig(size)
    }

    override fun creativeId(creativeId: String?) {
        creativeIdentifier = creativeId
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        // Only the registered instance clears the registry entry and destroys the VungleBanner;
        // the container is emptied and dropped in every case.
        registry[placement]?.let {
            if (it.get() == this) {
                registry[placement] = null
                if (target is VungleBanner) {
                    target.destroyAd()
                }
            }
        }
        view?.removeAllViews()
        view = null
    }

    override fun onRequestMainThread() {
        registry[placement]?.let {
            val current = it.get()
            if (current != null && current.impressionDone.get() == false) {
                // If there is a present ad then reject load call
                reportLoadError(VungleException(8))
                return
            }
        }
        Banners.loadBanner(placement, adMarkup, createBannerConfig(), this)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun resume() {
        super.resume()
        val banner = banner ?: return
        if (renderPending) {
            // The container is created in onAdLoad before onAdLoaded, so it is present whenever a
            // banner is stored with renderPending still set.
            val bannerContainer = view!!
            banner.setAdVisibility(true)
            bannerContainer.addView(banner)
            banner.renderAd()
            renderPending = false
        }
    }

    override fun impressionComplete() {
        impressionDone.set(true)
    }

    override fun onAdLoad(placementId: String?) {
        if (placementId != placement) {
            // Loaded Ad to wrong Ad format placement
            warning("Loaded wrong Ad format placement: $placementId")
            return
        }
        (registry[placement]?.get())?.let {
            if (!it.impressionDone.get()) {
                reportLoadError(VungleException(8))
                return
            }
            it.banner?.let { prev ->
                // Instance already rendered
                prev.destroyAd()
            } ?: warning("Banner is presented but instance is null")
            registry[placement] = null
        }

        var ad: VungleBanner? = null
        try {
            // Set before getBanner because a VungleException there goes through onError, which
            // clears the flag, and the check after the try then abandons the result.
            renderPending = true
            ad = Banners.getBanner(placement, adMarkup, createBannerConfig(), this)
        } catch (e: VungleException) {
            onError(placement, e)
        } catch (th: Throwable) {
            renderPending = false
            onAdFailedToLoad(th.toString(), 0)
        }

        if (ad == null || !renderPending) return
        this.banner = ad
        ad.disableLifeCycleManagement(true)
        // Registering this instance with impressionDone reset makes later requests for the same
        // placement fail with code 8 until impressionComplete is called.
        registry[placement] = WeakReference(this)
        impressionDone.set(false)
        val bannerContainer = FrameLayout(context)
        bannerContainer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        this.view = bannerContainer
        onAdLoaded()
    }

    override fun onAdEnd(placementId: String?, wasSuccessfulView: Boolean, wasCallToActionClicked: Boolean) {}

    override fun onAdEnd(placementId: String?) {}

    override fun onAdStart(placementId: String?) {}

    override fun onAdClick(placementId: String?) {
        if (placementId == placement) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(placementId: String?) {}

    override fun onAdLeftApplication(placementId: String?) {}

    override fun onAdViewed(placementId: String?) {}

    override fun onError(placementId: String?, exception: VungleException?) {
        // Errors for other placements are ignored; a matching one cancels any pending render and
        // goes through the shared code mapping.
        if (placementId == placement) {
            renderPending = false
            reportLoadError(exception)
        }
    }
}
