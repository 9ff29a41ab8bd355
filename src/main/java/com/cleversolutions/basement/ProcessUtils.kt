/*
 * Decides whether the app runs in its main process by finding the current pid among the running
 * processes and comparing that process's name with the package name.
 */
package com.cleversolutions.basement

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages

internal object ProcessUtils {

    @JvmStatic
    fun isMainProcess(application: Application): Boolean {
        try {
            val pid = Process.myPid()
            val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses.forEach { process ->
                if (process.pid == pid) {
                    return application.packageName == process.processName
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.report(e, LogMessages.create("Check main process error:", ": "), "CAS", e)
        }
        // Falls back to true when no running process matches the pid or the lookup throws; a throw
        // is reported first.
        return true
    }
}
