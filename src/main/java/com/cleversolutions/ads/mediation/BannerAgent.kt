package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.internal.mediation.MediationHost
import java.util.concurrent.atomic.AtomicBoolean

abstract class BannerAgent : MediationAgent {

    var size: AdSize = AdSize.BANNER
        set(value) {
            field = value
            // sizeId is kept in step with size on every assignment, including from initManager.
            sizeId = when (value.standardSize()) {
                AdSize.BANNER -> 0
                AdSize.MEDIUM_RECTANGLE -> 1
                AdSize.LARGE -> 2
                else -> -1
            }
        }

    /* Index of the standard size matching the current size, or -1 for any other size */
    var sizeId = -1

    var refreshable: Boolean

    /**
     * Atomic because the pause flag may be set from any thread.
     */
    internal var refreshPaused = AtomicBoolean(false)

    /**
     * Banners are refreshable unless built with false.
     */
    constructor() : this(true)

    constructor(refreshable: Boolean) : super() {
        this.refreshable = refreshable
    }

    abstract val view: View?

    @MainThread
    open fun pause() {
    }

    @MainThread
    open fun resume() {
        // Resuming shows the ad again; the default showAd does nothing.
        showAd()
    }

    fun setRefreshTimerPause(isPaused: Boolean) {
        refreshPaused.set(isPaused)
    }

    /**
     * Creates the `LayoutParams` object with the banner size
     * in pixels as required by the `RelativeLayout`.
     *
     * @return the `LayoutParams` object with size converted into pixels.
     */
    fun createLayoutParams(): RelativeLayout.LayoutParams {
        val context = getContext()
        // A standard size is laid out at its standard dimensions, e.g. sizeId 1 uses
        // MEDIUM_RECTANGLE; any other size uses size itself.
        val layoutSize = when (sizeId) {
            0 -> AdSize.BANNER
            1 -> AdSize.MEDIUM_RECTANGLE
            2 -> AdSize.LARGE
            else -> size
        }
        return RelativeLayout.LayoutParams(
            layoutSize.toWidthPixels(context),
            layoutSize.toHeightPixels(context)
        )
    }

    /**
     * Same as [createLayoutParams].
     *
     * @return the `LayoutParams` object with size converted into pixels.
     */
    fun createWrapContentParams(): RelativeLayout.LayoutParams {
        return createLayoutParams()
    }

    /**
     * Creates the `LayoutParams` object by Adaptive size in pixels.
     *
     * @return the `LayoutParams` object with size converted into pixels.
     */
    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val context = getContext()
        return ViewGroup.LayoutParams(
            size.toWidthPixels(context),
            if (size.height > 250) AdSize.LARGE.toHeightPixels(context)
            else size.toHeightPixels(context)
        )
    }

    final override fun initManager(manager: MediationHost, price: Double, netInfo: NetworkInfo) {
        super.initManager(manager, price, netInfo)
        val managerSize = manager.size
        // The default BANNER size stays unless the manager gives a size.
        if (managerSize != null) size = managerSize
    }

    @WorkerThread
    open fun impressionComplete() {
    }

    @WorkerThread
    override fun isAdCached(): Boolean {
        // A banner counts as cached only while it also has a view.
        return super.isAdCached() && view != null
    }

    /**
     * Banners report neither shown nor closed to the content listener.
     */
    override fun onAdShown() {
    }

    override fun onAdClosed() {
    }

    @MainThread
    override fun onDestroyMainThread(target: Any) {
        if (target is View) {
            val parent = target.parent as? ViewGroup
            if (parent != null) {
                parent.removeView(target)
                log("View removed from parent on Destroy")
            }
        }
    }

    override fun showAd() {
    }

    /**
     * For banners a show failure becomes a load failure with code 0, posted to the worker.
     */
    final override fun showFailed(error: String) {
        onAdFailedToLoad(error, 0, -1f)
    }
}
