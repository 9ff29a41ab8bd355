/*
 * Supplies a bid request builder with test mode, floor price, network name, context and adapter
 * version. Each write method appends one section to the given JSONStringer and returns it so the
 * calls can be chained. Any of them may throw JSONException, which BiddingAgent.buildRequest also
 * declares.
 */
package com.cleversolutions.ads.bidding

import android.content.Context
import org.json.JSONException
import org.json.JSONStringer

interface BidRequest {
    fun isTestMode(): Boolean

    fun getBidFloor(): Double

    fun getNetworkName(): String

    fun getContext(): Context

    @Throws(JSONException::class)
    fun writeDeviceInfo(json: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun writeAppInfo(json: JSONStringer): JSONStringer

    fun getAdapterVersion(): String

    @Throws(JSONException::class)
    fun writeGeoInfo(json: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun writeRegsInfo(json: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun writeUserInfo(json: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun writeImpInfo(json: JSONStringer): JSONStringer

    @Throws(JSONException::class)
    fun writeSourceInfo(json: JSONStringer): JSONStringer
}
