/*
 * Converts Pangle load failures into onAdFailedToLoad calls on a MediationAgent, choosing an error
 * code and message from the Pangle code.
 */
package com.cleversolutions.adapters.pangle

import com.cleversolutions.ads.mediation.MediationAgent

internal fun MediationAgent.reportLostInstance() =
    onAdFailedToLoad("Loaded but instance is lost", 0)

// Maps Pangle load error codes to mediation load errors
internal fun MediationAgent.reportError(code: Int, message: String?) {
    var msg = message
    var errorCode = 0
    when {
        // -11 is reported at once with 1001 and 1f, skipping the shared call at the end.
        code == -11 -> {
            onAdFailedToLoad(msg, 1001, 1f)
            return
        }
        code == 10000 -> {
            msg = "Not initialized"
        }
        code == 601 || code == 602 -> {
            msg = "No connection"
            errorCode = 2
        }
        code == -2 -> {
            msg = "No connection"
            errorCode = 2
        }
        code == -16 -> {
            errorCode = 3
        }
        code == 20001 -> {
            errorCode = 3
        }
        // Example: 40010, -5 and 105 all map to 6.
        code in 40000..40034 ||
                code in -10..-3 ||
                code in 101..109 -> {
            errorCode = 6
        }
        else -> {
            // Unmapped codes keep 0 and append the Pangle code, e.g. message "x" with code 12
            // becomes "x Code: 12", and a null message becomes "null Code: 12".
            msg = "$msg Code: $code"
            errorCode = 0
        }
    }
    onAdFailedToLoad(msg, errorCode)
}
