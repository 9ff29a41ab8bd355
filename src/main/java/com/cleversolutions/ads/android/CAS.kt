package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsManager
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.ManagerSettings
import com.cleversolutions.ads.mediation.ContextProvider
import com.cleversolutions.internal.impl.CasPreferences
import com.cleversolutions.internal.impl.ManagerBuilderImpl

/** Main class for init ads manager */
object CAS {

    /** Ads manager instance, null until one is assigned. */
    @JvmField
    var manager: AdsManager? = null

    /** Interface access to global manager settings. */
    @JvmField
    val settings: AdSettings = CasPreferences()

    /** Interface to view and change the default ads manager settings. */
    @JvmField
    val defaultSettings = ManagerSettings()

    /** Returning a string containing the current version of Clever Ads Solutions. */
    @JvmStatic
    fun getVersion(): String = "3.1.2"

    /** Return builder to config ads manager */
    @JvmStatic
    fun newBuilder(): ManagerBuilder = ManagerBuilderImpl()

    /** Helper builder to create ads manager */
    interface ManagerBuilder {
        /** Changing the [managerId] of the created manager.*/
        fun withManagerId(managerId: String): ManagerBuilder

        /** Set your ID for quick start ads. */
        fun withCasId(casId: String): ManagerBuilder

        /** Appending the completion Listener to notify about init completed from developer side. */
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        /** Changing enabled ad formats after init. */
        fun withEnabledAdTypes(adTypes: Int): ManagerBuilder

        /** Add ad unit for enabling preload manager. */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /** Setting the framework [name] and [version]. */
        fun withFramework(name: String, version: String): ManagerBuilder

        /** Setting the flag to ads manager to use test ads.
         *
         * **Important:** Do not use this method in release builds.
         */
        fun withTestAdMode(enabled: Boolean): ManagerBuilder

        /** Changing the [userId] of the created manager.*/
        fun withUserID(userId: String): ManagerBuilder

        /**
         * Attach current user consent flow.
         */
        fun withConsentFlow(consentFlow: ConsentFlow): ManagerBuilder

        /**
         * Pass extra parameter to all networks.
         * */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /** Initializes the ads manager.
         * @see ManagerBuilder.withCasId
         */
        fun initialize(activity: Activity): AdsManager

        /** Initializes the ads manager.
         * @see ManagerBuilder.withCasId
         */
        fun initialize(application: Application): AdsManager

        /** Initializes the ads manager.
         * @see ManagerBuilder.withCasId
         */
        fun initialize(contextProvider: ContextProvider): AdsManager
    }
}
