/*
 * Turns AdMob full-screen content events into calls on the owning agent. The interstitial and
 * rewarded agents share it as both their content callback and their paid-event listener.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.mediation.MediationAgent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener

internal class FullScreenCallback(
	private val agent: MediationAgent
) : FullScreenContentCallback(), OnPaidEventListener {

	override fun onAdClicked() {
		agent.onAdClicked()
	}

	/**
	 * Called when ad fails to show.
	 */
	override fun onAdFailedToShowFullScreenContent(adError: AdError) {
		agent.showFailed(adError.toString())
	}

	/**
	 * Called when ad is dismissed.
	 */
	override fun onAdDismissedFullScreenContent() {
		agent.onAdClosed()
	}

	/**
	 * Called when ad showed.
	 */
	override fun onAdImpression() {
		// The impression event, not the start of presentation, is what marks the ad as shown.
		agent.onAdShown()
	}

	override fun onPaidEvent(value: AdValue) {
		reportAdValue(agent, value)
	}

}
