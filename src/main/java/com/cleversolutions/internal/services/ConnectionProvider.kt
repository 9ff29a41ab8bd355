/*
 * Classifies the device's current internet connection into a small integer code and remembers the
 * last result. isConnected queries ConnectivityManager, using capabilities on API 23+ and the
 * deprecated NetworkInfo before that, and maps cellular links to a generation code through
 * mapGeneration. getConnectionType returns that stored code without querying again.
 * runWhenConnected does not check connectivity.
 */
package com.cleversolutions.internal.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import com.cleversolutions.basement.AppThreads

internal class ConnectionProvider(context: Context?) : NetworkState {

    /**
     * Null when no context is given or the service is missing; isConnected then keeps the previous
     * code, initially 3, so it reports connected.
     */
    private val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    // 0 none, 1 ethernet, 2 wifi, 3 unknown, 4..7 cellular 2G..5G
    private var connectionType = 3

    /**
     * Reads the cellular radio type through the mediation service context rather than the
     * constructor's and turns it into a generation code; any failure, such as a null manager,
     * gives 3 (unknown).
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getTelephonyNetworkType(): Int {
        try {
            val tm = ServiceHub.instance.getMediationService().context
                .getSystemService(TelephonyManager::class.java)
            return mapGeneration(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tm.dataNetworkType
                } else {
                    @Suppress("DEPRECATION")
                    tm.networkType
                }
            )
        } catch (error: Throwable) {
            if (ServiceHub.instance.isNativeDebugMode())
                Log.d("CAS", "Get TelephonyManager failed $error")
            return 3
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun isConnected(): Boolean {
        connectivityManager?.let { cm ->
            var connectType = 3
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Since Android 6.0 (API 23)
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    // A network without the internet capability counts as none; Wi-Fi is tested
                    // before cellular, so a network with both transports is coded as Wi-Fi.
                    connectType = if (caps == null || !caps.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET
                        )
                    ) {
                        0
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        2
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        getTelephonyNetworkType()
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        1
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                        2
                    } else {
                        3
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val ni = cm.activeNetworkInfo
                    // Ethernet and Wi-Fi types are checked first; any other connected type is
                    // mapped by its subtype, so a mobile link with subtype 13 becomes 6.
                    connectType = if (ni == null || !ni.isConnected) {
                        0
                    } else if (ni.type == ConnectivityManager.TYPE_ETHERNET) {
                        1
                    } else if (ni.type == ConnectivityManager.TYPE_WIFI) {
                        2
                    } else {
                        @Suppress("DEPRECATION")
                        mapGeneration(ni.subtype)
                    }
                }
            } catch (error: Throwable) {
                Log.w("CAS", "Detect internet connection failed: $error")
            }
            connectionType = connectType
        }
        // Only code 0 means disconnected; unknown (3) is treated as connected.
        return connectionType != 0
    }

    override fun getConnectionType() = connectionType

    override fun getConnectivityManager() = connectivityManager

    /**
     * Runs the action after two seconds on the main thread whatever the connection state.
     */
    override fun runWhenConnected(action: Runnable) {
        AppThreads.postToMainDelayed(2000L, action)
    }

    /**
     * Maps a telephony network type to codes 4..7; for example 20 gives 7 and 13 gives 6, while
     * any unlisted type gives 3.
     */
    private fun mapGeneration(type: Int) = when (type) {
        /*NETWORK_TYPE_NR*/20 -> 7

        13 /*NETWORK_TYPE_LTE*/,
        /*NETWORK_TYPE_IWLAN*/ 18,
        /*NETWORK_TYPE_LTE_CA*/ 19 -> 6

        3 /*NETWORK_TYPE_UMTS*/,
        5 /*NETWORK_TYPE_EVDO_0*/,
        6 /*NETWORK_TYPE_EVDO_A*/,
        8 /*NETWORK_TYPE_HSDPA*/,
        9 /*NETWORK_TYPE_HSUPA*/,
        10 /*NETWORK_TYPE_HSPA*/,
        12 /*NETWORK_TYPE_EVDO_B*/,
        14 /*NETWORK_TYPE_EHRPD*/,
        15 /*NETWORK_TYPE_HSPAP*/,
        /*NETWORK_TYPE_TD_SCDMA*/17 -> 5

        1 /*NETWORK_TYPE_GPRS*/,
        2 /*NETWORK_TYPE_EDGE*/,
        4 /*NETWORK_TYPE_CDMA*/,
        7 /*NETWORK_TYPE_1xRTT*/,
        11 /*NETWORK_TYPE_IDEN*/,
        /*NETWORK_TYPE_GSM*/16 -> 4

        else -> 3
    }
}
