package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.mediation.AdapterHolder
import com.cleversolutions.internal.services.CoreSettings
import com.cleversolutions.internal.services.NetworkRegistry
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import org.json.JSONException

/**
 * Adapter used for integration the Network SDK.
 */
abstract class MediationAdapter(val net: String) {

    /**
     * Specified application ID for integrated network SDK.
     */
    var appID: String = ""

    /**
     * An array of ECPM for Ad Types.
     */
    internal val adTypeECPM = floatArrayOf(0f, 0f, 0f)

    /**
     * Internal state of initialize.
     * Same as:
     * 0: Initialized.
     * 1: Not initialized.
     * 2: Waiting for initialization.
     * 4: Initialization canceled by time out.
     * 5: Initialization failed.
     */
    internal var state = 1

    /**
     * Last initialization error message.
     */
    internal var errorMessage: String? = null

    /**
     * Return true if the integration SDK has been initialized and ready for use.
     */
    open val isInitialized: Boolean
        get() = state == 0

    /**
     * Weak references keep listeners from being held alive by the adapter.
     */
    private var listeners: MutableList<WeakReference<InitializationListener2>>? = null

    /**
     * Return the version string of the native ads SDK.
     */
    @WorkerThread
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    /**
     * The Network SDK version where the adapter works correctly.
     *
     * Return the recommended version string of the native ads SDK.
     */
    @WorkerThread
    abstract fun getRequiredVersion(): String

    /**
     * Return version string of current adapter.
     */
    @WorkerThread
    open fun getAdapterVersion(): String {
        return ""
    }

    /**
     * Return error message if verification of SDK not passed.
     */
    @WorkerThread
    open fun getVerifyError(forInit: Boolean): String? {
        // The default ignores forInit. An empty result is treated as passed.
        return getVerifyError()
    }

    /**
     * Return error message if verification of SDK not passed.
     */
    @WorkerThread
    open fun getVerifyError(): String? {
        return ""
    }

    /**
     * Returns error if have issue in integration or `null` when all setup correctly.
     */
    @WorkerThread
    open fun getIntegrationError(context: Context): String? {
        return null
    }

    /**
     * Returns the class of the AdHolder linked to the adapter.
     *
     * Example implementation:
     * ```
     * override fun getNetworkClass(): KClass<*> {
     * return AdvertisingHolder::class
     * }
     * ```
     */
    @WorkerThread
    open fun getNetworkClass(): KClass<*> {
        return AdapterHolder::class
    }

    /**
     * Provides access to global CAS SDK settings.
     */
    val settings: AdSettings
        get() = CAS.settings

    /**
     * Provides access to user settings on consent and age restriction.
     */
    val privacySettings: PrivacySettings
        get() = CoreSettings.preferenceStore

    /**
     * Provides access to user id.
     */
    val userID: String?
        get() = CoreSettings.customData

    /**
     * Provides access to the context service.
     */
    val contextService: ContextProvider
        get() = CoreSettings.mediationService

    /**
     * Method for getting meta-data value.
     */
    fun getMetaData(key: String): String? {
        return CoreSettings.getMetadata(key)
    }

    /**
     * Public method for checking demo ad mode.
     */
    fun isDemoAdMode(): Boolean {
        // A null testAdsMode counts as false.
        return CoreSettings.testAdsMode == true // Cast null to false because Boolean?
    }

