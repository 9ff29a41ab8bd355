/*
 * Provides shared thread helpers: one background HandlerThread whose handler runs worker tasks in
 * order, a handler on the main looper, and a four-thread pool for independent jobs. Delayed posts
 * go through LooperHandler.postTask and return a CancellableRunnable.
 */
package com.cleversolutions.basement

import android.os.HandlerThread
import android.os.Looper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.internal.LooperHandler
import com.cleversolutions.internal.WorkerThreadFactory
import com.cleversolutions.internal.services.CoreSettings
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@Suppress("NOTHING_TO_INLINE")
object AppThreads {

    val workerHandler: LooperHandler

    private val mainHandler = LooperHandler(Looper.getMainLooper())

    /**
     * Fixed at four threads over an unbounded queue; core threads may time out after 5 idle
     * seconds, so an unused pool holds no threads.
     */
    private var executor = ThreadPoolExecutor(
            4, 4, 5, TimeUnit.SECONDS,
            LinkedBlockingQueue(), WorkerThreadFactory()
    ).apply { allowCoreThreadTimeOut(true) }

    init {
        val thread = HandlerThread("CASHandler")
        thread.start()
        workerHandler = LooperHandler(thread.looper)
    }

    inline val isSdkEnabled get() = CoreSettings.networkState.isEnabled()

    @MainThread
    fun postToMainNow(action: Runnable) {
        mainHandler.postTask(0, action)
    }

    @MainThread
    fun postToMainDelayed(delay: Long, action: Runnable): CancellableRunnable {
        return mainHandler.postTask(delay.toInt(), action)
    }

    @MainThread
    fun <T> callOnMain(timeoutSeconds: Long, action: Callable<T>): T {
        val handler = mainHandler
        // On the main looper the action runs inline, because posting it and then blocking on the
        // result would wait on this same thread forever.
        if (handler.looper == Looper.myLooper()) {
            return action.call()
        } else {
            val featureTask = FutureTask(action)
            handler.post(featureTask)
            // A zero timeout waits without limit; otherwise get throws TimeoutException once the
            // seconds pass.
            return if (timeoutSeconds == 0L) featureTask.get()
            else featureTask.get(timeoutSeconds, TimeUnit.SECONDS)
        }
    }

    @WorkerThread
    fun postToWorkerNow(action: Runnable) {
        workerHandler.postTask(0, action)
    }

    @WorkerThread
    inline fun postToWorkerDelayed(delay: Long, action: Runnable): CancellableRunnable {
        return workerHandler.postTask(delay.toInt(), action)
    }

    @WorkerThread
    inline fun postToWorker(action: Runnable) {
        workerHandler.post(action)
    }

    fun execute(action: Runnable) {
        executor.execute(action)
    }
}
