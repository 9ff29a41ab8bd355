/*
 * Loads AdMob banners into a reusable view for the mediation banner layer. requestAd makes the
 * view on first use, settles refresh behaviour and hands off to requestMainThread, and
 * onRequestMainThread then sets size, unit id and listeners and starts the load. Clicks, loads,
 * failures and paid events from the SDK go back to the agent, and pause, resume and dispose act on
 * the same view.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

internal open class BannerAgent(
	private val adUnitId: String,
	private val requestBuilder: AdRequest.Builder,
	private val manualRefresh: Boolean
) : MediationBannerAgent(manualRefresh), OnPaidEventListener {

	private var view: BaseAdView? = null
	override fun getView(): BaseAdView? = view

	init {
		setWaitForPayments(true)
	}

	/**
	 * Adaptive sizes take the context and the requested width, so width 320 gives the anchored
	 * adaptive size for 320 in the current orientation. Fixed sizes read sizeId, not the argument:
	 * 2 gives the medium rectangle, 1 the leaderboard, and anything else the standard banner.
	 */
	private fun toAdSize(size: com.cleversolutions.ads.AdSize): AdSize = when {
		size.isAdaptive -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(contextService.context, size.width)
		size.isInline -> AdSize.getInlineAdaptiveBannerAdSize(size.width, size.height)
		else -> when (sizeId) {
			2 -> AdSize.MEDIUM_RECTANGLE
			1 -> AdSize.LEADERBOARD
			else -> AdSize.BANNER
		}
	}

	@WorkerThread
	protected open fun createAdView(context: Context): BaseAdView {
		return AdView(context)
	}

	@MainThread
	protected open fun loadAdView(request: AdRequest.Builder) {
		val view = getView()!!
		view.loadAd(request.build())
	}

	@MainThread
	final override fun onRequestMainThread() {
		val view = getView()!!
		view.visibility = View.VISIBLE
		// If the view does not keep VISIBLE, the request stops by throwing before any listener is
		// attached or any load starts.
		if (view.visibility != View.VISIBLE) {
			throw Error("Ad blocked by OS")
		}
		view.setBackgroundColor(Color.TRANSPARENT)
		view.setAdSize(toAdSize(size))
		view.adUnitId = adUnitId
		view.adListener = object : AdListener() {
			override fun onAdClicked() {
				this@BannerAgent.onAdClicked()
			}

			override fun onAdFailedToLoad(loadAdError: LoadAdError) {
				reportLoadError(this@BannerAgent, loadAdError)
			}

			override fun onAdLoaded() {
				this@BannerAgent.onAdLoaded()
			}
		}
		view.setOnPaidEventListener(this)
		loadAdView(requestBuilder)
	}

	final override fun requestAd() {
		if (getView() == null) {
			setView(createAdView(contextService.context))
		}
		// The refresh flag is set only when refresh is not manual: an interval of 29 makes the
		// banner refreshable, and 30 or more does not.
		if (!manualRefresh) {
			setRefreshable(adSettings.bannerRefreshInterval < 30)
		}
		requestMainThread()
	}

	final override fun getCreativeIdentifier(): String? = getView()?.getResponseInfo()?.getResponseId()

	final override fun getVersionInfo(): String {
		return "21.5.0"
	}

	override fun onPaidEvent(value: AdValue) {
		reportAdValue(this, value)
	}

	open fun setView(view: BaseAdView?) {
		this.view = view
	}

	/**
	 * Only AdView targets are destroyed here, so other BaseAdView kinds from createAdView
	 * overrides get only the super handling.
	 */
	protected final override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		if (target is AdView) {
			target.destroy()
		}
	}

	final override fun resume() {
		super.resume()
		getView()?.resume()
	}

	final override fun pause() {
		getView()?.pause()
		super.pause()
	}

	final override fun disposeAd() {
		super.disposeAd()
		// The view is read before setView(null), so the destroy step still receives the old view.
		destroyMainThread(getView())
		setView(null)
	}

}
