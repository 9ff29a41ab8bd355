/*
 * Carries an auction result to a bidder as a code, price and network name.
 */
package com.cleversolutions.ads.bidding

class AuctionNotice(
    private val code: Int,
    private val price: Double,
    private val network: String
) {
    fun getNetwork() = network

    fun getPrice() = price

    fun getCode() = code
}
