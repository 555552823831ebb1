/*
 * Shared test helpers and the profile and photo tests. The top-level helpers build JPEG bytes,
 * serve them as a gallery pick through the shadow content resolver, and look up views, snackbars
 * and menu items. MeScreens gives subclasses open(), which builds an activity and records its
 * controller for closing after each test. MeJobsTest seeds photos through savePhoto, switches
 * MeActivity to its photos tab and waits until rows are bound before tapping them. It then checks
 * the details list, photo upload and scaling, paging and refresh, deletion, and the error paths of
 * PhotoActivity.
 */
package com.brarator

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarator.activity.MeActivity
import com.brarator.activity.PhotoActivity
import com.brarator.activity.ProfileActivity
import com.brarator.fragment.PhotosFragment
import com.brarator.misc.age
import com.brarator.misc.byteArrayToBitmap
import com.brarator.parse.Photo
import com.brarator.parse.SavePhotoCallback
import com.brarator.parse.current
import com.brarator.parse.savePhoto
import com.google.android.material.tabs.TabLayout
import com.parse.ParseQuery
import java.io.ByteArrayOutputStream
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Produces a solid-colour w by h bitmap compressed as JPEG at quality 90, so decoded sizes in the
 * tests depend only on w and h.
 */
internal fun jpeg(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 90, 40)) }
        .compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/**
 * Simulates a gallery pick: the size is encoded in the URI, and reading that URI through the
 * application's content resolver yields a fresh JPEG stream each time.
 */
internal fun picked(w: Int, h: Int): Intent {
    val uri = Uri.parse("content://com.brarator.test.gallery/${w}x$h")
    // The supplier builds a new stream on every open, so the app can read the same URI more than
    // once.
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { jpeg(w, h).inputStream() }
    return Intent().setData(uri)
}

/**
 * Internal so the other test files in this package can use it; a missing view fails at once with a
 * NullPointerException.
 */
internal fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

internal fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

/**
 * Runs only the main-looper tasks that are due now, without moving the clock forward.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun snack(a: Activity) =
    a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/**
 * Triggers a toolbar menu item on screens using the shared app-bar layout, then runs the resulting
 * main-thread work.
 */
internal fun menuAction(a: Activity, item: Int) {
    a.v<Toolbar>(R.id.layout_app_bar_tb_header).menu.performIdentifierAction(item, 0)
    idle()
}

/**
 * Keeps every controller that open() builds and closes them after each test, whichever subclass
 * test ran.
 */
abstract class MeScreens : AppTest() {
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * A null intent lets Robolectric use a default intent for the activity class.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { screens += it }.setup().get()

