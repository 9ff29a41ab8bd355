/*
 * Routes each FairBid SDK banner event to the agent registered for its placement, keeping one
 * agent per placement in agentsByPlacement. loadBanner decides whether the new agent may take the
 * placement. It then either shows a fresh container or moves the previous agent's container over
 * and refreshes. The manager registers itself as banner listener before each load. Results arrive
 * later through onShow, which marks the agent loaded, or onError, which maps the failure to a
 * code.
 */
package com.cleversolutions.adapters.fairbid

import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize
import java.util.concurrent.ConcurrentHashMap

internal object FairBidBannerManager : BannerListener {

    /**
     * Holds the last agent to take each placement; entries are replaced, never removed, so
     * callbacks for a placement reach its newest agent.
     */
    private val agentsByPlacement = ConcurrentHashMap<String, FairBidBannerAgent>()

    @MainThread
    fun loadBanner(agent: FairBidBannerAgent, placement: String) {
        val initialAgent = agentsByPlacement[placement]
        // A placement is free when it has no agent, its agent has finished or disposed its
        // impression, or that agent's view has no parent; otherwise the new agent fails and the
        // live banner is left untouched.
        if (initialAgent == null || initialAgent.isImpressionDone || initialAgent.view?.parent == null) {
            agentsByPlacement[placement] = agent
        } else {
            agent.onAdFailedToLoad("Placement already used", 0, 5f)
            return
        }
        Banner.setBannerListener(this)
        // Read before the previous agent's references are cleared, so its container can still be
        // reused below.
        val initialContainer = initialAgent?.container
        // Remove reference on initial agent
        initialAgent?.run {
            this.view = null
            this.container = null
        }
        // Fresh path: the banner is placed in a new FrameLayout built on the application context
        // of the agent's activity, with manual refresh; only AdSize.MREC maps to BannerSize.MREC,
        // every other size uses SMART.
        if (initialAgent == null || initialContainer == null) {
            // Create new banner NOT from initialized container
            val context = agent.findActivity()
            val container = FrameLayout(context.applicationContext)
            container.layoutParams = agent.createLayoutParams()
            agent.container = container
            agent.view = container
            val options = BannerOptions().placeInContainer(container)
                .setRefreshMode(BannerOptions.RefreshMode.MANUAL)
                .withSize(if (agent.size == AdSize.MREC) BannerSize.MREC else BannerSize.SMART)
            Banner.show(placement, options, context)
        } else {
            // Copy container from initial agent
            (initialContainer.parent as? ViewGroup)?.removeView(initialContainer)
            initialContainer.layoutParams = agent.createLayoutParams()
            agent.container = initialContainer
            agent.view = initialContainer
            FairBidUtils.getBannerByPlacement(placement)?.let {
                // Refresh is kept manual so the banner changes only on the explicit refresh below.
                FairBidUtils.setBannerRefreshMode(it, BannerOptions.RefreshMode.MANUAL)
            }
            Banner.refresh(placement)
        }
    }

    /**
     * Loaded content is reported here together with impression data; view is set back to container
     * in case it was cleared in the meantime.
     */
    override fun onShow(placement: String, data: ImpressionData) {
        val agent = agentsByPlacement[placement]
        if (agent != null) {
            agent.view = agent.container
            agent.impressionData = data
            agent.onAdLoaded()
        } else {
            Log.e("CAS", "DigitalTurbine banner show with invalid placement: $placement")
        }
    }

    override fun onRequestStart(placement: String) {
        // Stub
    }

    override fun onClick(placement: String) {
        agentsByPlacement[placement]?.onAdClicked()
    }

    /**
     * Only logs; the agent is reported loaded in onShow, once impression data exists.
     */
    override fun onLoad(placement: String) {
        val agent = agentsByPlacement[placement]
        if (agent != null) {
            agent.log("On Ad loaded. Wait of impression data", true)
        } else {
            Log.e("CAS", "DigitalTurbine banner load with invalid placement: $placement")
        }
    }

    override fun onError(placement: String, error: BannerError?) {
        // Auto refresh is turned off for the failing banner before the error is reported.
        FairBidUtils.getBannerByPlacement(placement)
            ?.let { FairBidUtils.setBannerRefreshMode(it, BannerOptions.RefreshMode.OFF) }
        val agent = agentsByPlacement[placement]
        if (agent == null) {
            Log.e("CAS", "DigitalTurbine banner error with invalid placement: $placement")
            return
        }
        var message = error?.errorMessage
        val code: Int
        // CAPPED fails with code 1004 and 360f. Credential or configuration errors give 6, and
        // timeout or network errors give 2. A missing failure or NO_FILL gives "No Fill" with 3,
        // and other failures give 0. UNKNOWN only logs a warning and does not fail the load.
        when (error?.failure) {
            RequestFailure.CAPPED -> {
                agent.onAdFailedToLoad(message, 1004, 360f)
                return
            }
            RequestFailure.BAD_CREDENTIALS, RequestFailure.CONFIGURATION_ERROR -> {
                code = 6
            }
            RequestFailure.TIMEOUT, RequestFailure.NETWORK_ERROR -> {
                code = 2
            }
            RequestFailure.UNKNOWN -> {
                agent.warning(error!!.errorMessage)
                return
            }
            null, RequestFailure.NO_FILL -> {
                message = "No Fill"
                code = 3
            }
            else -> {
                code = 0
            }
        }
        agent.onAdFailedToLoad(message, code)
    }

}
