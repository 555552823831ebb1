// Stand-in for the Smartlook session-recording SDK, which is not served here: it records nothing and
// sends nothing; it only keeps the key, settings, user identifier and whether it is "recording", so the
// app's calls have the same visible effects (isRecording follows startRecording/stopRecording).
package com.smartlook.sdk.smartlook

import android.os.Bundle

object Smartlook {

    var apiKey: String? = null
        private set
    var crashlyticsEnabled: Boolean = false
        private set
    var userIdentifier: String? = null
        private set
    var userProperties: Bundle? = null
        private set

    private var recording = false
    private val unregisteredClasses = mutableListOf<Class<*>>()

    @JvmStatic
    fun setup(apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun unregisterBlacklistedClasses(classes: List<Class<*>>) {
        unregisteredClasses.addAll(classes)
    }

    @JvmStatic
    fun enableCrashlytics(enabled: Boolean) {
        crashlyticsEnabled = enabled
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
        userProperties = sessionProperties
    }
}
