/*
 * Receives a bid's outcome on a worker thread, either an error or the response JSON.
 */
package com.cleversolutions.ads.bidding

import androidx.annotation.WorkerThread
import org.json.JSONObject

interface BidListener {
    @WorkerThread
    fun onBidError(error: BidError)

    @WorkerThread
    fun onBidResponse(response: JSONObject)
}
