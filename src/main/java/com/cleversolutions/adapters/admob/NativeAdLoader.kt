/*
 * Loads one AdMob native ad for an agent and builds the view that shows it. onNativeAdLoaded and
 * scheduleDestroy only record a state and post this Runnable. run then reports the load or
 * destroys the ad on the main thread and resets the state to 0. createNativeAdView returns null
 * until an ad is held, so it is only useful after a reported load.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.nativead.NativeAdView2
import com.cleversolutions.basement.AppThreads
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Loader for native ads.
 */
internal class NativeAdLoader(
	private val agent: MediationAgent
) : AdListener(), NativeAd.OnNativeAdLoadedListener, OnPaidEventListener, Runnable {

	// Callback: State 1 - Destroy, 2 - loaded
	@Volatile
	private var state = 0
	private var nativeAd: NativeAd? = null
	private var view: View? = null

	@MainThread
	fun load(adUnit: String, request: AdRequest, options: NativeAdOptions): NativeAdLoader {
		AdLoader.Builder(agent.context, adUnit).withNativeAdOptions(options)
			.forNativeAd(this)
			.withAdListener(this)
			.build()
			.loadAd(request)
		return this
	}

	@MainThread
	fun createNativeAdView(context: Context, size: AdSize): NativeAdView? {
		val nativeAd = nativeAd ?: return null
		// The paid listener is attached only here, so paid events are reported only for ads that
		// received a view.
		nativeAd.setOnPaidEventListener(this)
		val adView = NativeAdView2(context).also {
			it.bindAd(NativeAdWrapper(nativeAd), size)
		}
		view = adView

		// The custom layout is wrapped in the SDK NativeAdView, which takes its layout params and
		// each asset view that exists. The media view must be a MediaView, or the cast throws.
		// setNativeAd runs only after all the assets are registered.
		val nativeView = NativeAdView(context)
		nativeView.layoutParams = ViewGroup.LayoutParams(adView.layoutParams)
		adView.headlineView?.let { nativeView.headlineView = it }
		adView.bodyView?.let { nativeView.bodyView = it }
		adView.mediaView?.let { nativeView.mediaView = it as MediaView }
		adView.callToActionView?.let { nativeView.callToActionView = it }
		adView.iconView?.let { nativeView.iconView = it }
		adView.advertiserView?.let { nativeView.advertiserView = it }
		adView.storeView?.let { nativeView.storeView = it }
		adView.priceView?.let { nativeView.priceView = it }
		adView.starRatingView?.let { nativeView.starRatingView = it }
		nativeView.setNativeAd(nativeAd)
		nativeView.addView(adView, adView.layoutParams)
		return nativeView
	}

	@WorkerThread
	@Synchronized
	fun scheduleDestroy() {
		state = 1
		AppThreads.postToMainNow(this)
	}


	fun getCreativeId() = nativeAd?.responseInfo?.responseId

	override fun onAdClicked() {
		agent.onAdClicked()
	}

	override fun onAdFailedToLoad(loadAdError: LoadAdError) {
		reportLoadError(agent, loadAdError)
	}

	@Synchronized
	override fun onNativeAdLoaded(ad: NativeAd) {
		nativeAd = ad
		// Loaded and destroy share one state slot. A loader destroyed before the ad arrived, or
		// before this post executes, keeps 1 so run destroys the ad instead of reporting the load.
		if (state != 1) state = 2
		AppThreads.postToMainNow(this)
	}

	override fun onPaidEvent(value: AdValue) {
		reportAdValue(agent, value)
	}

	/**
	 * State 0 means nothing is pending, so a post that runs after an earlier one has already reset
	 * the state does nothing.
	 */
	override fun run() {
		when (state) {
			1 -> {
				nativeAd?.destroy()
				nativeAd = null
				view = null
			}
			2 -> agent.onAdLoaded()
		}
		state = 0
	}

}
