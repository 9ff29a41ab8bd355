/*
 * Receives events from a network agent, each identified by an integer callback id.
 */
package com.cleversolutions.ads.mediation

interface AgentCallback {

    fun onAgentEvent(agent: NetworkAgent, callbackId: Int)
}
