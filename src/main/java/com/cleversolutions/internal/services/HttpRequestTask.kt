/*
 * Executes an OkHttp request on a background thread and delivers the HttpResult on the worker
 * thread. Each exchange uses two tasks. The first holds a request builder, and its run performs
 * the call. The second holds only the result and is posted to the worker; its run invokes the
 * ResponseCallback and, for bid requests, parses the body as JSON for the BidListener. The public
 * constructors add common headers, and the bid variant also adds OpenRTB version and User-Agent
 * headers.
 */
package com.cleversolutions.internal.services

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidListener
import com.cleversolutions.basement.AppThreads
import okhttp3.Request

internal class HttpRequestTask private constructor(
    private val connection: Request.Builder?,
    private val response: HttpResult?,
    private val callback: ResponseCallback?,
    private val listener: BidListener?
) : Runnable {

    constructor(connection: Request.Builder, callback: ResponseCallback?)
            : this(
        connection
            .header("Accept-Charset", "UTF-8")
            .header("Accept-Language", "en-US"),
        null, callback, null
    )

    constructor(connection: Request.Builder, listener: BidListener?, callback: ResponseCallback?)
            : this(
        connection
            .header("Accept-Charset", "UTF-8")
            .header("Accept-Language", "en-US")
            .header("x-openrtb-version", "2.5")
            .header("User-Agent", buildString {
                append("CAS/")
                append(CAS.version)
            }),
        null, callback, listener
    )

    /**
     * If scheduling throws, the error is delivered synchronously on the calling thread as a result
     * with status 0.
     */
    fun enqueue() {
        runCatching {
            connection?.let { AppThreads.execute(this) }
        }.onFailure {
            HttpRequestTask(
                connection = null,
                response = HttpResult(0, error = it),
                callback = callback,
                listener = listener
            ).run()
        }
    }

    override fun run() {
        // Result phase: the callback runs first, then the listener. A missing or unparsable body
        // becomes a BidError carrying the status code and the error text.
        response?.let {
            callback?.onResponse(it)
            listener?.let { listener ->
                val json = it.parseJson()
                if (json != null) listener.onBidResponse(json)
                else listener.onBidError(BidError(it.statusCode, "${it.error}"))
            }
            return
        }

        connection?.let {
            var builder = it
            val request = builder.build()
            // Content-Type is added only for requests that have a body, which means rebuilding the
            // request.
            if (request.body != null) {
                builder = builder.header("Content-Type", "application/json; charset=utf-8")
                builder.build()
            } else request
        }?.let { request ->
            val client = CoreSettings.instance.httpClient
            val call = client.newCall(request)
            // Kept outside the lambda so that an exception while reading the body still reports
            // the received status. It stays 0 if execute itself fails.
            var responseHeader = 0
            val result = kotlin.runCatching {
                call.execute().use {
                    responseHeader = it.code
                    HttpResult(
                        statusCode = responseHeader,
                        headers = it.headers.newBuilder().build(),
                        body = if (responseHeader != 204 && responseHeader != 304)
                            it.body?.bytes() else ByteArray(0)
                    )
                }
            }.getOrElse {
                HttpResult(statusCode = responseHeader, error = it)
            }
            // Delivery always happens on the worker thread, through a new task that carries only
            // the result.
            AppThreads.postToWorker(HttpRequestTask(null, result, callback, listener))
        }
    }

    interface ResponseCallback {
        fun onResponse(response: HttpResult)
    }
}
