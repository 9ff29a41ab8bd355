/*
 * Loads and shows AdMob interstitials. requestAd goes through requestMainThread to
 * onRequestMainThread, which loads with the stored request builder. A successful load keeps the ad
 * and notifies the agent, and showAd attaches the shared FullScreenCallback before presenting from
 * findActivity().
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal open class InterstitialAgent(
	private val adUnitId: String,
	private val requestBuilder: AdRequest.Builder
) : MediationAgent() {

	private val callback = FullScreenCallback(this)
	var interstitialAd: InterstitialAd? = null

	init {
		setWaitForPayments(true)
	}

	final override val isAdCached: Boolean
		get() = super.isAdCached && interstitialAd != null

	final override fun getCreativeIdentifier(): String? = interstitialAd?.getResponseInfo()?.getResponseId()

	final override fun getVersionInfo(): String {
		return "21.5.0"
	}

	final override fun onRequestMainThread() {
		loadInterstitial(contextService.context, adUnitId, requestBuilder)
	}

	protected open fun loadInterstitial(context: Context, adUnit: String, request: AdRequest.Builder) {
		InterstitialAd.load(context, adUnit, request.build(), object : InterstitialAdLoadCallback() {
			override fun onAdLoaded(ad: InterstitialAd) {
				// The ad is stored before onAdLoaded, so isAdCached and the creative id already
				// see it when the agent reacts.
				interstitialAd = ad
				this@InterstitialAgent.onAdLoaded()
			}

			override fun onAdFailedToLoad(loadAdError: LoadAdError) {
				reportLoadError(this@InterstitialAgent, loadAdError)
			}
		})
	}

	final override fun requestAd() {
		requestMainThread()
	}

	final override fun showAd() {
		val interstitialAd = interstitialAd
		// The local copy keeps one value through the check and the calls below. With no ad, the
		// show fails with "Ad not ready" and returns.
		if (interstitialAd == null) {
			showFailed("Ad not ready")
			return
		}
		interstitialAd.setFullScreenContentCallback(callback)
		interstitialAd.onPaidEventListener = callback
		interstitialAd.show(findActivity())
	}

	final override fun disposeAd() {
		super.disposeAd()
		// Detaching the callback keeps later SDK events from this ad away from the disposed agent.
		interstitialAd?.fullScreenContentCallback = null
		interstitialAd = null
	}

}
