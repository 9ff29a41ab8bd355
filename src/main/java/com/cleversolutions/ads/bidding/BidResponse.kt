/*
 * Holds one bid chosen from an auction response and builds its notification URLs. The burl, nurl
 * and lurl fields of the bid JSON have their auction macros filled in by fillMacros with the
 * clearing price. The win and loss URLs share one flag, so only the first call to buildWinUrl or
 * buildLossUrl returns a URL.
 */
package com.cleversolutions.ads.bidding

import com.cleversolutions.internal.services.Session
import org.json.JSONObject
import java.util.Locale

class BidResponse(
    private val json: JSONObject? = null,
    private val seatId: String = "",
    private val bidId: String = "",
    currency: String = "",
    private val price: Double = 0.0,
    private val adm: String = ""
) {

    /**
     * Starts true and is cleared by the first win or loss URL built; billing URLs ignore it.
     */
    private var consumed = true
    /**
     * Price-only bid with no JSON: every URL builder returns null, and so do getId and getAdId.
     */
    constructor(price: Double) : this(null, "", "", "", price, "")

    private fun fillMacros(url: String, auctionWin: Double, code: Int): String {
        val impId = json?.optString("impid") ?: ""
        // Ratio of clearing price to bid price, with a price below 0.00001 replaced by 1.0 as
        // divisor; e.g. auctionWin 2.0 and price 0.5 give 4.0.
        val auctionLoss = auctionWin / if (price < 0.00001) 1.0 else price
        return url
            .replace("\${AUCTION_ID}", impId)
            .replace("\${AUCTION_IMP_ID}", impId)
            .replace("\${AUCTION_BID_ID}", bidId)
            .replace("\${AUCTION_SEAT_ID}", seatId)
            .replace("\${AUCTION_AD_ID}", getAdId() ?: "")
            .replace("\${AUCTION_CURRENCY}", "USD")
            .replace("\${AUCTION_PRICE}", Session.formatForPrice.format(auctionWin))
            .replace("\${AUCTION_MBR}", Session.formatForPrice.format(auctionLoss))
            .replace("\${AUCTION_LOSS}", String.format(Locale.ENGLISH, "%d", code))
    }

    fun buildBillingUrl(auctionWin: Double): String? {
        val url = json?.optString("burl")
        return if (url.isNullOrEmpty()) null
        else fillMacros(url, auctionWin, 0)
    }

    fun buildLossUrl(code: Int, auctionWin: Double): String? {
        if (!consumed) return null
        consumed = false
        val url = json?.optString("lurl")
        return if (url.isNullOrEmpty()) null
        else fillMacros(url, auctionWin, code)
    }

    fun buildWinUrl(auctionWin: Double): String? {
        if (!consumed) return null
        consumed = false
        val url = json?.optString("nurl")
        return if (url.isNullOrEmpty()) null
        else fillMacros(url, auctionWin, 0)
    }

    fun getPrice() = price

    fun getId() = json?.optString("id")

    fun getAdm() = adm

    fun getAdId() = json?.optString("adid")

    fun getJson() = json

}
