package com.parse

import android.os.Looper
import bolts.Task
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor

/**
 * Robolectric makes a new application for each test in the same class loader: Parse starts anew.
 * Requests still running are let finish first; their answers to the closed screens are dropped
 * with the main looper's queue between tests instead of reaching a later test.
 */
fun resetParse() {
    drainParse(deliver = false)
    try {
        Parse.destroy()
    } catch (e: NullPointerException) {
        // The offline queue of a test that never went offline has no connectivity notifier.
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
    }
}

/** Waits until Parse runs no request; with [deliver], its answers are handed to the screens too. */
fun drainParse(deliver: Boolean) {
    val executors = listOf(ParseRequest.NETWORK_EXECUTOR, Task.BACKGROUND_EXECUTOR).map { it as ThreadPoolExecutor }
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 20_000
    var quiet = 0
    while (quiet < 3 && System.currentTimeMillis() < deadline) {
        if (deliver) looper.idle()
        quiet = if (executors.all { it.activeCount == 0 && it.queue.isEmpty() } && (!deliver || looper.isIdle)) quiet + 1 else 0
        Thread.sleep(30)
    }
}

/** Keeps Parse's requests from the network, as a slow one does, until the returned function is called. */
fun holdParseRequests(): () -> Unit {
    val executor = ParseRequest.NETWORK_EXECUTOR as ThreadPoolExecutor
    val gate = CountDownLatch(1)
    repeat(executor.corePoolSize) { executor.execute { gate.await() } }
    return { gate.countDown() }
}
