/*
 * Holds the status, headers, body bytes or error of one HTTP exchange.
 */
package com.cleversolutions.internal.services

import okhttp3.Headers
import org.json.JSONObject
import org.json.JSONTokener
import q6.d

internal class HttpResult(
    val statusCode: Int,
    val headers: Headers = Headers.Builder().build(),
    val body: ByteArray? = null,
    val error: Throwable? = null
) {
    /**
     * Returns null for a null body or a parse failure, and an empty object for an empty body. A
     * top-level value that is not an object, such as an array, is wrapped under the key data.
     */
    fun parseJson(): JSONObject? = body?.runCatching {
        if (isEmpty())
            JSONObject()
        else {
            val rez = JSONTokener(String(this, d.b)).nextValue()
            if (rez is JSONObject) rez else JSONObject().put("data", rez)
        }
    }?.getOrNull()

}
