/*
 * Banner-style agent that shows last page content as a native ad view. The init block registers
 * with the mediation host, binds a LastPageNativeContent to a new NativeAdView2 at the agent's
 * size, and connects the call-to-action click to onClick. It also overlays a small drawable in one
 * corner. requestAd reports loaded at once, and getView returns the built view.
 */
package com.cleversolutions.internal.lastpagead

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.nativead.NativeAdView2
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.UnitInfo
import com.cleversolutions.internal.services.ServiceHub

internal class LastPageNativeAd(
    context: Context,
    private val content: LastPageAdContent,
    manager: MediationHost
) : BannerAgent(), View.OnClickListener {

    val nativeAd: NativeAdView2

    init {
        initManager(manager, 0.0, UnitInfo("LastPage",
            if (ServiceHub.networkState.isConnected()) "WithNet" else "NoNet",
            12
        ))
        setPriceAccuracy(2)

        nativeAd = NativeAdView2(context)
        nativeAd.bindAd(LastPageNativeContent(content), size)

        nativeAd.callToActionView?.setOnClickListener(this)

        ResourcesCompat.getDrawable(context.resources, R.drawable.d, context.theme)?.let { ad ->
            val xtraView = ImageView(context)
            xtraView.setImageDrawable(ad)
            val metrics = context.resources.displayMetrics
            // Converts 20 by 10 dp to pixels, rounding to nearest. At density 2.75, 20*2.75+0.5 =
            // 55.5 gives 55, and 10*2.75+0.5 = 28 gives 28.
            val w = (20 * metrics.density + 0.5f).toInt()
            val h = (10 * metrics.density + 0.5f).toInt()
            val params = FrameLayout.LayoutParams(w, h)
            // The overlay sits top-right for TOP_BANNER and bottom-right for every other size.
            params.gravity = if (size == AdSize.TOP_BANNER) Gravity.TOP or Gravity.RIGHT
            else Gravity.BOTTOM or Gravity.RIGHT
            nativeAd.addView(xtraView, params)
        }
    }

    override fun getView(): View = nativeAd

    override fun getVersionInfo() = ""

    override fun isAdCached() = true

    override fun onClick(v: View?) {
        // An empty URL only logs a warning and reports no click.
        if (content.destinationURL.isEmpty()) {
            warning("Click ad URL is empty")
        } else try {
            onAdClicked()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
            context.let {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (it !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.startActivity(intent, null)
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessages.concat("Open url", ": "), "CAS", t)
        }
    }

    override fun requestAd() {
        onAdLoaded()
    }
}
