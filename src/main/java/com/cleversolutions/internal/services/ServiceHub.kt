package com.cleversolutions.internal.services

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.impl.e_2
import com.cleversolutions.internal.impl.f_2
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Central registry for SDK-wide shared services.
 */
object ServiceHub {

    var nativeDebugMode = false
        private set

    /** True if test ads mode is active; null until resolved. */
    var testAdsMode: Boolean? = null
        private set

    /** True if a registered test device was matched. */
    var testDeviceListed = false
        private set

    /** Count of recorded impressions. */
    var impressionDepth = 0
        private set

    /** Total ad revenue in micro-units. */
    var impressionRevenue = 0L
        private set

    /**
     * Provides the global Context.
     * Initialized with a placeholder until a real service is set.
     */
    var contextService: com.cleversolutions.ads.mediation.b_2 = h_2(null, null)
        private set

    /**
     * Provides current network connectivity state
     */
    var networkState: o_2 = l_2(null)
        private set

    /**
     * Registered as the application's activity lifecycle callbacks
     * when the first context service is set.
     */
    val activityCallbacks = g_2()

    val consentManager = com.cleversolutions.internal.consent.a_2()

    val adBuffer = b_2()

    val preferenceStore = s_2()

    val deviceInfo = q_2()

    @SuppressLint("StaticFieldLeak")
    private var picasso: Picasso? = null

    /** Shared OkHttp client. */
    val httpClient = OkHttpClient()

    var configHolder: c_2? = null

    var ready: Boolean = false
        private set

    fun setReady() {
        ready = true
    }

