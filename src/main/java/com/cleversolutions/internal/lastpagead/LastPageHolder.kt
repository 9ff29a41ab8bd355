/*
 * Shared slot through which LastPageAd.showAd hands itself to LastPageActivity.
 */
package com.cleversolutions.internal.lastpagead

internal object LastPageHolder {
    var currentAd: LastPageAd? = null
}
