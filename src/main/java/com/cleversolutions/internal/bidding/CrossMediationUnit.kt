/*
 * A bidding unit for another mediation that never has cached content and cannot create an agent.
 * Each bid request fails at once with the mediation's name.
 */
package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkInfo

class CrossMediationUnit(data: NetworkInfo, val mediation: String) :
    BiddingAgent(0, data) {

    override fun createAgent(): MediationAgent {
        throw NotImplementedError()
    }

    override val isAdCached: Boolean
        get() = false

    override fun buildRequest(request: BidRequest) {
        failWith("Cross mediation: $mediation")
    }

}
