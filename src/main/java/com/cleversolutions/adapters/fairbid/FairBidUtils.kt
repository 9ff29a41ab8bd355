/*
 * Holds FairBid helpers that read and change state inside the mediation SDK. registerAdapters
 * builds one instance of each adapter class from the scanner and stores either that instance or a
 * FairBidNetworkAdapter under its class. It decides by looking up the network's name in
 * networkNames and then in connectedNetworks, so connectedNetworks must be filled before it runs.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import android.content.Context
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterScanner

/**
 * Display names keyed by Network; a network missing here always gets the FairBid wrapper, whatever
 * connectedNetworks holds.
 */
val networkNames = hashMapOf(
    Network.META to "Facebook",
    Network.FYBERMARKETPLACE to "Fyber",
    Network.ADCOLONY to "AdColony",
    Network.PANGLE to "Pangle",
    Network.MINTEGRAL to "Mintegral",
    Network.VUNGLE to "Vungle",
    Network.INMOBI to "InMobi",
    Network.MYTARGET to "myTarget",
    Network.TAPJOY to "Tapjoy",
    Network.ADMOB to "AdMob"
)

val connectedNetworks = hashSetOf<String>()

fun getBannerByPlacement(placement: String): BannerView? {
    // Non-numeric placements such as "main" give null; "42" becomes the key 42 for the lookup.
    placement.toIntOrNull()?.let {
        return MediationManager.instance.bannerController.f[it]
    }
    return null
}

fun registerAdapters() {
    // A failure for one class, such as a missing no-argument constructor, is swallowed and the
    // loop moves on to the next class.
    AdapterScanner.a().forEach { klass ->
        try {
            klass.getConstructor().newInstance().let { adapter ->
                val network = adapter.network
                val name = networkNames[network]
                val adapters = NetworkAdapter.j
                // Networks missing from connectedNetworks get a FairBidNetworkAdapter in place of their own adapter
                adapters[klass] = if (name == null || name !in connectedNetworks) {
                    FairBidNetworkAdapter(network)
                } else {
                    adapter
                }
            }
        } catch (ignored: Throwable) {
        }
    }
}

fun markTestSuiteDisplayed(activity: Activity) {
    activity.getSharedPreferences("testsuite_preferences", Context.MODE_PRIVATE).edit()
        .putBoolean("was_displayed", true)
        .putString("last_fairbid_version", "3.36.0")
        .apply()
}

fun BannerView.setBannerRefreshMode(mode: BannerOptions.RefreshMode) {
    // Any exception here is swallowed and the refresh mode stays as it was.
    try {
        internalBannerOptions.refreshMode = mode
    } catch (ignored: Throwable) {
    }
}
