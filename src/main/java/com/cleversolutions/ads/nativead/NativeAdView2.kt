package com.cleversolutions.ads.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.AdsUtils

// Native ad view
class NativeAdView2(context: Context) : FrameLayout(context) {

	// The native call to action view.
	var callToActionView: TextView? = null

	// The native headline view.
	var headlineView: TextView? = null

	// The media content view.
	var mediaView: View? = null

	// The native ad icon view.
	var iconView: ImageView? = null

	// The native advertiser label view.
	var advertiserView: TextView? = null

	// The native body view.
	var bodyView: TextView? = null

	// The native price view.
	var priceView: TextView? = null

	// The native star rating view.
	var starRatingView: View? = null

	// The native store view.
	var storeView: TextView? = null

	// The main parent layout view.
	var mainView: ViewGroup? = null


	/**
	 * Binding of the assets to the child views is done by AdsUtils for the given size.
	 */
	fun bindAd(ad: NativeAd2, size: AdSize) {
		AdsUtils.bindNativeAdView(this, ad, size)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Selecting the view two seconds after it is attached also selects its children, because a
		// ViewGroup passes its selected state down.
		AppThreads.postToMainDelayed(2000) {
            selectView(this)
		}
	}

	private fun selectView(view: NativeAdView2) {
		view.isSelected = true
	}
}
