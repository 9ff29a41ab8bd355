/*
 * Mediation agent for a last page ad whose content is already available. requestAd reports loaded
 * at once, and showAd passes this agent to LastPageActivity through LastPageHolder.
 */
package com.cleversolutions.internal.lastpagead

import android.app.Activity
import android.content.Intent
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.mediation.UnitInfo
import com.cleversolutions.internal.services.ServiceHub

internal class LastPageAd(
    val content: LastPageAdContent,
    manager: MediationHost
) : MediationAgent() {

    init {
        // The unit is labelled WithNet or NoNet according to connectivity when the agent is
        // constructed, and it is priced at 0.0.
        initManager(manager, 0.0, UnitInfo("LastPage",
            if (ServiceHub.networkState.isConnected()) "WithNet" else "NoNet",
            12
        ))
        setPriceAccuracy(2)
    }

    override fun isAdCached() = true

    override fun disposeAd() {
        super.disposeAd()
        LastPageHolder.currentAd = null
    }

    override fun getVersionInfo() = ""

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd() {
        try {
            val activity: Activity = findActivity()
            // Stored before the activity starts, because the activity reads the holder when it is
            // constructed. Cleared again if the launch throws.
            LastPageHolder.currentAd = this@LastPageAd
            activity.startActivity(Intent(activity, LastPageActivity::class.java))
        } catch (t: Throwable) {
            LastPageHolder.currentAd = null
            showFailed(t.toString())
        }
    }
}
