package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.HashMap

// Banner currently presented for each placement
internal val registry = HashMap<String, WeakReference<VungleBannerAd>?>()

/**
 * Maps a VungleException code to a failure message and code. A null error or an unlisted code
 * gives "Unknown error" with code 0.
 */
internal fun MediationAgent.reportLoadError(error: VungleException?) {
    if (error == null) {
        onAdFailedToLoad("Unknown error", 0)
        return
    }
    val code = error.exceptionCode
    when (code) {
        // No fill
        1 -> {
            onAdFailedToLoad("No Fill", 3)
        }

        // Error during rendering or load complete Ad
        3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36 -> {
            onAdFailedToLoad(error.localizedMessage, 6, 360f)
        }

        // Ad expired
        4, 37 -> {
            // Expired ads use their own code 1001 with a 0f argument, unlike the other groups.
            onAdFailedToLoad("Ad Expired", 1001, 0f)
        }

        // not initialized
        6, 7, 9, 16 -> {
            onAdFailedToLoad("Not initialized", 0)
        }

        // Already presenting or loading
        8 -> {
            // Code 8 is also raised by VungleBannerAd itself when a placement's banner is still
            // unimpressed.
            onAdFailedToLoad("Instance already presenting or loading", 0, 5f)
        }

        // Canceled
        10, 25 -> {
            onAdFailedToLoad("Operation canceled", 0)
        }

        // No internet connection
        11, 20, 23, 24, 33, 38 -> {
            onAdFailedToLoad("No connection", 2, 10f)
        }

        // Error by server
        14, 21, 22, 26 -> {
            onAdFailedToLoad("Server error", 2)
        }

        // Already playing
        15 -> {
            onAdFailedToLoad("Already playing", 0)
        }

        // WebView errors
        27, 31, 32 -> {
            onAdFailedToLoad("WebView Error", 0)
        }

        else -> onAdFailedToLoad("Unknown error", 0)
    }
}
