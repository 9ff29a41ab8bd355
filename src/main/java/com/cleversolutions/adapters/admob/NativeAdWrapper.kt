/*
 * Exposes an AdMob NativeAd through the NativeAd2 type used by the mediation native view. Each
 * asset getter reads the SDK ad directly, so its values follow the wrapped ad.
 */
package com.cleversolutions.adapters.admob

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.cleversolutions.ads.nativead.NativeAd2
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd

internal class NativeAdWrapper(
	private val nativeAd: NativeAd
) : NativeAd2() {

	override fun getAdvertiser(): String? = nativeAd.advertiser

	override fun getBody(): String? = nativeAd.body

	override fun getCallToAction(): String? = nativeAd.callToAction

	override fun hasVideoContent(): Boolean = nativeAd.mediaContent?.hasVideoContent() == true

	override fun getHeadline(): String? = nativeAd.headline

	override fun getIcon(): Drawable? = nativeAd.icon?.drawable

	override fun getIconUri(): Uri? = nativeAd.icon?.uri

	/**
	 * Without media content the ratio falls back to 16/9, about 1.78.
	 */
	override fun getAspectRatio(): Float = nativeAd.mediaContent?.aspectRatio ?: (16f / 9f)

	override fun getPrice(): String? = nativeAd.price

	override fun getStore(): String? = nativeAd.store

	override fun createMediaView(context: Context): View? {
		// With no media content there is no media view, so the layout gets null rather than an
		// empty MediaView.
		val content = nativeAd.mediaContent ?: return null
		return MediaView(context).also {
			it.setMediaContent(content)
		}
	}

}