    @After
    fun closeScreens() = closeScreens(screens)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeJobsTest : MeScreens() {
    /**
     * Saves the same JPEG bytes as both image and thumbnail, and blocks until the success callback
     * has stored the photo. Either error callback throws IllegalStateException, which fails the
     * test.
     */
    private fun seedPhoto(w: Int = 40, h: Int = 30): Photo {
        var saved: Photo? = null
        savePhoto(jpeg(w, h), jpeg(w, h), object : SavePhotoCallback {
            override fun onSavePhotoSuccess(photo: Photo) { saved = photo }
            override fun onSavePhotoConnectionError() = error("connection")
            override fun onSavePhotoUnknownError() = error("unknown")
        })
        waitUntil("photo saved") { saved != null }
        return saved!!
    }

    /**
     * Tab index 1 is the photos tab; its RecyclerView exists only after the selection has been
     * processed by idle().
     */
    private fun photosTab(me: Activity): RecyclerView {
        me.v<TabLayout>(R.id.activity_me_tabs_sections).getTabAt(1)!!.select()
        idle()
        return me.v(R.id.fragment_photos_rv_photos)
    }

    /**
     * True only when the message panel is visible and also shows the no-photos text, so a
     * different message panel does not count.
     */
    private fun emptyPanel(a: Activity) = a.v<View>(R.id.layout_message_ll_message).visibility == View.VISIBLE &&
        a.v<TextView>(R.id.layout_message_tv_message).text == a.getString(R.string.text_no_photos)

    /**
     * A thumbnail counts as ready only once its row has a click listener; clicking earlier could
     * do nothing.
     */
    private fun tapWhenLoaded(rv: RecyclerView, position: Int) {
        waitUntil("thumbnail $position") { rv.findViewHolderForAdapterPosition(position)?.itemView?.hasOnClickListeners() == true }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    // Job 17: the details tab lists the user's fields in order; the button edits or adds by tab.
    @Test
    @Config(qualifiers = "h2400dp")
    fun meShowsOwnDetailsAndTheButtonFollowsTheTab() {
        val name = signUpFresh()
        // The deprecated constructor counts years from 1900 and months from 0, so (90, 4, 15) is
        // 15 May 1990, shown as "15 - 5 - 1990".
        val born = Date(90, 4, 15)
        current!!.apply {
            this.name = "Ann Lee"; sex = "Female"; nationality = "France"; ethnicity = "Asian"; status = "Married"
            isWillingToTravel = true; languagesList = listOf("English", "French"); profilesList = listOf("Model")
            interestsList = listOf("Beauty", "VideoClip"); bornAt = born; height = 170; weight = 60; instagram = "ann.i"
            address = mapOf("id" to "p1", "name" to "Louvre", "address" to "Paris")
        }.save()
        val me = open(MeActivity::class.java)
        val rv = me.v<RecyclerView>(R.id.fragment_details_rv_items)
        val rows = (1..27).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Username", "Name", "About", "Email", "Phone", "Website", "Sex", "Nationality", "Ethnicity",
            "Relationship status", "Willing to travel", "Spoken languages", "Profile", "Interests", "Birth date", "Address",
            "Education", "Profession", "Height", "Weight", "LinkedIn", "Facebook", "YouTube", "Twitter", "Snapchat", "TikTok",
            "Instagram"), rows.map { it.v<TextView>(R.id.vh_detail_title).text.toString() })
        val no = "Not mentioned"
        val values = rows.map { it.v<TextView>(R.id.vh_detail_subtitle) }
        // Lists join their items with " - ", the "VideoClip" interest is shown as "Video clip",
        // and the address shows its name and address on two lines.
        assertEquals(listOf(name, "Ann Lee", no, "$name@example.com", no, no, "Female", "France", "Asian", "Married", "Yes",
            "English - French", "Model", "Beauty - Video clip", "15 - 5 - 1990 (${born.age()} years old)", "Louvre\nParis",
            no, no, "170 cm", "60 kg", no, no, no, no, no, no, "ann.i"), values.map { it.text.toString() })
        // Every empty field reads "Not mentioned" in red; every filled field is black.
        values.forEach { assertEquals(me.getColor(if (it.text == no) R.color.colorRed else R.color.colorBlack), it.currentTextColor) }
        // With no profile photo set, the header row shows its placeholder image.
        assertTrue(rv.findViewHolderForAdapterPosition(0)!!.itemView.v<View>(R.id.vh_header_iv_placeholder).isShown)

        val fab = me.v<TextView>(R.id.activity_me_fab_action)
        assertEquals("Edit profile", fab.text)
        fab.performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(me).nextStartedActivity.component!!.className)
        photosTab(me)
        assertEquals("Add photo", fab.text)
        fab.performClick()
        val gallery = shadowOf(me).nextStartedActivity
        // On the photos tab the same button asks the system for a JPEG through ACTION_GET_CONTENT
        // instead of opening the profile editor.
        assertEquals(Intent.ACTION_GET_CONTENT to "image/jpeg", gallery.action to gallery.type)
    }

    // Job 19: a picked image is scaled, saved with its thumbnail as the user's photo and tops the grid.
    @Test
    fun addedPhotoIsScaledSavedAndPutOnTopOfTheGrid() {
        signUpFresh()
        val me = open(MeActivity::class.java)
        val rv = photosTab(me)
        waitUntil("no photos panel") { emptyPanel(me) }
        val fab = me.v<View>(R.id.activity_me_fab_action)
        fab.performClick()
        // Answers the gallery request with a 2600 by 1800 image; a progress dialog must appear at
        // once and close when the upload succeeds.
        shadowOf(me).receiveResult(shadowOf(me).nextStartedActivity, Activity.RESULT_OK, picked(2600, 1800))
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        waitUntil("upload snackbar") { snack(me) == me.getString(R.string.text_photo_upload_success) }
        assertFalse(progress.isShowing)
        assertFalse(emptyPanel(me))
        assertEquals(1, rv.adapter!!.itemCount)
        fab.performClick()
        shadowOf(me).receiveResult(shadowOf(me).nextStartedActivity, Activity.RESULT_OK, picked(800, 600))
        waitUntil("second photo in the grid") { rv.adapter!!.itemCount == 2 }

        // Newest first, so saved[0] is the 800 by 600 photo and saved[1] is the first, large one.
        val saved = ParseQuery.getQuery(Photo::class.java).whereEqualTo(Photo.KEY_USER, current)
            .orderByDescending("createdAt").find()
        assertEquals(2, saved.size)
        val big = saved[1]
        // The photo must be readable by everyone but writable only by the current user.
        assertTrue(big.acl!!.publicReadAccess && !big.acl!!.publicWriteAccess && big.acl!!.getWriteAccess(current!!))
        val image = big.image.data
        // The stored image must be JPEG, whose data starts with the bytes FF D8.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), image[0] to image[1])
        // A 2600 by 1800 pick is expected to be stored at 1300 by 900, with a 650 by 450
        // thumbnail.
        assertEquals(1300 to 900, byteArrayToBitmap(image).let { it.width to it.height })
        assertEquals(650 to 450, byteArrayToBitmap(big.thumbnail.data).let { it.width to it.height })
        tapWhenLoaded(rv, 0)
        // The top grid cell must open the newest photo, which confirms that the new upload was
        // placed first.
        assertEquals(saved[0].objectId, shadowOf(me).nextStartedActivity.getStringExtra(PhotoActivity.EXTRA_PHOTO_ID))
    }

    // Job 20: own thumbnails newest first, 16 a page, the next page on scrolling (dropped if a refresh came first), refresh, tap to open.
    @Test
    fun ownPhotosComePageByPageNewestFirstWithRefreshAndTap() {
        signUpFresh()
        // Seventeen photos: one more than the 16-item page, so a second page holds exactly one.
        val ids = (1..17).map { seedPhoto().objectId }
        val me = open(MeActivity::class.java)
        val rv = photosTab(me)
        waitUntil("first page") { rv.adapter?.itemCount == 16 }
        idle()
        val srl = me.v<SwipeRefreshLayout>(R.id.fragment_photos_srl_photos)
        // Calls the private mListener through reflection, running the same refresh the swipe
        // gesture would trigger without simulating the gesture.
        fun refresh() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("thumbnails") { rv.canScrollVertically(1) }
        // Hands the photos fragment and the page size of 16 to a shared helper for the case where
        // a refresh arrives while a page is loading.
        refreshWhileAPageLoads(rv, me.supportFragmentManager.fragments.first { it is PhotosFragment } as PhotosFragment, 16)
        waitUntil("thumbnails again") { rv.canScrollVertically(1) }
        // Scrolling far past the end reaches the last row, which triggers loading of the next
        // page.
        rv.scrollBy(0, 100000)
        waitUntil("second page") { rv.adapter!!.itemCount == 17 && !rv.loading() }
        rv.scrollBy(0, 100000)
        // The 17th photo at position 16 must now be laid out after scrolling again.
        assertTrue(rv.findViewHolderForAdapterPosition(16) != null)
        waitUntil("no page pending") { !rv.loading() }
        val first = rv.adapter
        refresh()
        // A refresh installs a new adapter instance, so the identity check tells the reloaded
        // 16-item first page apart from the old 17-item list.
        waitUntil("refreshed") { rv.adapter.let { it != null && it !== first && it.itemCount == 16 } }
        rv.scrollToPosition(0)
        tapWhenLoaded(rv, 0)
        val open = shadowOf(me).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, open.component!!.className)
        // After refreshing, the top cell is the last seeded photo, and the intent carries its id
        // with the owner's id.
        assertEquals(ids.last() to current!!.objectId,
            open.getStringExtra(PhotoActivity.EXTRA_PHOTO_ID) to open.getStringExtra(PhotoActivity.EXTRA_USER_ID))
    }

    // Job 21: the owner sees the photo, deletes it after confirming, and the grid falls back to its empty panel.
    @Test
    fun ownerDeletesThePhotoAndTheGridEmpties() {
        signUpFresh()
        seedPhoto(40, 30)
        val me = open(MeActivity::class.java)
        val rv = photosTab(me)
        tapWhenLoaded(rv, 0)
        val photo = open(PhotoActivity::class.java, shadowOf(me).nextStartedActivity)
        val image = photo.v<ImageView>(R.id.activity_photo_iv_content)
        waitUntil("image") { image.visibility == View.VISIBLE }
        // A width of 40 shows the 40 by 30 image was decoded and displayed.
        assertEquals(40, (image.drawable as BitmapDrawable).bitmap.width)
        menuAction(photo, R.id.menu_item_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("photo closed") { photo.isFinishing }
        // Once the screen closes after the delete is confirmed, the user has no photos left on the
        // server, and the MeActivity grid behind it shows its empty panel.
        assertEquals(0, ParseQuery.getQuery(Photo::class.java).whereEqualTo(Photo.KEY_USER, current).count())
        assertTrue(emptyPanel(me))
    }

    // Job 21 errors: another user's photo has no delete item; a wrong id shows "no photo" with a working retry.
    @Test
    fun othersGetNoDeleteAndAWrongIdOffersRetry() {
        signUpFresh()
        val photo = seedPhoto()
        val owner = current!!.objectId
        // Signing up again makes a second user current, so the photo now belongs to someone else.
        signUpFresh()
        fun intent(id: String) = Intent(RuntimeEnvironment.getApplication(), PhotoActivity::class.java)
            .putExtra(PhotoActivity.EXTRA_PHOTO_ID, id).putExtra(PhotoActivity.EXTRA_USER_ID, owner)
        val seen = open(PhotoActivity::class.java, intent(photo.objectId))
        waitUntil("image") { seen.v<View>(R.id.activity_photo_iv_content).visibility == View.VISIBLE }
        // For another user's photo, the toolbar menu must have no delete item at all.
        assertNull(seen.v<Toolbar>(R.id.layout_app_bar_tb_header).menu.findItem(R.id.menu_item_delete))

        val wrong = open(PhotoActivity::class.java, intent("nosuchphoto"))
        val panel = wrong.v<View>(R.id.layout_message_ll_message)
        waitUntil("no photo panel") { panel.visibility == View.VISIBLE }
        assertEquals(wrong.getString(R.string.text_no_photo), wrong.v<TextView>(R.id.layout_message_tv_message).text)
        wrong.v<View>(R.id.layout_message_button_message).performClick()
        // Retry hides the panel and shows the loading indicator at once, then the same unknown id
        // brings the panel back.
        assertTrue(panel.visibility == View.GONE && wrong.v<View>(R.id.activity_photo_pb_loading).visibility == View.VISIBLE)
        waitUntil("no photo panel again") { panel.visibility == View.VISIBLE }
    }
}
