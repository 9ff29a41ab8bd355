/*
 * Presents a Network to the FairBid SDK with no ad capabilities, activities, permissions or
 * credentials, reports it as not on board, and uses "0" for both version strings. Lifecycle,
 * consent and mute calls are accepted and ignored, so the adapter names its network without
 * serving ads itself.
 */
package com.cleversolutions.adapters.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import java.util.EnumSet

internal class FairBidNetworkAdapter(net: Network) : NetworkAdapter() {

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        // An empty set, so no ad type is claimed by this adapter.
        return EnumSet.noneOf(Constants.AdType::class.java)
    }

    private val network: Network = net

    override fun getNetwork() = network

    override fun onInit() {
        // Stub
    }

    override fun onStart() {
        // Stub
    }

    override fun setGdprConsent(gdprConsent: Int) {
        // Stub
    }

    override fun muteAdsOnStart(mute: Boolean) {
        // Stub
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        TODO()
    }

    override fun getActivities() = mutableListOf<String>()

    override fun getIconResource() = 0

    override fun getPermissions() = mutableListOf<String>()

    override fun getMinimumSupportedVersion() = "0"

    override fun getMarketingVersion() = "0"

    /**
     * Together with isOnBoard returning false, credentials and on-board status are both reported
     * as absent.
     */
    override fun areCredentialsAvailable() = false

    override fun isOnBoard() = false

    override fun getCredentialsInfo() = mutableListOf<String>()
}
