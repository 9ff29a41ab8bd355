/*
 * Describes a failed bid with a code, message and optional raw JSON; the text-only constructor
 * uses code 0 and no JSON.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

class BidError(
    private var code: Int,
    private var message: String,
    private var response: JSONObject?
) {
    constructor(code: Int, message: String) : this(code, message, null)

    constructor(text: String) : this(0, text, null)

    fun getCode() = code

    fun getMessage() = message

    fun getResponse() = response
}
