/*
 * Keeps this device's push installation record on the server in step with the app. Most companion
 * methods take the SDK's current installation, cast it to Installation, change fields and save in
 * the background. saveDeviceToken differs: it skips the cast and uses saveEventually, so the token
 * write is retried later if the device is offline. Channel subscription is done twice, once
 * through ParsePush and once by writing the channels field through the private channel setter.
 */
package com.brarator.parse

import com.parse.ParseClassName
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.ParseUser

/**
 * The casts in the companion methods throw unless the SDK returns this subclass for the
 * _Installation class.
 */
@ParseClassName("_Installation")
class Installation: ParseInstallation() {

    companion object {
        private const val KEY_USER = "user"
        private const val KEY_DEVICE_MODEL = "deviceModel"
        private const val KEY_CHANNELS = "channels"
        private const val KEY_VERSION_CODE = "versionCode"
        private const val KEY_VERSION_NAME = "versionName"
        private const val VALUE_PUSH_TYPE = "gcm"
        private const val CHANNEL_NOTIFICATIONS = "notifications"

        fun saveCurrentInstallation() {
            val installation = getCurrentInstallation() as Installation
            installation.pushType = VALUE_PUSH_TYPE
            // Joins the build's model name and device name with " / " between them.
            installation.put(KEY_DEVICE_MODEL, android.os.Build.MODEL + " / " + android.os.Build.DEVICE)
            // The version code and name are fixed literals here rather than read from the
            // installed package.
            installation.put(KEY_VERSION_CODE, 229)
            installation.put(KEY_VERSION_NAME, "1.0")
            installation.saveInBackground()
        }

        fun saveCurrentUser() {
            val installation = getCurrentInstallation() as Installation
            // Links the installation to the logged-in user; removeCurrentUser clears this link
            // again.
            installation.put(KEY_USER, ParseUser.getCurrentUser())
            installation.saveInBackground()
        }

        fun removeCurrentUser() {
            val installation = getCurrentInstallation() as Installation
            installation.remove(KEY_USER)
            installation.saveInBackground()
        }

        fun saveDeviceToken(token: String?) {
            // A null token is ignored and nothing is saved.
            if (token != null) {
                val installation = getCurrentInstallation()
                installation.deviceToken = token
                installation.saveEventually()
            }
        }

        fun unsubscribeFromNotificationsChannel() {
            val installation = getCurrentInstallation() as Installation
            ParsePush.unsubscribeInBackground(CHANNEL_NOTIFICATIONS)
            // Setting null stores an empty channels list through the setter below; it does not
            // remove the field.
            installation.channel = null
            installation.saveInBackground()
        }

        fun subscribeToNotificationsChannel() {
            val installation = getCurrentInstallation() as Installation
            ParsePush.subscribeInBackground(CHANNEL_NOTIFICATIONS)
            installation.channel = listOf(CHANNEL_NOTIFICATIONS)
            installation.saveInBackground()
        }
    }

    /**
     * The custom setter writes KEY_CHANNELS instead of keeping the value in the property, and
     * turns null into an empty list.
     */
    private var channel: List<String>? = null
        private set(value) {
            if (value == null) {
                put(KEY_CHANNELS, listOf<String>())
            } else {
                put(KEY_CHANNELS, value)
            }
        }
}
