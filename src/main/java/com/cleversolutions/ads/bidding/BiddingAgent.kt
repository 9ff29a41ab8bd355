/*
 * Runs one network's bid for an ad format and carries the result to the mediation manager. A
 * subclass builds its request in buildRequest and posts it with sendPost, and the HTTP result
 * comes back through onResponse, which routes it to onBidResponse or onRequestFailed.
 * parseBidResponse must fill bid before onBidResponse runs, or the answer counts as a no-bid.
 * Success and failure update lastCpm and report to manager and, when that is a BidManager, to
 * onBidSuccess or onBidAccepted. Afterwards notifyWin sends the win URL, while onLoss sends the
 * loss URL and reset clears the bid for the next round.
 */
package com.cleversolutions.ads.bidding

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.ads.mediation.NetworkInfo
import com.cleversolutions.internal.bidding.BidManager
import com.cleversolutions.internal.mediation.InfoListener
import com.cleversolutions.internal.mediation.MediationHost
import com.cleversolutions.internal.services.HttpRequestTask
import com.cleversolutions.internal.services.HttpResult
import com.cleversolutions.internal.services.NetworkRegistry
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

abstract class BiddingAgent(
    val adType: Int,
    data: NetworkInfo
) : NetworkAgent(data), InfoListener, BidListener, HttpRequestTask.ResponseCallback {
    /**
     * Wall-clock deadline in milliseconds; it stays 0 until startExpiry runs, so isExpired reports
     * true for a bid that was never started.
     */
    private var expireTime = 0L
    /**
     * Matched bid for the current auctionId, or null; isAdCached, getCpm and getAdm read it.
     */
    var bid: BidResponse? = null
    /**
     * Agent that loads the ad for the bid; onInfoLoaded and onInfoFailed act only on callbacks
     * from this agent.
     */
    var agent: MediationAgent? = null
    /**
     * Price kept for status text: set on success, zeroed by setErrorDelay, and chosen in
     * toggleIgnoreMode.
     */
    var lastCpm = 0.0
        private set
    /**
     * Impression id that parseBidResponse compares with each bid's impid.
     */
    var auctionId = ""

    init {
        setPriceAccuracy(1)
    }

    /**
     * Makes the bid expire 300,000 ms, that is five minutes, from now.
     */
    protected fun startExpiry() {
        expireTime = System.currentTimeMillis() + 300_000
    }

    @WorkerThread
    abstract fun createAgent(): MediationAgent

    /**
     * Routes the agent's load results to onInfoLoaded and onInfoFailed on this object.
     */
    protected fun attachLoadListener(agent: MediationAgent) {
        agent.setLoadListener(this)
    }

    /**
     * Stores the first bid, across all seatbid entries, whose impid equals auctionId, or null when
     * the response is empty, nothing matches or parsing throws. For example, with auctionId "a1"
     * and bids with impid "a0" then "a1", the second is taken with its seat, the response bidid,
     * its price and adm.
     */
    protected fun parseBidResponse(response: JSONObject) {
        // Read once so the whole scan compares against a single value.
        val auctionId = auctionId
        bid = try {
            if (response.length() == 0) null
            else {
                val seatbid = response.optJSONArray("seatbid")
                var bid: BidResponse? = null
                if (seatbid != null) {
                    var i = 0
                    val seatCount = seatbid.length()
                    while (i < seatCount) {
                        val item = seatbid.getJSONObject(i)
                        val bids = item.optJSONArray("bid")
                        if (bids != null) {
                            var j = 0
                            val bidCount = bids.length()
                            while (j < bidCount) {
                                val bidJson = bids.getJSONObject(j)
                                if (bidJson.optString("impid") == auctionId) {
                                    // A missing price becomes 0.0 and a missing cur becomes USD.
                                    bid = BidResponse(
                                        bidJson,
                                        item.optString("seat"),
                                        response.optString("bidid"),
                                        response.optString("cur", "USD"),
                                        bidJson.optDouble("price", 0.0),
                                        bidJson.optString("adm")
                                    )
                                    // Leaves the inner loop; the check below then leaves the outer
                                    // one, so later matches are ignored.
                                    break
                                }
                                ++j
                            }
                            if (bid != null) break
                        }
                        ++i
                    }
                }
                bid
            }
        } catch (e: Throwable) {
            // Any error, such as a seatbid entry that is not an object, is logged and leaves no
            // bid.
            Log.e("CAS", "Create bid response: " + e.javaClass.name, e)
            null
        }
    }

    open fun networkName(): String {
        return network
    }

    open fun getAdm(): String? {
        return bid?.getAdm()
    }

    override fun toggleIgnoreMode() {
        // Records the price before the base toggle runs: zero when statusCode is 8, otherwise the
        // current bid price.
        lastCpm = if (statusCode == 8) 0.0
        else getCpm()
        super.toggleIgnoreMode()
    }

    /**
     * Needs both a bid and statusCode 0.
     */
    override fun isAdCached(): Boolean {
        return bid != null && statusCode == 0
    }

    protected fun isExpired() = expireTime < System.currentTimeMillis()

    /**
     * Any adType other than 1, 2, 4 or 8 gives AdType.None.
     */
    override fun getAdType(): AdType {
        return when (adType) {
            1 -> AdType.Banner
            2 -> AdType.Interstitial
            4 -> AdType.Rewarded
            8 -> AdType.Native
            else -> AdType.None
        }
    }

    /**
     * Zero when there is no bid.
     */
    override fun getCpm() = bid?.getPrice() ?: 0.0

    @WorkerThread
    protected fun failWith(message: String) {
        onRequestFailed(message, 0, -1L)
    }

    @WorkerThread
    override fun onBidError(error: BidError) {
        onRequestFailed(error.getMessage(), error.getCode(), -1L)
    }

    /**
     * Gives the agent the current bid price and network info and copies the price accuracy, then
     * makes it the current agent so that its load callbacks are acted on.
     */
    fun attachAgent(agent: MediationAgent, manager: MediationHost) {
        agent.initManager(manager, getCpm(), getNetworkInfo())
        agent.setPriceAccuracy(getPriceAccuracy())
        this.agent = agent
    }

    protected fun startAgent(agent: MediationAgent) {
        // Requires manager to be set; a null manager throws here.
        attachAgent(agent, manager!!)
    }

    @WorkerThread
    override fun onBidResponse(response: JSONObject) {
        // A response without a matching bid becomes error code 3, with its nbr field turned into
        // text by errorMessage and the raw JSON attached.
        if (bid == null) {
            onBidError(
                BidError(
                    3,
                    Helper.errorMessage(response.optInt("nbr")),
                    response
                )
            )
        } else {
            onRequestSuccess()
        }
    }

    override fun onInfoFailed(agent: MediationAgent) {
        // Detaches the listener before the identity check, so an agent that is no longer current
        // stops reporting as well.
        agent.setLoadListener(null)
        if (this.agent == agent) {
            // Banner ads (adType 1) are disposed on failure.
            if (adType == 1) agent.safeDisposeAd()
            onRequestFailed(agent.error, agent.errorCode, -1L)
        }
    }

    override fun onInfoLoaded(agent: MediationAgent) {
        agent.setLoadListener(null)
        if (this.agent == agent) {
            onRequestSuccess()
        }
    }

    @WorkerThread
    override fun setErrorDelay(message: String, delaySec: Long) {
        // Clears the price and the bid before the base class applies the delay.
        lastCpm = 0.0
        reset()
        super.setErrorDelay(message, delaySec)
    }

    override fun onRequestFailed(message: String, error: Int, delaySec: Long) {
        // Asks the manager again with the failure text and response time, then gives the base
        // class the message prefixed with the last price, e.g. lastCpm 1.5 gives "Last: 1.5000
        // Error: No bid".
        manager?.requestUnit("Bid failed: $message [$lastResponseTime millis]", this, true)

        val priceInfo = String.format("Last: %.4f", lastCpm)
        super.onRequestFailed("$priceInfo Error: $message", error, delaySec)

        (manager as? BidManager)?.onBidAccepted(this)
    }

    @WorkerThread
    override fun onRequestSuccess() {
        super.onRequestSuccess()
        // The base call runs first, then the new price is stored and shown as status text, e.g. a
        // 0.25 bid gives "Last: 0.2500".
        val cpm = getCpm()
        lastCpm = cpm
        error = String.format("Last: %.4f", cpm)

        (manager as? BidManager)?.onBidSuccess(this)
    }

    /**
     * After the base timeout handling, the manager is asked again with false rather than true, and
     * a BidManager gets onBidAccepted as on failure.
     */
    @WorkerThread
    override fun onRequestTimeout() {
        super.onRequestTimeout()
        manager?.requestUnit("Bid Timeout", this, false)

        (manager as? BidManager)?.onBidAccepted(this)
    }

    /**
     * The default declines every mediation; a subclass that can bid overrides it.
     */
    @WorkerThread
    open fun isSupported(mediation: String, data: NetworkInfo): Boolean {
        return false
    }

    /**
     * The default reports failure at once; a subclass overrides it to build and send its request.
     */
    @WorkerThread
    @Throws(JSONException::class)
    open fun buildRequest(request: BidRequest) {
        failWith("Not implemented")
    }

    /**
     * Receives the result of sendPost.
     */
    override fun onResponse(response: HttpResult) {
        val json = response.parseJson()
        // Status codes are checked before the error field: 204 is a no-bid with code 3 and 400 a
        // bad request with code 0. A transport error carries whatever JSON was parsed, and an
        // empty body fails before onBidResponse sees it.
        if (response.statusCode == 204) {
            onRequestFailed("No bid", 3, -1L)
        } else if (response.statusCode == 400) {
            onRequestFailed("Invalid Bid request", 0, -1L)
        } else if (response.error != null) {
            onBidError(BidError(0, response.error.toString(), json))
        } else if (json == null || json.length() == 0) {
            onRequestFailed("Response is empty", 0, -1L)
        } else {
            onBidResponse(json)
        }
    }

    /**
     * Sends the win URL, filled with the clearing price, and reports its result to listener; with
     * no bid the listener gets an error.
     */
    @WorkerThread
    open fun notifyWin(cpm: Double, listener: BidListener) {
        val bid = bid
        if (bid == null) listener.onBidError(BidError("Bid is null"))
        else {
            val url = bid.buildWinUrl(cpm)
            if (url != null) {
                sendRequest(url, listener)
            } else {
                // No win URL, or one already used up by buildWinUrl or buildLossUrl, counts as
                // success with an empty JSON object.
                listener.onBidResponse(JSONObject())
            }
        }
    }

    /**
     *  Once the bid has expired, disposes the loaded ad,
     *  sends the loss notice and drops the bid.
     */
    open fun onLoss(code: Int, cpm: Double) {
        // A bid that has not yet expired keeps its ad and bid untouched.
        if (isExpired()) {
            agent?.let {
                it.log("Ad has Expired")
                it.safeDisposeAd()
                this.agent = null
            }
        } else {
            return
        }
        // The loss URL, if any and not already used up, is sent without a listener, and the bid is
        // then cleared.
        bid?.buildLossUrl(code, cpm)?.let { sendRequest(it, null) }
        reset()
    }

    /**
     * Forwards the notice's code and price to onLoss.
     */
    @WorkerThread
    open fun onAuctionLoss(notice: AuctionNotice) {
        onLoss(notice.getCode(), notice.getPrice())
    }

    /**
     * GET request whose result goes to listener; the listener is null for loss notices.
     */
    @WorkerThread
    protected fun sendRequest(url: String, listener: BidListener?) {
        val builder = Request.Builder().url(url)
        HttpRequestTask(builder, listener, null).enqueue()
    }

    /**
     * POST with no media type; the response returns to this agent through onResponse.
     */
    @WorkerThread
    protected fun sendPost(url: String, postBody: String) {
        val builder = Request.Builder().url(url)
            .post(RequestBody.create(null, postBody))
        HttpRequestTask(builder, null, this).enqueue()
    }

    /**
     * Clears only the bid and auctionId; agent and lastCpm keep their values.
     */
    open fun reset() {
        bid = null
        auctionId = ""
    }

    companion object Helper {
        /**
         * Turns a no-bid reason code into text; 0 and any code above 10 give "Unknown Error".
         */
        fun errorMessage(nbr: Int) = when (nbr) {
            1 -> "Technical Error"
            2 -> "Invalid Request"
            3 -> "Known Web Spider"
            4 -> "Suspected Non-Human Traffic"
            5 -> "Cloud, Data center, or Proxy IP"
            6 -> "Unsupported Device"
            7 -> "Blocked Publisher or Site"
            8 -> "Unmatched User"
            9 -> "Daily Reader Cap Met"
            10 -> "Daily Domain Cap Met"
            else -> "Unknown Error"
        }

        /** Falls back to the AdMob eCPM reduced by 0.01 when the network has none. */
        @WorkerThread
        fun getNetworkEcpm(net: String, type: Int): Double {
            // Looks the network up in NetworkRegistry; the adapter's eCPM array is read at 0, 1
            // and 2 for banner, interstitial and rewarded.
            val network = NetworkRegistry.getNetworks()[net] as MediationAdapter?
            if (network != null) {
                // Any other type returns 0.001 at once, without the fallback.
                val ecpm = when (type) {
                    1 -> network.getAdTypeECPM()[0].toDouble()
                    2 -> network.getAdTypeECPM()[1].toDouble()
                    4 -> network.getAdTypeECPM()[2].toDouble()
                    else -> return 0.001
                }
                // A zero eCPM, or a network not in the registry, falls through to the fallback.
                if (ecpm > 0.0) return ecpm
            }
            // Ends the recursion: AdMob without a positive eCPM gives 0.001.
            if (net == "AdMob") return 0.001
            // E.g. if AdMob's interstitial eCPM is 2.0, another network without one gets 1.99.
            val admob = getNetworkEcpm("AdMob", type)
            return admob - 0.01
        }
    }
}
