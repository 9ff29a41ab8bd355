/*
 * Collects manager options through fluent setters that each return the same builder, then creates
 * or reuses an ads manager. The Activity and Application initialize overloads wrap the context in
 * a CurrentActivityHolder and lead to initialize(ContextService). That overload handles secondary
 * processes, an empty ID and an already registered manager before it builds AdsManagerImpl from
 * this builder's fields. Setters must therefore be called before initialize to take effect.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.app.Application
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsManager
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.InitializationResult
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.ProcessUtils
import com.cleversolutions.internal.StubAdsManager
import com.cleversolutions.internal.services.CurrentActivityHolder
import com.cleversolutions.internal.services.NetworkRegistry
import com.cleversolutions.internal.services.ServiceHub

class ManagerBuilderImpl : CAS.ManagerBuilder {

    /**
     * Shares the managerId field with withCasId, so whichever of the two is called last wins.
     */
    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.managerId = managerId
        return this
    }

    var managerId: String = ""
        private set

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        managerId = casId
        return this
    }

    override fun withTestAdMode(value: Boolean): CAS.ManagerBuilder {
        testAdMode = value
        return this
    }

    var testAdMode: Boolean = false
        private set

    /**
     * Resets the mask before OR-ing each flag, so calling it with no types leaves 0 rather than
     * the default 7.
     */
    override fun withAdTypes(vararg types: AdType): CAS.ManagerBuilder {
        enabledAdTypes = 0
        for (type in types) {
            enabledAdTypes = enabledAdTypes or type.flag
        }
        return this
    }

    override fun withEnabledAdTypes(types: Int): CAS.ManagerBuilder {
        enabledAdTypes = types
        return this
    }

    var enabledAdTypes: Int = 7
        private set

    /**
     * A repeated key replaces the earlier value.
     */
    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    val mediationExtras = HashMap<String, String>()

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        completionListener = listener
        return this
    }

    var completionListener: InitializationListener? = null
        private set

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        return this
    }

    fun getConsentFlow(): ConsentFlow? {
        return null
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        userId = userID
        return this
    }

    var userId: String = ""
        private set

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersionName = version
        return this
    }

    var frameworkName: String? = null
        private set

    var frameworkVersionName: String? = null
        private set

    var contextService: ContextService? = null
        private set

    override fun initialize(activity: Activity): AdsManager {
        return initialize(CurrentActivityHolder(activity.application, activity))
    }

    /**
     * Reuses the ContextService kept by an earlier initialize call, if any, instead of creating a
     * holder with no activity.
     */
    override fun initialize(application: Application): AdsManager {
        val context = contextService
        return if (context != null) initialize(context)
        else initialize(CurrentActivityHolder(application, null))
    }

    override fun initialize(contextService: ContextService): AdsManager {
        val app = contextService.getApplication()
        // Outside the main process no real manager is built, and a stub carrying the current ID is
        // returned.
        if (!ProcessUtils.isMainProcess(app)) {
            NetworkRegistry.instance.initSecondProcess(app)
            return StubAdsManager(managerId)
        }
        // Stored before the ID check, so it is kept even when this call ends with an error.
        this.contextService = contextService
        val serviceHub = ServiceHub.instance
        serviceHub.setMediationService(contextService)

        // With an empty ID, test mode substitutes "demo" and continues, a set listener receives an
        // error result with a stub manager, and otherwise the call throws.
        if (managerId.isEmpty()) {
            val errorMessage = "The CAS ID cannot be empty together. " +
                    "You can use BuildConfig.APPLICATION_ID to set CAS ID for your application."
            if (testAdMode) {
                managerId = "demo"
            } else if (completionListener != null){
                val invalidId = "Invalid"
                val errorManager = StubAdsManager(invalidId)
                completionListener?.onCASInitialized(InitializationResult(errorMessage, errorManager))
                return errorManager
            } else {
                throw RuntimeException(errorMessage)
            }
        }

        // A manager already registered under this ID is returned as is. The listener is called at
        // once if that manager has finished initializing, or is added to its initListeners
        // otherwise.
        serviceHub.getManager(managerId)?.also {
            if (serviceHub.isNativeDebugMode) {
                Log.d("CAS", "MediationManager with ID $managerId already initialized")
            }
            completionListener?.also { listener ->
                if (it.isInitialized) listener.onCASInitialized(InitializationResult(null, it))
                else it.initListeners.add(listener)
            }
            return it
        }

        // AdsManagerImpl receives the builder itself and reads the collected options from it.
        return AdsManagerImpl(this)
    }
}
