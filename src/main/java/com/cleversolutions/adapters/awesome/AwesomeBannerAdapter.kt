/*
 * Shows a banner for one placement: requestAd builds a new banner view with this adapter as its
 * listener, f turns events for the placement into load, failure and click reports, and resume
 * makes one pending call on the banner after each request. The showOnResume flag links requestAd
 * to the next resume. disposeAd and requestAd both pass any banner held before to
 * destroyMainThread.
 */
package com.cleversolutions.adapters.awesome

import com.cleversolutions.ads.mediation.BannerAgent

import kotlin.random.Random

import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.o_2
import tv.superawesome.sdk.publisher.p_2
import tv.superawesome.sdk.publisher.v_2

internal class AwesomeBannerAdapter(
    private val placementId: Int
) : BannerAgent(), p_2 {

    private var banner: SABannerAd? = null
    private var showOnResume = false

    override fun disposeAd() {
        super.disposeAd()
        // The banner is destroyed whether or not resume() has shown it.
        destroyMainThread(getView())
        setView(null)
    }

    /**
     * Events with another placement id are dropped, a failure to show is reported as a load
     * failure, and events not listed here are ignored.
     */
    override fun f(placement: Int, event: o_2?) {
        if (placementId == placement) {
            when (event) {
                o_2.adAlreadyLoaded,
                o_2.adLoaded -> onAdLoaded()
                o_2.adEmpty -> onAdFailedToLoad("No Fill", 3)
                o_2.adFailedToLoad -> onAdFailedToLoad("Load failed", 0)
                o_2.adFailedToShow -> onAdFailedToLoad("Internal", 0)
                o_2.adClicked -> onAdClicked()
                else -> {
                }
            }
        }
    }

    override fun getCreativeIdentifier(): String {
        return placementId.toString()
    }

    override fun getVersionInfo(): String {
        return v_2.b()
    }

    override fun getView(): SABannerAd? {
        return banner
    }

    fun setView(view: SABannerAd?) {
        banner = view
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is SABannerAd) target.m()
    }

    override fun requestAd() {
        // A banner left from an earlier request is destroyed before it is replaced.
        destroyMainThread(getView())
        val activity = findActivity()
        val banner = SABannerAd(activity).apply {
            // Random view id in the range 1000000 to 1499999, since the upper bound of nextInt is
            // exclusive.
            id = Random.nextInt(1000000, 1500000)
            setListener(this@AwesomeBannerAdapter)
            if (isDemo) setTestMode(true)
            B()
            layoutParams = createAdaptiveLayout()
            y(placementId)
        }
        setView(banner)
        showOnResume = true
    }

    override fun resume() {
        super.resume()
        if (showOnResume) {
            // Clearing the flag first keeps later resumes from calling A again until the next
            // request.
            showOnResume = false
            getView()?.A(findActivity())
        }
    }
}
