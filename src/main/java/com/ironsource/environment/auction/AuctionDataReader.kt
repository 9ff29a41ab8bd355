/*
 * Returns the JSON that m_2.a builds from a copy of a_2's key list, with its "md" object passed
 * through b_2.a.
 */
package com.ironsource.environment.auction

import com.ironsource.environment.auction.a_2
import com.ironsource.environment.c.b_2
import com.ironsource.mediationsdk.m_2
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class AuctionDataReader {
    private val auctionKeys = ArrayList(a_2().a)
    private val globalDataReader = m_2()

    @Throws(JSONException::class)
    fun getAuctionData(): JSONObject {
        val data = globalDataReader.a(auctionKeys)
        // A missing "md" gives null from optJSONObject, and a null result from b_2.a leaves the
        // entry as it was.
        b_2.a(data.optJSONObject("md"))?.let {
            data.put("md", it)
        }
        return data
    }
}
