package com.brarator

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarator.fragment.ChatsFragment
import com.brarator.fragment.ModelsFragment
import com.brarator.fragment.PhotosFragment
import com.brarator.parse.SignUpCallback
import com.brarator.parse.signUp
import com.parse.drainParse
import com.parse.resetParse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import java.util.UUID

/** Runs the main looper, where Parse delivers its callbacks, until [done] holds or time runs out. */
fun waitUntil(what: String = "condition", seconds: Int = 40, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun uniqueName(prefix: String = "u") = prefix + UUID.randomUUID().toString().replace("-", "").take(12)

/** Signs a fresh user up through the app's own signUp and leaves them signed in. */
fun signUpFresh(account: String = "Talent", username: String = uniqueName()): String {
    var done = false
    signUp(username, "$username@example.com", "secret1", account, object : SignUpCallback {
        override fun onSignUpSuccess() { done = true }
        override fun onSignUpUsernameMissing() = error("username missing")
        override fun onSignUpPasswordMissing() = error("password missing")
        override fun onSignUpUsernameTaken() = error("username taken")
        override fun onSignUpEmailTaken() = error("email taken")
        override fun onSignUpEmailMissing() = error("email missing")
        override fun onSignUpInvalidEmail() = error("invalid email")
        override fun onSignUpConnectionProblem() = error("connection problem")
        override fun onSignUpUnknownProblem() = error("unknown problem")
    })
    waitUntil("sign up") { done }
    return username
}

/** Whether a screen still waits for a page: a refresh, or a list whose last row is the loader. */
fun View.loading(): Boolean = when (this) {
    is SwipeRefreshLayout -> isRefreshing
    is RecyclerView -> when (val list = adapter) {
        is PhotosFragment.PhotosRecyclerAdapter -> list.itemCount > 0 && list.isProgressShown()
        is ModelsFragment.ModelsRecyclerAdapter -> list.itemCount > 0 && list.isProgressShown()
        is ChatsFragment.ChatsRecyclerAdapter -> list.itemCount > 0 && list.isProgressShown()
        else -> false
    }
    else -> false
} || this is ViewGroup && (0 until childCount).any { getChildAt(it).loading() }

/** Asks [list] for its next page and refreshes [screen] before the page answers: the late page is dropped. */
fun refreshWhileAPageLoads(list: RecyclerView, screen: SwipeRefreshLayout.OnRefreshListener, firstPage: Int) {
    list.scrollBy(0, 100000)
    assertTrue(list.loading())
    screen.onRefresh()
    waitUntil("refreshed while a page loaded") { list.adapter?.itemCount == firstPage }
    drainParse(deliver = true)
    assertEquals(firstPage, list.adapter!!.itemCount)
}

/** Lets the screens' loads answer, then destroys them, so no late answer reaches a later test. */
fun closeScreens(screens: List<ActivityController<*>>) {
    runCatching { waitUntil("screens loaded", 10) { screens.none { !it.get().isDestroyed && it.get().window.decorView.loading() } } }
    drainParse(deliver = true)
    screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
}

/** Base of the tests that run the real application against the local Parse Server. */
abstract class AppTest {
    @After
    fun resetParseAfterTest() = resetParse()

    /** Home's update manager and listener belong to the application of the test that made them. */
    @After
    fun dropUpdateManager() = listOf("appUpdateManager", "installStateListener").forEach {
        Class.forName("com.brarator.misc.FunctionsKt").getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}

/** What a device does and Robolectric doesn't: grant the manifest's install-time permission before the app starts (set for every test in robolectric.properties), and start a notification's task stack. */
@Implements(Instrumentation::class)
class DeviceInstrumentation : ShadowInstrumentation() {
    @Implementation
    fun callApplicationOnCreate(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        app.onCreate()
    }

    @Implementation
    fun execStartActivitiesAsUser(who: Context, thread: IBinder?, token: IBinder?, target: Activity?, intents: Array<Intent>, options: Bundle?, userId: Int): Int {
        execStartActivities(who, thread, token, target, intents, options)
        return 0
    }
}
