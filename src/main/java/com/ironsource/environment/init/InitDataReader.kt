/*
 * Returns the JSON object that m_2.a builds from a copy of a_2's key list; a JSONException from
 * that call reaches the caller.
 */
package com.ironsource.environment.init

import com.ironsource.environment.init.a_2
import com.ironsource.mediationsdk.m_2
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class InitDataReader {
    private val initKeys = ArrayList(a_2().a)
    private val globalDataReader = m_2()

    @Throws(JSONException::class)
    fun getInitData(): JSONObject {
        return globalDataReader.a(initKeys)
    }
}
