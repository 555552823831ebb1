package com.parse

/** Robolectric makes a new application for each test in the same class loader: Parse starts anew. */
fun resetParse() {
    try {
        Parse.destroy()
    } catch (e: NullPointerException) {
        // The offline queue of a test that never went offline has no connectivity notifier.
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
    }
}
