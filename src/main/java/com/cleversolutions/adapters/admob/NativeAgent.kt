/*
 * Serves AdMob native ads as banner content. Each request builds native options and a new
 * NativeAdLoader, whose main-thread load callback lands in onAdLoaded here. The loader then builds
 * the view, and dispose hands the loader its destroy step.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Supports only Native Ad Banner.
 */
internal class NativeAgent(
	private val adUnitId: String,
	private val requestBuilder: AdRequest.Builder
) : MediationBannerAgent() {

	private var loader: NativeAdLoader? = null
	private var view: NativeAdView? = null
	override fun getView(): NativeAdView? = view

	init {
		setWaitForPayments(true)
	}

	fun setView(view: NativeAdView?) {
		this.view = view
	}

	override fun getCreativeIdentifier(): String? {
		return loader?.getCreativeId()
	}

	override fun getVersionInfo(): String {
		return "21.5.0"
	}

	override fun onRequestMainThread() {
		val videoOptions = VideoOptions.Builder()
			.setStartMuted(true)
			.build()
		val adLoader = NativeAdOptions.Builder()
			.setVideoOptions(videoOptions)
			.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
			// Size id 2 is the medium rectangle
			.setRequestMultipleImages(sizeId == 2)
			.let {
				NativeAdLoader(this).load(adUnitId,
					requestBuilder.build(),
					it.build()
				)
			}
		loader = adLoader
	}

	override fun requestAd() {
		requestMainThread()
	}

	override fun onAdLoaded() {
		setView(loader?.createNativeAdView(context, size))
		// A load that yields no buildable view becomes a load failure with code 0 instead of a
		// success.
		if (view == null) {
			onAdFailedToLoad("Ad not found", 0)
		} else {
			super.onAdLoaded()
		}
	}

	override fun disposeAd() {
		super.disposeAd()
		// Destruction happens later on the main thread through the loader's run, and the reference
		// is dropped at once.
		loader?.scheduleDestroy()
		loader = null
		setView(null)
	}
}
