/*
 * Loads banners of one fixed size and delivers them to banner containers waiting in a queue of
 * weak references. loadIntoContainer adds a container and starts a load; completeLoad gives the
 * best loaded agent to the first matching container and keeps loading while others wait;
 * onRequestFailed shows the manager's last page ad or sets an error. processQueue is the shared
 * pass that filters the queue in place for each of these events, and copyWith hands the waiting
 * containers to a replacement unit before destroying this one.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.ads.mediation.LogPrinter
import com.cleversolutions.internal.InitConfig
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.impl.BannerContainer
import com.cleversolutions.internal.lastpagead.LastPageNativeAd
import com.cleversolutions.internal.services.CoreSettings
import java.lang.ref.WeakReference
import kotlin.collections.p_2

internal class BannerUnit internal constructor(
    adType: AdType,
    data: InitConfig,
    floors: FloatArray,
    private val adSize: AdSize
) : MediationRequest(adType, data, floors, adSize) {

    /**
     * Weak references let containers be collected while waiting; cleared entries are dropped on
     * the next processQueue pass.
     */
    private val loadQueue = ArrayList<WeakReference<BannerContainer>>()

    /**
     * A reload only starts when at least one container is still waiting.
     */
    override fun reloadIfActive() {
        if (loadQueue.isNotEmpty()) loadAd()
    }

    /**
     * Compacts the queue in place: kept entries are shifted forward to index resultLength and the
     * tail is cut off. For example, with [A, B (collected), C] and action 2 with data A, A and B
     * are dropped, C moves to index 0 and the queue ends as [C].
     */
    @WorkerThread
    private fun processQueue(action: Int, data: Any) {
        // Containers that reach the end of the loop body stay in the queue
        var resultLength = 0
        var weakRef: WeakReference<BannerContainer>
        var container: BannerContainer?
        for (i in loadQueue.indices) {
            weakRef = loadQueue[i]
            container = weakRef.get()
            // Entries whose container was collected or belongs to another manager are dropped
            // whatever the action.
            if (container != null && container.getManager() == getManager()) {
                when (action) {
                    0 -> { // Set Error
                        if (container.size != this.adSize) continue // Size not matched, remove from queue
                        container.setError(data as AdError)
                        if (!container.hasAdContent()) continue // Remove from queue
                    }
                    1 -> { // Remove container with Size
                        if (container.size == data) {
                            container.destroy()
                            continue
                        }
                    }
                    2 -> { // Skip exist container
                        if (container == data) continue
                    }
                    3 -> { // Manager has Last Page Ad Content
                        if (container.size != this.adSize) continue // Size not matched, remove from queue
                        // Show Last Page Ad in the container
                        showLastPage(data as LastPageAdContent, container)
                    }
                }
                // Keep Banner in Queue
                if (resultLength != i) loadQueue[resultLength] = weakRef
                resultLength++
            }
        }
        // Release unused queue space
        if (resultLength < loadQueue.size) {
            // Removing from the end avoids shifting the remaining elements on each removal.
            var lastIndex = loadQueue.lastIndex
            while (lastIndex >= resultLength) {
                loadQueue.removeAt(lastIndex)
                lastIndex--
            }
        }
    }

    @WorkerThread
    private fun showLastPage(lastPageAd: LastPageAdContent, container: BannerContainer) {
        // Failures are logged rather than thrown, so a queue pass that calls this keeps going.
        try {
            val lastPageNativeAd = LastPageNativeAd(container.context, lastPageAd, getWaterfallManager())
            container.showContent(BannerContent(lastPageNativeAd, this))
        } catch (e: Throwable) {
            ErrorLogger.log(e, LogMessages.concat("Banner LastPage impression error", ": "), "CAS", e)
        }
    }

    @WorkerThread
    fun removeViewsOfSize(size: AdSize) {
        // Destroys and drops every queued container whose size equals size, whatever the unit's
        // own size.
        processQueue(1, size)
    }

    @WorkerThread
    fun loadIntoContainer(container: BannerContainer, content: BannerContent?) {
        // Drops any earlier entry for this container first, so after the add below it is queued
        // only once.
        processQueue(2, container)
        if (container.size != this.adSize) {
            LogPrinter.print(getLogName(), ' ', "Try load not match ad size", 5, "CAS")
            return
        }
        val manager = getManager()
        if (manager == null || container.getManager() != manager) {
            LogPrinter.print(getLogName(), ' ', "Try load not match mediation manager", 5, "CAS")
            return
        }
        content?.notifyImpressionComplete()
        // The container is queued before the enabled check, so a disabled banner type still leaves
        // it queued with an error set.
        loadQueue.add(WeakReference(container))
        if (!manager.isEnabled(AdType.Banner)) {
            container.setError(AdError(1002))
            return
        }
        container.getContext()?.let {
            setContext(it)
        }
        // The last page ad is shown straight away only for an unpaused container and only when
        // there are waterfall or bidding units to load.
        if (!container.isPaused() && (getWaterfallManager().getUnits().isNotEmpty() || getBiddingManager().getBidUnits().isNotEmpty())) {
            manager.getLastPageAd()?.let { lpa ->
                showLastPage(lpa, container)
            }
        }
        resetState()
        loadAd()
    }

    /**
     * Builds a unit with the same type, size and manager, then reads loadQueue entries through
     * p_2.A until it yields null, handing each live container to the new unit with no previous
     * content, and finally destroys this unit.
     */
    fun copyWith(data: InitConfig, floors: FloatArray): BannerUnit {
        val unit = BannerUnit(getAdType(), data, floors, this.adSize)
        unit.setManager(getManager())
        var weakRef: WeakReference<BannerContainer>?
        var container: BannerContainer?
        while (p_2.A(loadQueue).also { weakRef = it } != null) {
            container = weakRef?.get()
            if (container != null) {
                unit.loadIntoContainer(container, null)
            }
        }
        destroy()
        return unit
    }

    override fun createCopy(data: InitConfig, floors: FloatArray): MediationRequest {
        return copyWith(data, floors)
    }

    @WorkerThread
    override fun onRequestFailed(code: Int) {
        // When the manager has a last page ad it is shown in matching containers instead of an
        // error; otherwise matching containers get the error and those without content leave the
        // queue.
        super.onRequestFailed(code)
        getManager()?.getLastPageAd()?.let { lpa ->
            processQueue(3, lpa)
            return
        }
        processQueue(0, AdError(code))
    }

    override fun getSettings(): AdSize {
        return this.adSize
    }

    override fun getLogName(): String {
        return LogBuilder.create("Banner").append(this.adSize).toString()
    }

    @WorkerThread
    override fun completeLoad() {
        super.completeLoad()
        var weakRef: WeakReference<BannerContainer>?
        var container: BannerContainer?
        while (p_2.A(loadQueue).also { weakRef = it } != null) {
            container = weakRef?.get()
            if (container == null) continue
            if (container.size == this.adSize &&
                container.getManager() == getManager()
            ) {
                val info = takeBestUnit(true)
                val adView = info as? BannerAgent
                if (adView != null) {
                    if (adView.getView() != null) {
                        container.showContent(BannerContent(adView, this))
                        // More containers are waiting, so another load starts for the next one.
                        if (loadQueue.isNotEmpty()) { // Queue not empty, keep loading
                            resetState()
                            loadAd()
                        }
                        return
                    }
                    adView.warning("Show failed: view is Null")
                    adView.setErrorDelay("View is Null", 120000L)
                    adView.safeDisposeAd()
                } else {
                    LogPrinter.print(getLogName(), ' ', "Loaded invalid banner", 5, "CAS")
                }
                loadIntoContainer(container, null)
                return
            } else {
                val message = LogBuilder.create("Invalid view removed from queue with size ")
                    .append(container.size)
                    .append(" and manager ")
                    .append(container.getManager()?.getAppId())
                    .toString()
                Log.println(Log.WARN, "CAS", getLogName() + " " + message)
                container.destroy()
            }
        }
        // Reached only when no live, matching container was found for the loaded ad.
        val logName = getLogName()
        if (CoreSettings.isNativeDebugMode) {
            LogPrinter.print(logName, ' ', "Loaded but listener of Banner Container is not found", 3, "CAS")
        }
    }
}