    /**
     * Used for disable interstitial auto show on Android 8 and lower.
     */
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        // Bit 0 of configLimit set disables the workaround. For example, 3 gives false and 2 gives
        // true.
        return (CoreSettings.configLimit and 1) != 1
    }

    /**
     * Print into LogCat simple log information.
     */
    fun log(message: String) {
        // Debug level 3 is printed only in native debug mode. Warnings at level 5 are always
        // printed.
        if (CoreSettings.isNativeDebugMode) MediationLogger.log(net, ' ', message, 3, "CAS")
    }

    /**
     * Print into LogCat warning message.
     */
    fun warning(message: String) {
        MediationLogger.log(net, ' ', message, 5, "CAS")
    }

    /**
     * Called when debug mode is changed.
     */
    open fun onDebugModeChanged(enabled: Boolean) {
    }

    /**
     * Called when ad sounds muting is changed.
     */
    open fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    /**
     * Return true to enable early initialization.
     */
    @WorkerThread
    open fun isEarlyInit(): Boolean {
        return false
    }

    /**
     * Prepare network settings before initialization.
     */
    @WorkerThread
    @Throws(JSONException::class)
    open fun prepareSettings(info: NetworkInfo) {
    }

    /**
     * Starts the SDK initialization or notifies the listener about the current state.
     */
    @WorkerThread
    internal fun initialize(listener: InitializationListener2? = null) {
        when {
            isInitialized -> {
                // isInitialized is open, so a subclass may report true while the state differs.
                // The state is aligned to 0 here.
                state = 0
                listener?.onMediationInitialized(this)
            }
            // Already waiting: the listener is queued and called when the result arrives.
            state == 2 -> addListener(listener)
            // Init canceled because state initialize Failed or timed out.
            state == 5 || state == 4 -> listener?.onMediationInitialized(this)
            validateBeforeInit() -> {
                addListener(listener)
                state = 2
                attemptInit()
            }
            // A verification failure sets the state to 5 and tells the listener at once.
            else -> listener?.onMediationInitialized(this)
        }
    }

    @WorkerThread
    private fun addListener(listener: InitializationListener2?) {
        listener ?: return
        val ref = WeakReference(listener)
        // Entries are compared with equals, so a listener is added once. Cleared references are
        // never pruned.
        listeners?.let { arr ->
            if (arr.none { it.get() == listener })
                listeners?.add(ref)
        } ?: run {
            listeners = mutableListOf(ref)
        }
    }

    @WorkerThread
    private fun attemptInit() {
        // Reached again from unlockInitializeNetwork and from delayed retries. It proceeds only
        // while the state is 2 (waiting), so a finished or failed adapter is not restarted.
        if (state != 2) return

        // While this network name is in the lock list, init stays in state 2 with no timeout
        // armed. unlockInitializeNetwork calls attemptInit again.
        NetworkRegistry.netNames?.let { notAllow ->
            if (notAllow.contains(net)) {
                if (CoreSettings.isNativeDebugMode) MediationLogger.log(net, ' ', "Delayed init cause by locked another network", 3, "CAS")
                return
            }
        }
        if (CoreSettings.isNativeDebugMode) MediationLogger.log(
            net, ' ', "Begin init with B[" +
                    "${adTypeECPM[0]}] I[${adTypeECPM[1]}] R[${adTypeECPM[2]}]", 3, "CAS"
        )
        try {
            initMain()

            if (!isInitialized && state == 2) {
                // Arms a 15 second timeout only while still waiting. The callback re-checks, so a
                // result that arrives first, or a failure that changes the state, cancels it in
                // effect.
                AppThreads.postToWorkerDelayed(15000L) {
                    if (!isInitialized && state == 2) {
                        onInitializeTimeout()
                    }
                }
            }
        } catch (ex: ActivityNotFoundException) {
            // A missing Activity is not a failure. The state stays 2 and init is retried when
            // CoreSettings runs the task, or after 2 seconds if postWhenReady declines it.
            if (CoreSettings.isNativeDebugMode) MediationLogger.log(net, ' ', "Delayed init cause Activity not found", 3, "CAS")
            val delayed = Runnable { attemptInit() }
            if (!CoreSettings.postWhenReady(delayed)) {
                AppThreads.postToWorkerDelayed(2000L, delayed)
            }
        } catch (testableException: Throwable) {
            state = 5
            val message: String?
            if (testableException is NoClassDefFoundError || testableException is ClassNotFoundException) {
                message = "SDK Not Found"
            } else {
                Log.e(
                    "CAS", LogMessages.start("$net Initialization failed", ": ")
                        .append(testableException.javaClass.name).toString(), testableException
                )
                message = testableException.message
            }
            errorMessage = message
            notifyListeners()
            // Listeners are notified once with the failure and then dropped.
            listeners = null
        }
    }

    /**
     * Ending method for notify mediation service that this SDK has been initialized or
     * could not be initialized with the error message.
     */
    fun onInitialized(success: Boolean, message: String) {
        // The result is handled on the worker thread whichever thread reports it.
        AppThreads.postToWorkerNow(deferredCompletion(success, message))
    }

    @WorkerThread
    private fun handleInitResult(success: Boolean, message: String) {
        if (success) {
            if (CoreSettings.isNativeDebugMode) MediationLogger.log(net, ' ', "Initialization successes $message", 3, "CAS")
            state = 0
            errorMessage = null
        } else {
            Log.e("CAS", "$net Initialization failed: $message")
            state = 5
            errorMessage = message
            // After 30 seconds a failure returns to state 1, so the next initialize call retries.
            // This is skipped if the state changed meanwhile.
            AppThreads.postToWorkerDelayed(30000L) {
                if (state == 5) {
                    state = 1
                    errorMessage = null
                    if (CoreSettings.isNativeDebugMode) {
                        MediationLogger.log(net, ' ', "Initialization restored", 3, "CAS")
                    }
                }
            }
        }
        notifyListeners()
        // Listeners are dropped only on success. After a failure they stay registered and are
        // notified again by the next result.
        if (success) listeners = null
    }

    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        NetworkRegistry.netNames.let {
            if (it == null) NetworkRegistry.setNetNames(mutableListOf(network))
            else it.add(network)
        }
    }

    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        NetworkRegistry.netNames?.remove(network)
        // Retries the adapter registered under that name. attemptInit returns unless that adapter
        // is still waiting.
        NetworkRegistry.networks[network]?.attemptInit()
    }

    /**
     * Method will be call after init timeout is finished.
     */
    open fun onInitializeTimeout() {
        state = 4
        errorMessage = "canceled by time out"
        Log.e("CAS", "$net Initialization canceled by time out")
        notifyListeners()
    }

    /**
     * Actual networks initialize method.
     */
    @WorkerThread
    @Throws(JSONException::class)
    abstract fun initMain()

    fun onInitializeDelayed() {
        // The default delay is 500 ms.
        onInitializeDelayed(500L)
    }

    /**
     * Ending method for notify mediation service that this SDK has been initialized with delay.
     */
    fun onInitializeDelayed(delayMs: Long) {
        AppThreads.postToWorkerDelayed(
            delayMs, deferredCompletion(true, "")
        )
    }

    protected fun skipInitialize() {
        // Counts as initialized without calling initMain, but only when init never started.
        if (state == 1) state = 0
    }

    @WorkerThread
    private fun notifyListeners() {
        listeners?.forEach {
            it.get()?.onMediationInitialized(this)
        }
    }

    private fun deferredCompletion(success: Boolean, message: String): Runnable {
        return Runnable { handleInitResult(success, message) }
    }

    internal fun validateBeforeInit(): Boolean {
        val errorMessage = try {
            getVerifyError(false)
        } catch (th: Throwable) {
            th.toString()
        }
        // Both null and empty mean verification passed. An exception thrown by verification counts
        // as failure, using its toString.
        if (errorMessage != null && errorMessage.isNotEmpty()) {
            Log.e("CAS", "$net Verification failed: $errorMessage")
            state = 5
            this.errorMessage = errorMessage
            return false
        }
        return true
    }

    @Throws(IllegalAccessException::class, ClassNotFoundException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        // Reads a static field, with a null receiver. A null value yields an empty string.
        return Class.forName(className).getDeclaredField(constName)[null]?.toString().orEmpty()
    }

    open fun initAppOpenAd(settings: String, manager: AdManager): AppOpenAd2? {
        return null
    }

    @WorkerThread
    @Throws(AgentInitException::class, JSONException::class)
    open fun initInterstitial(info: NetworkInfo): MediationAgent? {
        // Unsupported formats throw here, while initBidding returns null instead.
        throw y5.k_2("Format not supported")
    }

    @WorkerThread
    @Throws(AgentInitException::class, JSONException::class)
    open fun initRewarded(info: NetworkInfo): MediationAgent? {
        throw y5.k_2("Format not supported")
    }

    @WorkerThread
    @Throws(AgentInitException::class, JSONException::class)
    open fun initBanner(info: NetworkInfo, size: AdSize): BannerAgent? {
        throw y5.k_2("Format not supported")
    }

    @WorkerThread
    @Throws(JSONException::class)
    open fun initBidding(type: Int, info: NetworkInfo, format: AdSize?): BiddingAgent? {
        return null
    }

    /**
     * adType 1 needs a size. For example, height 250 with mrec gives "banner_rtbMREC", 90 with
     * lead gives "banner_rtbLEAD", 50 gives "banner_rtb", and 49 or less gives null.
     */
    fun getRemoteField(adType: Int, size: AdSize?, mrec: Boolean, lead: Boolean): String? {
        return when (adType) {
            1 -> {
                val height = size?.height ?: return null
                when {
                    mrec && height > 249 -> "banner_rtbMREC"
                    lead && height > 89 -> "banner_rtbLEAD"
                    height > 49 -> "banner_rtb"
                    else -> null
                }
            }
            2 -> "inter_rtb"
            4 -> "reward_rtb"
            else -> null
        }
    }

    open fun onInitSecondProcess(context: Context) {
    }
}
