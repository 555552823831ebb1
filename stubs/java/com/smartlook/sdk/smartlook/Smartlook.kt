// Stand-in for the Smartlook session-recording SDK, which is not served here: it records nothing and
// sends nothing; it only keeps whether it is "recording" (isRecording follows startRecording and
// stopRecording) and the user identifier it was given.
package com.smartlook.sdk.smartlook

import android.os.Bundle

object Smartlook {

    var userIdentifier: String? = null
        private set

    private var recording = false

    @JvmStatic
    fun setup(apiKey: String) {
    }

    @JvmStatic
    fun unregisterBlacklistedClasses(classes: List<Class<*>>) {
    }

    @JvmStatic
    fun enableCrashlytics(enabled: Boolean) {
    }

    @JvmStatic
    fun isRecording(): Boolean = recording

    @JvmStatic
    fun startRecording() {
        recording = true
    }

    @JvmStatic
    fun stopRecording() {
        recording = false
    }

    @JvmStatic
    fun setUserIdentifier(identifier: String?, sessionProperties: Bundle?) {
        userIdentifier = identifier
    }
}
