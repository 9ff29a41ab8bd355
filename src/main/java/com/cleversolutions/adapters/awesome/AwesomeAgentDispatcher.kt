/*
 * Keeps one agent per placement id for rewarded agents and acts as their single shared listener,
 * passing each event to the agent whose placement it names.
 */
package com.cleversolutions.adapters.awesome

import tv.superawesome.sdk.publisher.d0
import tv.superawesome.sdk.publisher.o_2
import tv.superawesome.sdk.publisher.p_2

// Routes shared video ad events to the agent registered for the placement.
internal object AwesomeAgentDispatcher : p_2 {

    private val agents = HashMap<Int, AwesomeInterstitialAdapter>()

    /**
     * A later agent with the same placement id replaces the earlier one in the map; when d0.i
     * passes for the placement, the agent is reported loaded without calling d0.m.
     */
    fun register(agent: AwesomeInterstitialAdapter) {
        agents[agent.getPlacementId()] = agent
        d0.r(this)
        if (d0.i(agent.getPlacementId()))
            agent.onAdLoaded()
        else d0.m(agent.getPlacementId(), agent.findActivity())
    }

    override fun f(placement: Int, event: o_2?) {
        val entry = agents[placement]
        if (entry != null) entry.f(placement, event)
        else {
            // With no matching agent, the warning is sent once, through whichever agent the map
            // yields first, and nothing is logged when the map is empty.
            agents.forEach {
                it.value.warning("Event ${event?.name} ignored for placement: $placement")
                return
            }
        }
    }
}
