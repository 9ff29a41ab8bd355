/*
 * Routes IronSource demand-only interstitial and rewarded callbacks, which arrive keyed only by
 * instance id, to the MediationAgent created for that id. createAgent builds an agent of the
 * requested type and registers it in one of two maps through a main-thread post. Each callback
 * looks up its own map, and events for an id with no agent are dropped silently. The nested agents
 * report loaded at once when the SDK instance is already ready and otherwise ask the SDK to load
 * it. They show only a ready instance, and otherwise report "Ad Not Ready".
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.AppThreads
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils

internal class IronSourceDemandOnlyFullscreen : ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener {

    /**
     * Each map holds the latest agent per instance id. A later createAgent for the same id
     * replaces the earlier agent, which then receives no more callbacks.
     */
    private val interstitialAds = HashMap<String, MediationAgent>()
    private val rewardedAds = HashMap<String, MediationAgent>()

    private fun putAgent(adType: Int, id: String, agent: MediationAgent) {
        // Any adType other than 2 goes to the rewarded map, matching the agent type createAgent
        // chooses.
        if (adType == 2) {
            interstitialAds[id] = agent
        } else {
            rewardedAds[id] = agent
        }
    }

    private class DemandOnlyInterstitialAgent(private val instanceId: String) : MediationAgent() {

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun getCreativeIdentifier(): String = instanceId

        override fun isShowWithoutNetwork(): Boolean {
            return false
        }

        override fun requestAd() {
            // When the instance is already ready, loaded is reported right away without a new load
            // call.
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyInterstitial(findActivity(), instanceId)
            }
        }

        override fun showAd() {
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                (context as? Activity)?.also(ContextProvider.getInstance()::updateActivity)
                IronSource.showISDemandOnlyInterstitial(instanceId)
            } else {
                showFailed("Ad Not Ready")
            }
        }
    }

    private class DemandOnlyRewardedAgent(private val instanceId: String) : MediationAgent() {

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun getCreativeIdentifier(): String = instanceId

        override fun isShowWithoutNetwork(): Boolean {
            return false
        }

        override fun requestAd() {
            // Same flow as the interstitial agent, using the rewarded-video availability check.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyRewardedVideo(findActivity(), instanceId)
            }
        }

        override fun showAd() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                (context as? Activity)?.also(ContextProvider.getInstance()::updateActivity)
                IronSource.showISDemandOnlyRewardedVideo(instanceId)
            } else {
                showFailed("Ad Not Ready")
            }
        }
    }

    fun createAgent(id: String, adType: Int): MediationAgent {
        val agent = if (adType == 2) {
            DemandOnlyInterstitialAgent(id)
        } else {
            DemandOnlyRewardedAgent(id)
        }
        // The agent is returned at once, while registration runs through AppThreads.postToMainNow.
        // Callbacks for this id are routed only after that registration has run.
        AppThreads.postToMainNow {
            putAgent(adType, id, agent)
        }
        return agent
    }

    // Interstitial

    override fun onInterstitialAdClicked(id: String) {
        interstitialAds[id]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(id: String) {
        interstitialAds[id]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(id: String, error: IronSourceError) {
        interstitialAds[id]?.also {
            // The SDK error is forwarded unchanged to the agent's reportLoadFailure.
            it.reportLoadFailure(error)
        }
    }

    override fun onInterstitialAdOpened(id: String) {
        interstitialAds[id]?.also {
            it.onAdShown()
        }
    }

    override fun onInterstitialAdReady(id: String) {
        interstitialAds[id]?.onAdLoaded()
    }

    override fun onInterstitialAdShowFailed(id: String, error: IronSourceError?) {
        // A null error is reported as "Empty error".
        interstitialAds[id]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    // Rewarded

    override fun onRewardedVideoAdClicked(id: String) {
        rewardedAds[id]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(id: String) {
        rewardedAds[id]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(id: String, error: IronSourceError) {
        rewardedAds[id]?.also {
            it.reportLoadFailure(error)
        }
    }

    override fun onRewardedVideoAdLoadSuccess(id: String) {
        rewardedAds[id]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(id: String) {
        rewardedAds[id]?.also {
            it.onAdShown()
        }
    }

    override fun onRewardedVideoAdRewarded(id: String) {
        // The reward callback is reported to the agent as onAdCompleted.
        rewardedAds[id]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(id: String, error: IronSourceError?) {
        // A null error is reported as "Empty error", as for interstitials.
        rewardedAds[id]?.showFailed(error?.errorMessage ?: "Empty error")
    }
}
