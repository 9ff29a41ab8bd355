/*
 * Base for network-specific ad agents: it runs one network's load and show flow and reports
 * results to the owning mediation host and its listeners. beginRequest calls requestAd on a
 * worker, and the subclass answers through onAdLoaded or onAdFailedToLoad. Both post to a worker
 * and end in onRequestSuccess or onRequestFailed, which set errorCode and notify the host and the
 * load listener. tryShowFullscreenAd stores the content listener and posts showAd to the main
 * thread; shown, click, close and revenue events are then forwarded to that listener. Every thread
 * hop is a MainThreadAction keyed by one of the action ids below.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.AdsUtils
import com.cleversolutions.internal.ManagerRef
import com.cleversolutions.internal.UnknownNetworkWrapper
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.InfoListener
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.UnitInfo
import com.cleversolutions.internal.services.NetworkRegistry
import com.cleversolutions.internal.services.ServiceHub
import com.cleversolutions.targetad.AdShowException
import java.util.concurrent.Callable

abstract class MediationAgent : NetworkAgent(UnitInfo()),
    InitializationListener2 {

    /**
     * Action ids dispatched by MainThreadAction; ACT_MAIN_DESTROY_CALLED is handled only by its
     * call method, and all the others by run.
     */
    companion object {
        private const val ACT_WORKER_AD_LOADED = 0
        private const val ACT_MAIN_AD_CLOSED = 4
        private const val ACT_MAIN_INIT_CALLED = 11
        private const val ACT_WORKER_SHOW_FAILED = 12
        private const val ACT_MAIN_SHOW_CALLED = 13
        private const val ACT_MAIN_DESTROY_CALLED = 22
    }

    /**
     * Starts at -1.0 for "no price". initManager replaces it only for prices above -0.1, and
     * setFooterECPM sets exactly -0.1.
     */
    final override var cpm = -1.0

    /**
     * Receives the callbacks of the shown ad content.
     */
    internal var contentListener: AdContent? by ManagerRef<AdContent>(null)

    /**
     * Receives the result of the ad request.
     */
    internal var loadListener: InfoListener? by ManagerRef<InfoListener>(null)

    /**
     * 0 after a reset or dispose, -1 after a successful load, and otherwise the failure code given
     * to onRequestFailed; isAdCached depends on it.
     */
    internal var errorCode: Int = 0

    /**
     * Set by onAdShownNotPaid; nothing in this class clears it.
     */
    var isWaitForPayments = false

    val adSettings: AdSettings
        get() = CAS.settings

    val contextService: ContextService
        get() = ServiceHub.contextService

    val privacySettings: PrivacySettings
        get() = ServiceHub.privacySettings

    val userID: String
        get() = ServiceHub.userId

    /**
     * Called by beginRequest on a worker after the base request step; the subclass reports the
     * outcome through onAdLoaded or an onAdFailedToLoad overload.
     */
    @WorkerThread
    protected abstract fun requestAd()

    /**
     * Run on the main thread by the ACT_MAIN_SHOW_CALLED action; any throw from it is routed to
     * showFailed.
     */
    @MainThread
    @Throws(AdShowException::class)
    protected abstract fun showAd()

    @WorkerThread
    final override fun beginRequest() {
        super.beginRequest()
        requestAd()
    }

    /**
     * On a worker, the error goes to the content listener's onShowFailed, or a warning is logged
     * when no listener is set.
     */
    open fun showFailed(error: String) {
        AppThreads.postToWorker(MainThreadAction(ACT_WORKER_SHOW_FAILED, error))
    }

    /**
     * If onRequestMainThread throws, the exception text becomes a load failure with code 0 and a
     * 360 second delay.
     */
    protected fun requestMainThread() {
        AppThreads.postToMainNow(MainThreadAction(ACT_MAIN_INIT_CALLED, null))
    }

    @MainThread
    protected open fun onRequestMainThread() {
    }

    @AnyThread
    override fun isAdCached(): Boolean {
        // True only after a successful load (errorCode -1) while the base status code is 0.
        // disposeAd and tryShowFullscreenAd reset errorCode to 0, so from then on this reports
        // false.
        return errorCode == -1 && statusCode == 0
    }

    @WorkerThread
    open fun disposeAd() {
        // Resetting errorCode makes isAdCached false for the disposed ad.
        errorCode = 0
        log("Disposed", true)
    }

    /**
     * Passes the ad object to [onDestroyMainThread] on the main thread.
     * @param instance the instance of an AD object to release the resource.
     */
    @AnyThread
    protected fun destroyMainThread(instance: Any?) {
        // Null instances are skipped. callOnMain is given a timeout argument of 15, and any
        // exception from the call or the wait is logged as a warning.
        if (instance != null) {
            try {
                AppThreads.callOnMain(15L, MainThreadAction(ACT_MAIN_DESTROY_CALLED, instance))
            } catch (e: Throwable) {
                warning(e.toString())
            }
        }
    }

    @MainThread
    protected open fun onDestroyMainThread(target: Any) {
    }

    open fun isShowWithoutNetwork(): Boolean {
        return true
    }

    fun getContext(): Context {
        // Prefers the host's context and falls back to the shared context service when no host is
        // bound.
        return manager?.context ?: ServiceHub.contextService.context
    }

    fun log(message: String) {
        log(message, false)
    }

    fun log(message: String, isShort: Boolean) {
        // Both log overloads go through the host's requestUnit and are dropped while manager is
        // null.
        manager?.requestUnit(message, this, isShort)
    }

    fun warning(message: String) {
        manager?.reportFailure(message, this)
    }

    fun logAnalytics(eventName: String, content: Bundle) {
        ServiceHub.analytics.logEvent(eventName, content)
    }

    fun isDemo(): Boolean {
        return ServiceHub.demoMode == true
    }

    @WorkerThread
    fun initNetwork(net: String) {
        // An unknown network name gets an UnknownNetworkWrapper, so onMediationInitialized is
        // still called.
        val wrapper = NetworkRegistry.adapters[net]
        if (wrapper == null) {
            onMediationInitialized(
                UnknownNetworkWrapper(
                    net
                )
            )
        } else {
            // A ready adapter is answered at once; otherwise this agent is handed to initialize as
            // its InitializationListener2.
            if (wrapper.isInitialized) {
                onMediationInitialized(wrapper)
            } else {
                log("Wait end of initialization $net")
                wrapper.initialize(this)
            }
        }
    }

    /**
     * Agents that call initNetwork have to override this, because the default throws
     * NotImplementedError.
     */
    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        throw NotImplementedError()
    }

    @WorkerThread
    protected fun setFooterECPM() {
        // -0.1 also fails initManager's "price > -0.1" check, so a later initManager call keeps
        // this value.
        cpm = -0.1
        setPriceAccuracy(2)
    }

    fun onAdRevenuePaid(revenue: Double, accuracy: Int) {
        // revenue is multiplied by 1000 so it is on the same scale as cpm. For example, 0.002
        // becomes 2.0, and with cpm 3.0 the change is logged. Revenue of zero or less is reported
        // as 0.0 with accuracy 2.
        val actualRevenue = revenue * 1000.0
        if (actualRevenue < cpm) {
            log("Revenue is changed")
        }
        if (revenue > 0.0) {
            contentListener?.reportImpression(this, revenue, accuracy)
        } else {
            contentListener?.reportImpression(this, 0.0, 2)
        }
    }

    open fun onAdShown() {
        contentListener?.reportShown(this)
    }

    fun onAdClicked() {
        contentListener?.onClick(this)
    }

    fun onAdCompleted() {
        contentListener?.onCompleted()
    }

    open fun onAdClosed() {
        // The close reaches the content listener on the main thread after a delay of 200.
        AppThreads.postToMainDelayed(200L, MainThreadAction(ACT_MAIN_AD_CLOSED, null))
    }

    open fun onAdShownNotPaid() {
        // Shown is reported at once, and the flag records that revenue has not been reported yet.
        isWaitForPayments = true
        contentListener?.reportShown(this)
    }

    open fun onAdLoaded() {
        // Moves to a worker before running onRequestSuccess, whatever thread the subclass calls
        // from.
        AppThreads.postToWorker(MainThreadAction(ACT_WORKER_AD_LOADED, null))
    }

    open fun onAdFailedToLoad(code: Int) {
        // Uses AdsUtils' message for the code and no delay (-1).
        onAdFailedToLoad(null, code, -1f)
    }

    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        // Assigns failure code 3 when only a message is given.
        onAdFailedToLoad(message, 3, delay)
    }

    /**
     * [delay] in seconds is passed on to [onRequestFailed] in milliseconds.
     * A zero delay reports the failure without posting it.
     */
    open fun onAdFailedToLoad(message: String?, code: Int, delay: Float = -1f) {
        val runnable = Runnable {
            // The delay is truncated to whole seconds before scaling: 2.5f becomes 2 and then
            // 2000, and the default -1f gives -1000. A null message falls back to the text for the
            // code.
            onRequestFailed(message ?: AdsUtils.errorMessage(code), code, delay.toLong() * 1000L)
        }
        // Only an exact zero uses postToWorkerNow; every other value, including -1, uses
        // postToWorker.
        if (delay == 0f) {
            AppThreads.postToWorkerNow(runnable)
        } else {
            AppThreads.postToWorker(runnable)
        }
    }

    fun findActivity(): Activity? {
        // Uses the host's context when it is an Activity, otherwise the context service's current
        // activity.
        return (manager?.context as? Activity) ?: ServiceHub.contextService.activity
    }

    @WorkerThread
    internal open fun initManager(manager: MediationHost, price: Double, netInfo: NetworkInfo) {
        // Clears the previous error and binds the host and network info. A price of -1.0 leaves
        // cpm unchanged, while 0.0 sets it.
        error = ""
        this.manager = manager
        this.networkInfo = netInfo
        if (price > -0.1) {
            cpm = price
        }
    }

    @WorkerThread
    internal fun tryShowFullscreenAd(wrapper: FullscreenContent) {
        log("Try show", true)
        // With errorCode at 0, isAdCached reports false while this ad is showing.
        errorCode = 0
        contentListener = wrapper
        AppThreads.postToMainNow(MainThreadAction(ACT_MAIN_SHOW_CALLED, null))
    }

    @WorkerThread
    internal fun safeDisposeAd() {
        // Exceptions from a subclass's disposeAd are logged as a warning and never reach the
        // caller.
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose error: $e")
        }
    }

    @WorkerThread
    final override fun onRequestSuccess() {
        log("Loaded [${getLastResponseTime()} millis]")
        // Must be set before the base call and isAdCached, because isAdCached requires -1.
        errorCode = -1
        super.onRequestSuccess()
        // When a subclass's isAdCached adds a condition, such as BannerAgent requiring a view, a
        // load that fails it becomes failure 1001.
        if (!isAdCached()) {
            onRequestFailed(
                "Loaded but not cached",
                1001,
                -1L
            )
        } else {
            manager?.onUnitReady(this)
            loadListener?.onInfoLoaded(this)
        }
    }

    @WorkerThread
    internal final override fun onRequestFailed(
        message: String, code: Int, delay: Long
    ) {
        log("Failed to load: $message [${getLastResponseTime()} millis]", true)
        // Any code other than -1 makes isAdCached false.
        errorCode = code
        super.onRequestFailed(message, code, delay)
        manager?.onUnitReady(this)
        val listener = contentListener
        // A banner with a content listener keeps its ad and only tells the load listener. Every
        // other case disposes the ad. If a content listener is present, it gets onShowFailed and
        // the load listener is skipped; otherwise the load listener gets onInfoFailed.
        if (this !is BannerAgent || listener == null) {
            safeDisposeAd()
            if (listener != null) {
                listener.onShowFailed(this, message)
                return
            }
        }
        loadListener?.onInfoFailed(this)
    }

    /**
     * Unlike onRequestFailed, a timeout neither disposes the ad nor changes errorCode.
     */
    internal final override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Load timeout", true)
        manager?.onUnitReady(this)
        loadListener?.onInfoFailed(this)
    }

    /**
     * Posted as a Runnable for most actions, and as a Callable through callOnMain for destroy. run
     * has no branch for the destroy id, and call returns false for every other id.
     */
    private inner class MainThreadAction(
        private val actionId: Int,
        private val data: Any?
    ) : Runnable,
        Callable<Boolean> {

        override fun run() {
            try {
                when (actionId) {
                    ACT_WORKER_AD_LOADED -> {
                        onRequestSuccess()
                    }
                    ACT_MAIN_AD_CLOSED -> {
                        contentListener?.onClosed(this@MediationAgent)
                    }
                    ACT_MAIN_INIT_CALLED -> try {
                        onRequestMainThread()
                    } catch (e: Throwable) {
                        onAdFailedToLoad(e.toString(), 0, 360f)
                    }
                    ACT_WORKER_SHOW_FAILED -> {
                        // A local copy, so the null check and the call use the same listener.
                        val contentListener = contentListener
                        if (contentListener != null) {
                            contentListener.onShowFailed(
                                this@MediationAgent,
                                data as String
                            )
                        } else {
                            warning("Show failed skipped because Content Listener is Null")
                        }
                    }
                    ACT_MAIN_SHOW_CALLED -> try {
                        showAd()
                    } catch (e: Throwable) {
                        showFailed(e.toString())
                    }
                }
            } catch (e: Throwable) {
                warning("Action $actionId exception: $e")
            }
        }

        override fun call(): Boolean {
            // Because && short-circuits, the lambda runs only for the destroy id with non-null
            // data; it returns true after onDestroyMainThread.
            return actionId == ACT_MAIN_DESTROY_CALLED && data != null && {
                onDestroyMainThread(data)
                true
            }()
        }
    }

}
