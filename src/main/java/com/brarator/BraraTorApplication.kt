/*
 * Sets up process-wide services once at startup and reacts to the whole app moving between
 * foreground and background. onCreate registers the Parse subclasses, initializes Parse, saves the
 * installation, sets up Smartlook and Places, then registers itself as a process lifecycle
 * observer. On foreground it starts recording; for an authenticated user it stores an open time
 * and leaves the notifications channel. On background it does the reverse: it stops recording,
 * stores a close time and rejoins the channel.
 */
package com.brarator

import android.os.StrictMode
import android.webkit.WebView
import android.widget.EditText

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import com.google.android.libraries.places.api.Places
import com.jakewharton.threetenabp.AndroidThreeTen
import com.brarator.parse.Chat
import com.brarator.parse.Contact
import com.brarator.parse.Installation
import com.brarator.parse.Message
import com.brarator.parse.Photo
import com.brarator.parse.User
import com.brarator.parse.current
import com.parse.Parse
import com.parse.ParseObject
import com.smartlook.sdk.smartlook.Smartlook

class BraraTorApplication : MultiDexApplication(), LifecycleObserver {
    // region Life cycle
    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
        // The Parse SDK needs subclasses registered before Parse.initialize, or these classes are
        // not used for Parse objects.
        ParseObject.registerSubclass(Chat::class.java)
        ParseObject.registerSubclass(Message::class.java)
        ParseObject.registerSubclass(Contact::class.java)
        ParseObject.registerSubclass(Photo::class.java)
        ParseObject.registerSubclass(User::class.java)
        ParseObject.registerSubclass(Installation::class.java)
        Parse.initialize(Parse.Configuration.Builder(this)
            .applicationId(getString(R.string.parse_app_id))
            .clientKey(getString(R.string.parse_client_key))
            .server(getString(R.string.parse_server_url))
            .build()
        )
        Installation.saveCurrentInstallation()
        Smartlook.setup(getString(R.string.smart_look_key))
        Smartlook.unregisterBlacklistedClasses(listOf(EditText::class.java, WebView::class.java))
        Smartlook.enableCrashlytics(true)
        // The guard skips a second initialization if Places was already set up.
        if (Places.isInitialized().not()) {
            Places.initialize(this, getString(R.string.places_api_key))
        }
        // ProcessLifecycleOwner reports ON_START and ON_STOP for the app as a whole, not once for
        // each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // A builder with no detections installs an empty VM policy, replacing any earlier one.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    }
    // endregion
    // region Lifecycle Observer
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        if (Smartlook.isRecording().not()) {
            Smartlook.startRecording()
        }
        // current may be null; comparing with true treats null as not authenticated.
        if (current?.isAuthenticated == true) {
            User.updateLastOpenedAt()
            Installation.unsubscribeFromNotificationsChannel()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        if (Smartlook.isRecording()) {
            Smartlook.stopRecording()
        }
        if (current?.isAuthenticated == true) {
            User.updateLastClosedAt()
            Installation.subscribeToNotificationsChannel()
        }
    }
    // endregion
}
