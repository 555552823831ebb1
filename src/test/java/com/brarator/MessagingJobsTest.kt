/*
 * Robolectric tests for messaging: composing from a model profile, the chats list on the home
 * screen, a conversation, chat paging, and behaviour without a reachable server. Each test signs
 * up several fresh users and switches between them with ParseUser.logIn, using the password
 * "secret1" these tests expect signUpFresh to set. Messages are seeded directly through
 * Message.save() with send(). open() builds activities and records their controllers for
 * destroyActivities. rows() idles the looper for 100 ms and returns only the rows that are laid
 * out, which chats() and messages() then read by text view id. offline() restarts Parse against a
 * server the tests expect to be unreachable.
 */
package com.brarator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarator.activity.HomeActivity
import com.brarator.activity.MessagesActivity
import com.brarator.activity.ModelActivity
import com.brarator.activity.NewMessageActivity
import com.brarator.misc.NewMessageEvent
import com.brarator.parse.Chat
import com.brarator.parse.Message
import com.brarator.parse.User
import com.brarator.parse.current
import com.google.android.material.textfield.TextInputLayout
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.drainParse
import com.parse.resetParse
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun destroyActivities() = closeScreens(controllers)

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /**
     * Moves the main-looper clock forward by 100 ms, so posted and short-delayed UI work runs
     * before rows are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun <V : View> Activity.v(id: Int): V = findViewById<V>(id)!!

    private fun str(id: Int) = app.getString(id)

    private fun snack(a: Activity) =
        a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Returns only positions that currently have a laid-out view; off-screen rows are dropped, so
     * the list can be shorter than itemCount.
     */
    private fun rows(a: Activity, list: Int): List<View> {
        idle()
        val rv = a.v<RecyclerView>(list)
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.layoutManager!!.findViewByPosition(it) }
    }

    /**
     * Returns null when the row has no view with that id, which lets messages() tell the two row
     * layouts apart.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)?.text?.toString()

    /**
     * Saves a message from the current user to the user with that id, blocking until the save
     * finishes.
     */
    private fun send(text: String, to: String) = Message(text, to).save()

    private fun chats(a: Activity) = rows(a, R.id.fragment_chats_rv_items)

    // Job 16: profile's message button, empty text refused, the send item saves the trimmed text, RESULT_OK gives the profile's snackbar.
    @Test
    fun newMessageFromModelProfile() {
        // b's user receives the message; the second sign-up makes the sender current.
        val b = signUpFresh()
        val bId = current!!.objectId
        signUpFresh()
        val model = open(ModelActivity::class.java, Intent(app, ModelActivity::class.java).putExtra(ModelActivity.EXTRA_ID, bId))
        // The message button appears only once the profile has loaded.
        waitUntil("profile") { model.v<View>(R.id.activity_model_fab_action).visibility == View.VISIBLE }
        model.v<View>(R.id.activity_model_fab_action).performClick()
        val request = shadowOf(model).nextStartedActivityForResult
        // Builds the compose screen from the exact intent the profile requested, so its extras
        // match the real launch.
        val compose = open(NewMessageActivity::class.java, request.intent)
        val menu = compose.v<Toolbar>(R.id.layout_app_bar_tb_header).menu
        menu.performIdentifierAction(R.id.menu_item_send, 0)
        assertEquals(str(R.string.text_error_message_required), compose.v<TextInputLayout>(R.id.activity_new_message_til_text).error)
        // The surrounding spaces must be trimmed before saving, as the stored text check further
        // down confirms.
        compose.v<EditText>(R.id.activity_new_message_et_text).setText("  hello $b  ")
        menu.performIdentifierAction(R.id.menu_item_send, 0)
        waitUntil("sent") { compose.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)
        // The result is passed to the profile by hand, because the two screens run under separate
        // controllers.
        shadowOf(model).receiveResult(request.intent, shadowOf(compose).resultCode, null)
        idle()
        assertEquals(str(R.string.text_success_message), snack(model))
        val sent = ParseQuery.getQuery(Message::class.java).whereEqualTo(Message.KEY_TO, ParseObject.createWithoutData(User::class.java, bId)).find()
        assertEquals(listOf("hello $b"), sent.map { it.text })
    }

    // Job 10: empty panel and retry, each user's one chat with the other's name, text and time, pull to refresh, a tap opens the conversation.
    @Test
    fun chatsListConversationsAndOpenThem() {
        // b is created first and a second, so a is the current user when home opens.
        val b = signUpFresh()
        val bId = current!!.objectId
        val a = signUpFresh()
        val aId = current!!.objectId
        val home = open(HomeActivity::class.java)
        // The chats list starts empty, and the panel's button retries the load after a message is
        // sent.
        waitUntil("empty panel") { home.v<View>(R.id.layout_message_ll_message).isShown }
        assertEquals(str(R.string.text_no_messages), home.v<TextView>(R.id.layout_message_tv_message).text.toString())
        send("first", bId)
        home.v<View>(R.id.layout_message_button_message).performClick()
        waitUntil("A's chat") { chats(home).size == 1 }
        assertEquals(listOf(b, "first"), chats(home)[0].let { listOf(text(it, R.id.vh_chat_tv_username), text(it, R.id.vh_chat_tv_text)) })
        // Accepts relative times in seconds or minutes, phrased as in the past or the future, such
        // as "3 seconds ago" or "In 1 minute".
        assertTrue(text(chats(home)[0], R.id.vh_chat_tv_date)!!.matches(Regex("(In )?\\d+ (second|minute)s?( ago)?")))
        ParseUser.logIn(b, "secret1")
        val homeB = open(HomeActivity::class.java)
        waitUntil("B's chat") { chats(homeB).size == 1 }
        // B's list shows the same chat under the other user's name, a.
        assertEquals(listOf(a, "first"), chats(homeB)[0].let { listOf(text(it, R.id.vh_chat_tv_username), text(it, R.id.vh_chat_tv_text)) })
        send("second", aId)
        val srl = homeB.v<SwipeRefreshLayout>(R.id.fragment_chats_srl_items)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("refreshed") { chats(homeB).map { text(it, R.id.vh_chat_tv_text) } == listOf("second") }
        chats(homeB)[0].performClick()
        val conversation = shadowOf(homeB).nextStartedActivity
        assertEquals(MessagesActivity::class.java.name, conversation.component!!.className)
        // The conversation intent carries both user ids, with EXTRA_ID set to the other
        // participant, a.
        assertEquals(setOf(aId, bId), conversation.getStringArrayExtra(MessagesActivity.EXTRA_IDS)!!.toSet())
        assertEquals(aId, conversation.getStringExtra(MessagesActivity.EXTRA_ID))
    }

    // Job 11: oldest first on each side's layout, empty and blank text refused, sending appends and reloads the chat list.
    @Test
    fun conversationShowsBothSidesAndSends() {
        // a says "hi" to b, then b answers "hello", so from B's side the first message is the
        // other's and the second is B's own.
        val b = signUpFresh()
        val bId = current!!.objectId
        signUpFresh()
        val aId = current!!.objectId
        send("hi", bId)
        ParseUser.logIn(b, "secret1")
        send("hello", aId)
        val home = open(HomeActivity::class.java)
        waitUntil("chat") { chats(home).size == 1 }
        chats(home)[0].performClick()
        val talk = open(MessagesActivity::class.java, shadowOf(home).nextStartedActivity)
        waitUntil("messages") { messages(talk).size == 2 }
        assertEquals(listOf("other:hi", "you:hello"), messages(talk))
        val field = talk.v<EditText>(R.id.activity_messages_et_message)
        // Both the empty string and whitespace only must be refused with the same error.
        for (blank in listOf("", "   ")) {
            field.setText(blank)
            talk.v<View>(R.id.activity_messages_button_send).performClick()
            assertEquals(str(R.string.text_error_message_required), talk.v<TextInputLayout>(R.id.activity_messages_til_message).error)
        }
        field.setText("third")
        talk.v<View>(R.id.activity_messages_button_send).performClick()
        waitUntil("sent") { messages(talk).size == 3 }
        assertEquals(listOf("other:hi", "you:hello", "you:third"), messages(talk))
        // A successful send clears the input field.
        assertEquals("", field.text.toString())
        // The home screen opened earlier must reload its chat list to show the new last message.
        waitUntil("chat reloaded") { chats(home).map { text(it, R.id.vh_chat_tv_text) } == listOf("third") }
        // Three messages in total between the two users, so each send stored exactly one.
        assertEquals(3, ParseQuery.getQuery(Message::class.java).whereContainedIn(Message.KEY_TO, listOf(aId, bId).map { ParseObject.createWithoutData(User::class.java, it) }).count())
    }

    // Chats come 12 a page with the next on scrolling to the end (dropped, with the first of two reloads, when new messages come first), and a new message moves its chat to the top.
    @Test
    fun chatsPageByTwelveAndMoveToTopOnNewMessage() {
        // Thirteen users each get one message from the last sign-up, giving 13 chats: one more
        // than the 12-item page.
        val names = (1..13).map { signUpFresh() to current!!.objectId }
        signUpFresh()
        names.forEach { (name, id) -> send("to $name", id) }
        val home = open(HomeActivity::class.java)
        val rv = home.v<RecyclerView>(R.id.fragment_chats_rv_items)
        waitUntil("first page") { chats(home).isNotEmpty() }
        assertEquals(12, rv.adapter!!.itemCount)
        // Newest first, so the last user messaged is at the top of the list.
        assertEquals(names.last().first, text(chats(home)[0], R.id.vh_chat_tv_username))
        rv.scrollBy(0, 100000)
        assertTrue(rv.loading())
        // Two new-message events arrive while the second page is loading; the list must come back
        // to a single first page of 12.
        repeat(2) { EventBus.getDefault().post(NewMessageEvent()) }
        waitUntil("reloaded while a page loaded") { rv.adapter?.itemCount == 12 }
        drainParse(deliver = true)
        // After pending Parse work is delivered, the dropped page adds no rows, and only one item
        // decoration is present after the reloads.
        assertEquals(12 to 1, rv.adapter!!.itemCount to rv.itemDecorationCount)
        rv.scrollBy(0, 100000)
        waitUntil("second page") { rv.adapter!!.itemCount == 13 && text(chats(home).last(), R.id.vh_chat_tv_username) != null }
        rv.scrollBy(0, 100000)
        waitUntil("last row") { text(chats(home).last(), R.id.vh_chat_tv_username) == names[0].first }
        // Scrolling up and down again tries another page; with all 13 loaded, this must show the
        // "no more messages" snackbar and add nothing.
        rv.scrollBy(0, -200)
        rv.scrollBy(0, 100000)
        waitUntil("end of list") { snack(home) == str(R.string.text_no_more_messages) }
        assertEquals(13, rv.adapter!!.itemCount)
        // The last row is the oldest chat, with names[0].
        chats(home).last().performClick()
        val talk = open(MessagesActivity::class.java, shadowOf(home).nextStartedActivity)
        waitUntil("messages") { messages(talk).size == 1 }
        talk.v<EditText>(R.id.activity_messages_et_message).setText("again")
        talk.v<View>(R.id.activity_messages_button_send).performClick()
        // Replying in the oldest chat must move it to the top; the list is back to one page of 12,
        // and the server still holds 13 chats, so no duplicate was created.
        waitUntil("moved to top") { chats(home).firstOrNull()?.let { text(it, R.id.vh_chat_tv_text) } == "again" }
        assertEquals(names[0].first, text(chats(home)[0], R.id.vh_chat_tv_username))
        assertEquals(12, rv.adapter!!.itemCount)
        assertEquals(13, ParseQuery.getQuery(Chat::class.java).whereContainedIn("usersList", listOf(current!!.objectId)).count())
    }

    // Without a server: chats show the connection panel; a failed new message keeps its text and re-enables send.
    @Test
    fun connectionFailures() {
        signUpFresh()
        val bId = current!!.objectId
        signUpFresh()
        offline()
        val home = open(HomeActivity::class.java)
        waitUntil("connection panel") { home.v<View>(R.id.layout_message_ll_message).isShown }
        assertEquals(str(R.string.text_connection_problem), home.v<TextView>(R.id.layout_message_tv_message).text.toString())
        val compose = open(NewMessageActivity::class.java, Intent(app, NewMessageActivity::class.java).putExtra(NewMessageActivity.EXTRA_ID, bId))
        compose.v<EditText>(R.id.activity_new_message_et_text).setText("hey")
        val menu = compose.v<Toolbar>(R.id.layout_app_bar_tb_header).menu
        menu.performIdentifierAction(R.id.menu_item_send, 0)
        waitUntil("failure") { snack(compose) == str(R.string.text_error_connection_problem) }
        val item = menu.findItem(R.id.menu_item_send)
        // After the failure, the send item is enabled again with its usual title, the text is
        // kept, and the screen stays open.
        assertEquals(listOf(true, str(R.string.menu_item_send), "hey", false),
            listOf(item.isEnabled, item.title.toString(), compose.v<EditText>(R.id.activity_new_message_et_text).text.toString(), compose.isFinishing))
    }

    /**
     * A row showing the "you" text view is the current user's own message; any other row is read
     * as the other side's.
     */
    private fun messages(a: Activity) = rows(a, R.id.activity_messages_rv_items).map {
        text(it, R.id.vh_message_you_tv_text)?.let { t -> "you:$t" } ?: "other:${text(it, R.id.vh_message_other_tv_text)}"
    }

    /**
     * Restarts Parse on a loopback address with retries off, so calls fail quickly. The subclasses
     * are registered again before initializing the new client.
     */
    private fun offline() {
        resetParse()
        listOf(User::class.java, Chat::class.java, Message::class.java).forEach { ParseObject.registerSubclass(it) }
        Parse.initialize(Parse.Configuration.Builder(app).applicationId(str(R.string.parse_app_id))
            .clientKey(str(R.string.parse_client_key)).server("http://127.0.0.1:9/parse/").maxRetries(0).build())
    }
}
