/*
 * Helpers that translate ironSource SDK data into calls on the mediation agents. A banner agent's
 * numeric size id is turned into an ironSource banner size. Impression data is turned into revenue
 * reports, but only for the instance that showed the ad. Load error codes are turned into agent
 * failures. A module-level weak reference can hold one banner layout shared by the ironSource
 * adapter code.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.BannerAgent
import com.cleversolutions.ads.mediation.MediationAgent
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

/**
 * sizeId 2 selects RECTANGLE and 1 selects LARGE. Any other value, including 0 or an unknown id,
 * falls back to BANNER.
 */
internal fun BannerAgent.toBannerSize(): ISBannerSize {
    return when (sizeId) {
        2 -> ISBannerSize.RECTANGLE
        1 -> ISBannerSize.LARGE
        else -> ISBannerSize.BANNER
    }
}

/**
 * Held weakly, so storing a layout here does not keep it alive; readers must handle a null or
 * cleared reference.
 */
internal var bannerLayoutRef: WeakReference<IronSourceBannerLayout>? = null

// Reports revenue only for the impression of the instance that showed the ad
internal fun MediationAgent.reportImpression(impression: ImpressionData, info: AdInfo?) {
    // When info is null, the check passes only if the impression's instanceId is also null. A null
    // revenue returns early through onAdRevenuePaid(0.0, 2) and skips the main call. Otherwise,
    // precision "BID" maps to 1 and any other value to 0.
    if (impression.instanceId == info?.instanceId) {
        onAdRevenuePaid(
            impression.revenue ?: return onAdRevenuePaid(0.0, 2),
            if (impression.precision == "BID") 1 else 0
        )
    }
}

// Maps ironSource load error codes to load failures of the agent
internal fun MediationAgent.reportLoadFailure(e: IronSourceError?) {
    // A null error reports "Null" with code 0 and returns, so e is non-null from here on.
    val code = e?.errorCode ?: return onAdFailedToLoad("Null", 0)
    // Each branch returns after reporting, so the generic report at the end runs only for unlisted
    // codes. For example, 604 gives "Frequency capped" with 10f, while 9999 gives "<message> Code:
    // 9999" with 0.
    when (code) {
        510, 509, 606, 1024, 1035, 1058, 1158 -> {
            onAdFailedToLoad(3)
            return
        }

        604 -> {
            onAdFailedToLoad("Frequency capped", 0, 10f)
            return
        }

        1057 -> {
            onAdFailedToLoad("Expired ads", 1001, 0f)
            return
        }

        520 -> {
            onAdFailedToLoad(2)
            return
        }

        526, 524 -> {
            onAdFailedToLoad(1004)
            return
        }

        508, 601, 602, 603, 600, 607, 1010 -> {
            onAdFailedToLoad("Not initialized", 0, 10f)
            return
        }

        // These codes pass the SDK message through with code 6 and 360f, the largest third
        // argument used here.
        505, 501, 502, 506, 615, 616, 1020, 1021, 1029, 1031, 527 -> {
            onAdFailedToLoad(e.errorMessage, 6, 360f)
            return
        }
    }
    onAdFailedToLoad(e.errorMessage + " Code: " + e.errorCode, 0)
}
