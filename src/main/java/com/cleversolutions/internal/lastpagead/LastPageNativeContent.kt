/*
 * Adapts LastPageAdContent to the NativeAd2 fields that NativeAdView2 binds, with fixed values
 * where the content has no data: no advertiser, price, store, video or icon drawable.
 */
package com.cleversolutions.internal.lastpagead

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.nativead.NativeAd2
import com.cleversolutions.internal.AdsUtils

internal class LastPageNativeContent(private val content: LastPageAdContent) : NativeAd2() {

    override val headline get() = content.headline

    /**
     * An empty adText becomes null. getIconUri treats an empty iconURL the same way.
     */
    override val body get() = content.adText.ifEmpty { null }

    override val callToActionText get() = "Details"

    override val isVideo get() = false

    override val advertiser: String? get() = null

    override val price: String? get() = null

    override val store: String? get() = null

    override fun getIconDrawable(): Drawable? = null

    override fun getIconUri(): Uri? {
        val uri = content.iconURL.ifEmpty{ null }
        return if(uri !== null) Uri.parse(uri) else null
    }

    override fun getStarRating() = 7f / 3f

    override fun createMediaView(context: Context): View? {
        // No image URL means no media view. Otherwise a center-cropped ImageView is returned, and
        // its image load has already started.
        if (content.imageURL.isEmpty()) return null

        return ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            AdsUtils.loadInto(this, Uri.parse(content.imageURL))
        }
    }
}
