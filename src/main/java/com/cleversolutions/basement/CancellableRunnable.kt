/*
 * Runnable that can be cancelled, reports whether it is active, and binds a Handler.
 */
package com.cleversolutions.basement

import android.os.Handler

interface CancellableRunnable : Runnable {
    fun cancel()
    val isActive: Boolean
    fun setThread(handler: Handler?)
}