    /** Shared decimal formatter with up to six fraction digits. */
    val decimalFormat = DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).apply {
        maximumFractionDigits = 6
    }

    /**
     * Weak references let managers be collected; getManager then returns null for that id.
     */
    private val managersById = ConcurrentHashMap<String, WeakReference<f_2>>()

    private val metadata = ConcurrentHashMap<String, String>()

    var customData = ""
        private set

    @WorkerThread
    fun flushMainQueue() {
        if (!isAdsAvailable()) {
            com.cleversolutions.internal.b_2.g(mainThreadQueue)
        }
    }

    fun isAdsAvailable(): Boolean {
        return activityCallbacks.h() || consentManager.c()
    }

    private fun dispatchPending() {
        k_2.i()
    }

    fun getManager(managerID: String): f_2? {
        return managersById[managerID]?.get()
    }

    /**
     * Increments impression depth and adds revenue.
     *
     * @param context Context to access the preference store.
     * @param revenue Value in currency units.
     */
    fun addImpressionRevenue(context: Context, revenue: Double) {
        try {
            val pref = r_2.b(context)
            val editor = pref.edit()
            // Depth counts every call, including those with zero or negative revenue.
            editor.putInt("prefs_impression_depth", ++impressionDepth)
            if (revenue > 0.0) {
                // Revenue is scaled to micro-units before being added, so 0.25 contributes about
                // 250000.
                impressionRevenue += k6.a_2.e(revenue * 1_000_000)
                editor.putLong("prefs_impression_revenue", impressionRevenue)
            }
            editor.apply()
        } catch (e: Throwable) {
            com.cleversolutions.ads.bidding.h_2.a(e,
                com.cleversolutions.ads.bidding.g_2.a("Edit CAS Prefs failed", ": "), "CAS", e)
        }
    }

    /**
     * Sets a new mediation service and registers its lifecycle.
     *
     * @param service The new service instance.
     */
    fun setMediationService(service: com.cleversolutions.ads.mediation.b_2) {
        // Setting the same service again is ignored, so callbacks are not registered twice.
        if (service == contextService) return
        // Lifecycle callbacks go on service.a() only while the current service's b() is null;
        // otherwise the old service is detached from activityCallbacks instead.
        if (contextService.b() == null) {
            service.a().registerActivityLifecycleCallbacks(activityCallbacks)
        } else (contextService as? a_2)?.let { old ->
            activityCallbacks.d().d(old)
        }
        contextService = service
        (service as? a_2)?.let { new ->
            activityCallbacks.d().a(new)
        }
    }

    /**
     * Applies builder settings and loads stored impression stats.
     */
    fun applyConfig(builder: e_2) {
        // An empty value never overwrites custom data that is already set.
        builder.j().takeIf { it.isNotEmpty() }?.let { customData = it }
        // Keys are merged, so an entry with the same key replaces the old one and other keys are
        // kept.
        for ((key,value) in builder.h()) {
            metadata[key] = value
        }
        // The new service is applied first so that the preferences below are read through its
        // context.
        builder.c()?.let { setMediationService(it) }
        val app = contextService.context
        try {
            val pref = r_2.b(app)
            val editor = pref.edit()
            // Stored values replace the in-memory counters; the current counters are the defaults
            // when a key is absent.
            impressionDepth = pref.getInt("prefs_impression_depth", impressionDepth)
            impressionRevenue = pref.getLong("prefs_impression_revenue", impressionRevenue)
            preferenceStore.f(pref, editor)
            editor.apply()
        } catch (e: Throwable) {
            com.cleversolutions.ads.bidding.h_2.a(e,
                com.cleversolutions.ads.bidding.g_2.a("Edit CAS Prefs failed", ": "), "CAS", e)
        }
        // Network state is built only once, while d() is null; on failure the previous state stays
        // in place.
        if (networkState.d() == null) {
            try {
                networkState = n_2(app, com.cleversolutions.basement.c_2.b())
            } catch (e: Throwable) {
                com.cleversolutions.ads.bidding.h_2.a(e,
                    com.cleversolutions.ads.bidding.g_2.a("NetworkStateManager", ": "), "CAS", e)
            }
        }
        k_2.b()
        consentManager.b(builder)
    }

    /** Registers a manager and sets it on CAS. */
    fun registerManager(manager: f_2) {
        CAS.d = manager
        managersById[manager.h()] = WeakReference(manager)
    }

    /**
     * Enables or disables SDK debug mode.
     * @param enabled true to enable native debug mode.
     */
    @AnyThread
    fun setNativeDebugMode(enabled: Boolean) {
        if (nativeDebugMode == enabled) return
        Log.w("CAS", "Native debug mode changed to $enabled")
        nativeDebugMode = enabled
        com.cleversolutions.basement.c_2.g {
            dispatchPending()
        }
    }

    /** Returns true if test ads mode is active or registered. */
    fun resolveTestMode(context: Context, testMode: Boolean): Boolean {
        // The first call fixes the result; later calls return it whatever testMode they pass.
        testAdsMode?.let { return it }
        testAdsMode = testMode
        if (testMode) return true
        // Without a device id the result stays cached as false.
        val id = deviceInfo.h(context) ?: return false
        for (registeredId in CAS.b.a()) {
            if (id == registeredId) {
                Log.w("CAS", "Test ads mode is activated because your device is listed for testing.")
                testAdsMode = true
                testDeviceListed = true
                break
            }
        }
        if (testAdsMode == false) {
            Log.i("CAS", deviceInfo.p())
            return false
        }
        return true
    }

    @WorkerThread
    fun postWhenReady(action: Runnable): Boolean {
        // Routes are tried in order; false is returned only when neither route applies and
        // networkState.b() is true.
        when {
            isAdsAvailable() -> mainThreadQueue.a(action)
            com.cleversolutions.internal.content.e_2.e.d() -> com.cleversolutions.internal.content.e_2.w().a(action)
            else -> {
                if (networkState.b()) {
                    return false
                }
                networkState.e(action)
            }
        }
        return true
    }

    /** Retrieves a stored metadata value. */
    fun getMetadata(key: String): String? = try {
        metadata[key]
    } catch (e: Throwable) {
        com.cleversolutions.ads.bidding.h_2.a(e,
            com.cleversolutions.ads.bidding.g_2.a("Get CAS Metadata", ": "), "CAS", e)
        null
    }

    /** Applies the manager's settings to the shared services. */
    @WorkerThread
    fun onManagerReady(manager: f_2) {
        val settings = manager.v()
        // A non-positive value leaves the previous limit unchanged.
        if (settings.q > 0) {
            configLimit = settings.q
        }
        val app = contextService.context
        deviceInfo.e(app, settings, manager.h())
        (CAS.b as com.cleversolutions.internal.impl.a_2).m(app, settings)
        adBuffer.e(settings)
        preferenceStore.g(settings)
        consentManager.e()
    }

    var configLimit = 0
        private set

    /** Lazily creates the shared Picasso instance. */
    fun getPicasso(): Picasso {
        var instance = picasso
        if (instance == null) {
            // The application context keeps the cached instance from holding on to an Activity.
            instance = Picasso.Builder(contextService.context.applicationContext).build()
            picasso = instance
        }
        return instance
    }

    private val mainThreadQueue = com.cleversolutions.basement.b_2<Runnable>()

}
