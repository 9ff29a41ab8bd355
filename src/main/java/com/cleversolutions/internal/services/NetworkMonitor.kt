/*
 * Tracks whether the device is online by listening for ConnectivityManager callbacks and holds
 * tasks back until it is. Status and type checks are delegated to a ConnectionProvider; each
 * callback re-queries it and, only on a change to connected, posts this object to a worker thread,
 * whose run executes the queued tasks.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.basement.ObserverList
import com.cleversolutions.internal.AdsUtils

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class NetworkMonitor(
    context: Context?,
    handler: Handler
) : ConnectivityManager.NetworkCallback(), NetworkState, Runnable {

    private val connectionProvider = ConnectionProvider(context)
    private var taskQueue = ObserverList<Runnable>()
    /**
     * Seeded by a direct query; this relies on connectionProvider being declared above so it is
     * already built.
     */
    private var connected = connectionProvider.isConnected()

    init {
        // Without a ConnectivityManager no callback is registered, so connected keeps its first
        // value and tasks added while offline keep waiting.
        getConnectivityManager()?.let { cm ->
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // From API 26 callbacks are delivered on the given handler; earlier ones use the
            // system default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Since Android 8.0 (API 26)
                cm.registerNetworkCallback(request, this, handler)
            } else {
                cm.registerNetworkCallback(request, this)
            }
        }
    }

    override fun isConnected() = connected

    override fun getConnectionType() = connectionProvider.getConnectionType()

    override fun getConnectivityManager() = connectionProvider.getConnectivityManager()

    @WorkerThread
    override fun runWhenConnected(action: Runnable) {
        // While connected the queue runs at once, else on the next change to connected.
        taskQueue.add(action)
        if (connected) AppThreads.postToWorkerNow(this)
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // The state is re-queried rather than taken from the network argument, since another
        // network may still be active.
        val connected = connectionProvider.isConnected()
        if (connected != this.connected) {
            this.connected = connected
            if (connected) {
                AppThreads.postToWorkerNow(this)
            }
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        // Losing one network can leave another active, so connected changes only if the fresh
        // query says so.
        val connected = connectionProvider.isConnected()
        if (connected != this.connected) {
            this.connected = connected
            if (connected) {
                AppThreads.postToWorkerNow(this)
            }
        }
    }

    override fun run() {
        AdsUtils.runAll(taskQueue)
    }
}
