/*
 * Tests push handling, token upload and foreground/background tracking against a live Parse
 * server. Pushes are simulated by broadcasting the Parse RECEIVE or OPEN intent with a JSON
 * payload; the tests read the posted notification from the shadow NotificationManager and fire its
 * content intent to see which screen starts with which extras. The messaging service is driven
 * directly with onNewToken and onMessageReceived. The lifecycle test resets ProcessLifecycleOwner
 * by reflection so starting and stopping one activity counts as the app entering and leaving the
 * foreground.
 */
package com.brarator

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.brarator.activity.HomeActivity
import com.brarator.activity.MainActivity
import com.brarator.activity.ModelActivity
import com.brarator.parse.User
import com.brarator.parse.current
import com.brarator.service.ParseFireBaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.smartlook.sdk.smartlook.Smartlook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : AppTest() {
    /**
     * Getters rather than stored values, so each read uses the application and shadow of the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager).allNotifications

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun receive(data: Map<String, String>): Notification? {
        // Clearing first means the last notification afterwards is the one this broadcast posted,
        // or null if it posted none.
        manager.cancelAll()
        app.sendBroadcast(Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("com.parse.Data", JSONObject(data).toString()))
        idle()
        return notifications.lastOrNull()
    }

    private fun open(notification: Notification): Intent {
        // Fires the notification's pending intent as a tap would; the started activity is read
        // from the application's shadow because the intent is launched outside any activity.
        notification.contentIntent.send()
        idle()
        return shadowOf(app).nextStartedActivity
    }

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Fetches the installation by its raw class name from the server, so assertions see saved
     * fields such as deviceToken and channels.
     */
    private fun serverInstallation(): ParseObject =
        ParseObject.createWithoutData("_Installation", ParseInstallation.getCurrentInstallation().objectId).fetch()

    /** The system creates the manifest's lifecycle provider (Robolectric only does on a query) in a process with one application and no activity. */
    private fun startProcessLifecycle() {
        // Resets the counters and the sent flags to a fresh process state, so the first activity
        // start counts as coming to the foreground.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.brarator.lifecycle-process")
        val owner = ProcessLifecycleOwner.get()
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        val registry = owner.lifecycle as LifecycleRegistry
        @Suppress("UNCHECKED_CAST")
        val observers = LifecycleRegistry::class.java.getDeclaredField("mObserverMap").apply { isAccessible = true }.get(registry) as Iterable<Map.Entry<Any, Any>>
        // Removes every lifecycle observer except the application object, so only the application
        // reacts to the process events.
        observers.map { it.key }.filter { it !== app }.forEach { registry.removeObserver(it as LifecycleObserver) }
    }

    // Job 26: a View push shows the app's alert with its icon, and opening it shows the model's profile.
    @Test
    fun pushShowsTheAlertAndOpensTheProfile() {
        // The payload's own alert is replaced by the app's string for the View type.
        val notification = receive(mapOf("id" to "model1", "type" to "View", "alert" to "from the sender"))!!
        assertEquals(app.getString(R.string.text_notification_alert_view), text(notification))
        assertEquals(R.drawable.ic_orbit, notification.smallIcon.resId)
        val opened = open(notification)
        assertEquals(ModelActivity::class.java.name, opened.component!!.className)
        assertEquals("model1", opened.getStringExtra(ModelActivity.EXTRA_ID))
    }

    // Job 26 rules: each type's alert and screen; other types, no id, no type or no JSON keep the default handling.
    @Test
    fun pushRoutingRules() {
        val cases = listOf(
            Triple("Application", R.string.text_notification_alert_application, ModelActivity::class.java),
            Triple("Join", R.string.text_notification_alert_join, ModelActivity::class.java),
            Triple("Job", R.string.text_notification_alert_job, HomeActivity::class.java),
            Triple("Message", R.string.text_notification_alert_message, HomeActivity::class.java))
        for ((type, alert, screen) in cases) {
            val opened = open(receive(mapOf("id" to "x$type", "type" to type))!!.also { assertEquals(type, app.getString(alert), text(it)) })
            assertEquals(type, screen.name, opened.component!!.className)
            assertEquals(type, if (screen == ModelActivity::class.java) "x$type" else null, opened.getStringExtra(ModelActivity.EXTRA_ID))
            // Only Job and Message screens carry a position: Job opens Home at 1 and Message at 0.
            // For Application or Join the map gives null, and getInt returns the -1 default, which
            // takeIf turns into null.
            assertEquals(type, mapOf("Job" to 1, "Message" to 0)[type], opened.extras!!.getInt(HomeActivity.EXTRA_POSITION, -1).takeIf { it >= 0 })
        }
        // An unhandled type, a missing id or a missing type keeps the payload alert. A Job without
        // an id still opens Home, and every other case opens MainActivity, in all cases without
        // extras.
        for (data in listOf(mapOf("id" to "a", "type" to "Vote", "alert" to "Hi"), mapOf("type" to "Job", "alert" to "Hi"), mapOf("id" to "a", "alert" to "Hi"))) {
            val notification = receive(data)!!
            assertEquals("$data", "Hi", text(notification))
            val opened = open(notification)
            assertEquals("$data", if (data["type"] == "Job") HomeActivity::class.java.name else MainActivity::class.java.name, opened.component!!.className)
            assertFalse("$data", opened.hasExtra(ModelActivity.EXTRA_ID) || opened.hasExtra(HomeActivity.EXTRA_POSITION))
        }
        // An OPEN broadcast whose data is not JSON still opens MainActivity.
        app.sendBroadcast(Intent("com.parse.push.intent.OPEN").setPackage(app.packageName).putExtra("com.parse.Data", "not json"))
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // Job 27: a new token lands on the installation on the server; a message becomes the app's notification.
    @Test
    fun tokenIsSavedAndMessagesAreShown() {
        val service = Robolectric.buildService(ParseFireBaseMessagingService::class.java).create().get()
        val token = uniqueName("token")
        // Waits until the installation exists on the server, so the new token is saved onto an
        // existing row.
        waitUntil("installation saved") { ParseInstallation.getCurrentInstallation().objectId != null }
        service.onNewToken(token)
        waitUntil("device token on the server") { serverInstallation().getString("deviceToken") == token }
        manager.cancelAll()
        val data = JSONObject(mapOf("id" to "m1", "type" to "Message")).toString()
        service.onMessageReceived(RemoteMessage(mapOf("push_id" to uniqueName("p"), "time" to "2024-01-01T00:00:00Z", "channel" to "notifications", "data" to data)))
        idle()
        assertEquals(app.getString(R.string.text_notification_alert_message), text(notifications.single()))
        // The message's channel is passed on in the broadcast the service sends.
        assertEquals("notifications", shadowOf(app).broadcastIntents.last().getStringExtra("com.parse.Channel"))
        service.onMessageReceived(RemoteMessage(mapOf("push_id" to uniqueName("p"), "time" to "2024-01-01T00:00:01Z", "data" to "not json")))
        // A non-JSON data field is forwarded as an empty JSON object.
        assertEquals("{}", shadowOf(app).broadcastIntents.last().getStringExtra("com.parse.Data"))
    }

    // Job 28: the app coming to the foreground and going to the background, with and without a signed-in user.
    @Test
    fun foregroundAndBackground() {
        // Stops recording first, so recording after setup can only come from the app reacting to
        // the foreground.
        Smartlook.stopRecording()
        startProcessLifecycle()
        var screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Smartlook.isRecording())
        screen.pause().stop()
        // ProcessLifecycleOwner sends pause and stop after a delay, so the looper is advanced one
        // second to deliver them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(Smartlook.isRecording())
        // With nobody signed in, going to the background leaves the installation's channels unset.
        assertFalse(ParseInstallation.getCurrentInstallation().has("channels"))

        signUpFresh()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Smartlook.isRecording())
        val user = { ParseQuery.getQuery(User::class.java).get(current!!.objectId) }
        // Signed in, coming to the foreground saves lastOpenedAt and empties the channels list;
        // going to the background saves lastClosedAt and joins notifications.
        waitUntil("lastOpenedAt and channels left") {
            user().lastOpenedAt != null && serverInstallation().getList<String>("channels") == emptyList<String>()
        }
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(Smartlook.isRecording())
        waitUntil("lastClosedAt and channel joined") {
            user().lastClosedAt != null && serverInstallation().getList<String>("channels") == listOf("notifications")
        }
    }
}
