/*
 * Shows a full-screen last page ad whose close button only works after a countdown. The activity
 * takes its LastPageAd from LastPageHolder when it is constructed, fills the headline, text and
 * images from the ad's content, reports the show, and starts CountdownTask on the main thread.
 * Each task call lowers countdown and redraws the countdown button. Back presses and taps on that
 * button go through checkCountdownEnd, so they close the screen only after countdown drops below
 * 1. Other registered clicks open the destination URL. The closed flag lets finishAd and onDestroy
 * report completion and close to the ad only once.
 */
package com.cleversolutions.internal.lastpagead

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.annotation.MainThread
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.basement.CancellableRunnable
import com.cleversolutions.basement.HandlerTask
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.services.ServiceHub
import java.lang.ref.WeakReference

internal class LastPageActivity : Activity(), View.OnClickListener {

    /**
     * Holds the activity through a weak reference so that a queued tick does not keep a finished
     * activity in memory. Each invoke is one countdown step.
     */
    private class CountdownTask(private val reference: WeakReference<LastPageActivity>) :
        HandlerTask() {

        override fun invoke(): Any? {
            // Returns false without doing any work if the activity has been collected or is
            // already closed.
            val activity = reference.get() ?: return false
            if (activity.closed) return false
            try {
                activity.countdown -= 1
                activity.updateCountdownText()
                // Starting from 5, the fifth call brings countdown to 0. The button text then
                // drops its number, the button's left drawable is swapped, and the call returns
                // false. Calls before that return true.
                if (activity.countdown <= 0) {
                    activity.countdownView?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.c, 0, 0, 0
                    )
                    return false
                } else {
                    return true
                }
            } catch (e: Throwable) {
                Log.e("CAS", LogMessages.concat("Last Page Ad Activity main progress loop", ": ")
                        .append(e::class.java.name).toString(), e)
            }
            // Reached only when a step threw. The ad is then closed and the call returns false.
            activity.finishAd()
            return false
        }
    }

    /**
     * Set by finishAd or onDestroy, whichever runs first. It stops the other one from reporting
     * onAdCompleted and onAdClosed a second time, and it makes CountdownTask quit.
     */
    private var closed: Boolean = false
    private var timer: CancellableRunnable? = null
    private var countdownView: Button? = null
    private var mainImage: ImageView? = null
    private var iconImage: ImageView? = null

    private var countdown = 5
    private var destinationUrl = ""

    /**
     * Read once when the activity is constructed, so LastPageAd.showAd must store itself in
     * LastPageHolder before starting this activity. Set to null after closing or after a failed
     * create.
     */
    private var ad: LastPageAd? = LastPageHolder.currentAd

    /**
     * Closes in a fixed order: cancel the timer, report completed then closed, drop the ad,
     * finish. Called through checkCountdownEnd or when a countdown step throws.
     */
    private fun finishAd() {
        if (!closed) {
            closed = true
            val ad = ad
            timer?.cancel()
            ad?.onAdCompleted()
            ad?.onAdClosed()
            this.ad = null
            finish()
        }
    }

    /**
     * Empty URLs are skipped and the image view keeps its layout content. Any load error is logged
     * and does not stop the activity.
     */
    private fun loadImages(content: LastPageAdContent) {
        try {
            mainImage = findViewById(R.id.h)
            iconImage = findViewById(R.id.g)
            if (content.imageURL.isNotEmpty()) {
                mainImage?.let { AdsUtils.loadInto(it, Uri.parse(content.imageURL)) }
            }
            if (content.iconURL.isNotEmpty()) {
                iconImage?.let { AdsUtils.loadInto(it, Uri.parse(content.iconURL)) }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, LogMessages.concat("Picasso load failed", ": "), "CAS", e)
        }
    }

    /**
     * The first tick is posted one second out, but the current value is drawn at once, so the
     * button shows 5 right after create.
     */
    private fun startTimer() {
        timer = AppThreads.postToMainDelayed(
            1000L, CountdownTask(WeakReference(this))
        )
        try {
            updateCountdownText()
        } catch (e: Throwable) {
            ErrorLogger.log(e, LogMessages.concat("Update timer failed", ": "), "CAS", e)
        }
    }

    /**
     * Acts only once countdown is below 1. Until then, back presses and taps on the countdown
     * button do nothing.
     */
    private fun checkCountdownEnd() {
        if (countdown < 1) finishAd()
    }

    private fun hideSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView)?.let {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }
        // On API 28 and up, the window may also draw into the short-edge display cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
    }

    @MainThread
    private fun updateCountdownText() {
        // At 0 only the R.string.a text is shown. Otherwise the number comes first, so countdown 3
        // gives "3 | " followed by that text.
        if (countdown < 1) {
            countdownView?.text = resources.getText(R.string.a)
        } else {
            countdownView?.text = StringBuilder()
                .append(countdown)
                .append(" | ")
                .append(resources.getText(R.string.a)).toString()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // On API 33 and up, back is handled by the callback registered in onCreate, so this path
        // runs only on older versions. super is never called, so back alone never closes the
        // screen.
        if (Build.VERSION.SDK_INT < 33) {
            checkCountdownEnd()
        }
    }

    override fun onClick(v: View?) {
        // Taps on the countdown button only try to close. Any other view using this listener, here
        // the R.id.e button, reports a click and then opens destinationUrl.
        if (v?.id == R.id.d) {
            checkCountdownEnd()
        } else if (destinationUrl.isEmpty()) {
            Log.w("CAS", "Last page Ad Click ad URL is empty")
        } else try {
            ad?.onAdClicked()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl)), null)
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessages.concat("Open url", ": "), "CAS", t)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.e)

            hideSystemBars()

            countdownView = findViewById<Button?>(R.id.d)?.apply {
                setOnClickListener(this@LastPageActivity)
            }

            // LastPageAd.content is non-null, so this is null only when no ad was taken from
            // LastPageHolder. The activity then finishes with nothing to report.
            val content = ad?.content
            if (content == null) {
                finish()
                return
            }
            destinationUrl = content.destinationURL

            findViewById<Button?>(R.id.e)?.setOnClickListener(this)
            findViewById<TextView?>(R.id.f)?.text = content.headline
            findViewById<TextView?>(R.id.c)?.text = content.adText

            ad?.onAdShown()
            loadImages(content)
            startTimer()

            if (Build.VERSION.SDK_INT >= 33) {
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT
                ) { checkCountdownEnd() }
            }

        } catch (e: Throwable) {
            // On any failure the ad is told the show failed and is then dropped, so onDestroy does
            // not also report it as completed and closed.
            ErrorLogger.log(e, LogMessages.concat("Last Page Ad Activity create failed", ": "), "CAS", e)
            ad?.showFailed("Last Page agent lost")
            ad = null
            finish()
        }
    }

    override fun onDestroy() {
        // Covers destruction that did not go through finishAd, so the ad still gets completed and
        // closed exactly once.
        if (!closed) {
            closed = true
            timer?.cancel()
            ad?.onAdCompleted()
            ad?.onAdClosed()
            ad = null
        }
        // Pending Picasso loads into the image views are cancelled so they do not target destroyed
        // views.
        mainImage?.let { ServiceHub.picasso.cancelRequest(it) }
        iconImage?.let { ServiceHub.picasso.cancelRequest(it) }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars hidden in onCreate can reappear after a swipe, so they are hidden again each time
        // the window regains focus.
        if (hasFocus) {
            WindowCompat.getInsetsController(window, window.decorView)?.let {
                it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                it.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
