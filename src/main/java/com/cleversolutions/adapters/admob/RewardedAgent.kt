/*
 * Loads and shows AdMob rewarded ads. Requests pass through requestMainThread into
 * onRequestMainThread, which builds the load callback and hands it to loadRewardedAd, so
 * subclasses can change only the load call. Showing attaches the shared FullScreenCallback and
 * registers this agent for the reward, which completes the ad.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal open class RewardedAgent(
	private val adUnitId: String,
	private val requestBuilder: AdRequest.Builder
) : MediationAgent(), OnUserEarnedRewardListener {

	private val callback = FullScreenCallback(this)
	var rewardedAd: RewardedAd? = null

	init {
		setWaitForPayments(true)
	}

	final override val isAdCached: Boolean
		get() = super.isAdCached && rewardedAd != null

	final override fun getCreativeIdentifier(): String? = rewardedAd?.getResponseInfo()?.getResponseId()

	final override fun getVersionInfo(): String {
		return "21.5.0"
	}

	final override fun onRequestMainThread() {
		loadRewardedAd(contextService.context, adUnitId, requestBuilder, object : RewardedAdLoadCallback() {
			override fun onAdLoaded(ad: RewardedAd) {
				// The ad is stored before onAdLoaded, so isAdCached already holds when the agent
				// reacts.
				rewardedAd = ad
				this@RewardedAgent.onAdLoaded()
			}

			override fun onAdFailedToLoad(loadAdError: LoadAdError) {
				reportLoadError(this@RewardedAgent, loadAdError)
			}
		})
	}

	protected open fun loadRewardedAd(
		context: Context,
		adUnit: String,
		request: AdRequest.Builder,
		callback: RewardedAdLoadCallback
	) {
		RewardedAd.load(context, adUnit, request.build(), callback)
	}

	final override fun requestAd() {
		requestMainThread()
	}

	final override fun showAd() {
		val rewardedAd = rewardedAd
		// With no ad the show fails with "Ad not ready" and nothing is presented.
		if (rewardedAd == null) {
			showFailed("Ad not ready")
			return
		}
		rewardedAd.setFullScreenContentCallback(callback)
		rewardedAd.onPaidEventListener = callback
		rewardedAd.show(findActivity(), this)
	}

	/**
	 * The reward item is ignored, and earning any reward marks the ad completed.
	 */
	final override fun onUserEarnedReward(item: RewardItem) {
		onAdCompleted()
	}

	final override fun disposeAd() {
		// The ad is detached and cleared before super.disposeAd runs, which is the reverse of the
		// interstitial order.
		rewardedAd?.fullScreenContentCallback = null
		rewardedAd = null
		super.disposeAd()
	}

}
