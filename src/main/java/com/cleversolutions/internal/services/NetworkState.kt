package com.cleversolutions.internal.services

import android.net.ConnectivityManager

interface NetworkState {

    /** Whether an internet connection is available. */
    fun isConnected(): Boolean

    /**
     * 0 none, 1 ethernet, 2 wifi, 3 unknown, 4..7 cellular 2G..5G.
     */
    fun getConnectionType(): Int

    fun getConnectivityManager(): ConnectivityManager?

    /**
     * Run the given `Runnable` when network connected.
     *
     * @param action The `Runnable` to execute.
     */
    fun runWhenConnected(action: Runnable)
}
