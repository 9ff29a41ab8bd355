/*
 * Describes an AdMob app-open ad to the mediation layer: it counts as cached only while an
 * AppOpenAd is held, reports AdType.None and a zero cpm, and returns whatever creative id is
 * stored.
 */
package com.cleversolutions.adapters.admob

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.AppOpenAd2
import com.cleversolutions.ads.mediation.NetworkAgent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd

internal class AppOpenAgent(
	private val adUnitId: String,
	private val requestBuilder: AdRequest.Builder
) : NetworkAgent("AdMob"), AppOpenAd2 {

	/**
	 * Null means nothing is cached, since isAdCached reads only this field.
	 */
	private var appOpenAd: AppOpenAd? = null
	private var creativeId: String? = null

	init {
		setPriceAccuracy(2)
	}

	override val isAdCached: Boolean
		get() = appOpenAd != null

	override fun getAdType(): AdType {
		return AdType.None
	}

	override val cpm: Double
		get() = 0.0

	override fun getCreativeIdentifier(): String? {
		return creativeId
	}

	override fun getVersionInfo(): String {
		return "21.5.0"
	}

}
