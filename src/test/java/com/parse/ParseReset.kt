package com.parse

import bolts.Task
import java.util.concurrent.ThreadPoolExecutor

/**
 * Robolectric makes a new application for each test in the same class loader: Parse starts anew.
 * Requests still running are let finish first; their answers to the closed screens are dropped
 * with the main looper's queue between tests instead of reaching a later test.
 */
fun resetParse() {
    val executors = listOf(ParseRequest.NETWORK_EXECUTOR, Task.BACKGROUND_EXECUTOR).map { it as ThreadPoolExecutor }
    val deadline = System.currentTimeMillis() + 20_000
    var quiet = 0
    while (quiet < 3 && System.currentTimeMillis() < deadline) {
        quiet = if (executors.all { it.activeCount == 0 && it.queue.isEmpty() }) quiet + 1 else 0
        Thread.sleep(30)
    }
    try {
        Parse.destroy()
    } catch (e: NullPointerException) {
        // The offline queue of a test that never went offline has no connectivity notifier.
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
    }
}
