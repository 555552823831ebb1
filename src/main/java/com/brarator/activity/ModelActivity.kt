/*
 * Shows one user's profile, looked up by the id passed in EXTRA_ID. onCreate calls getUser with
 * this activity as its callback, and the loading indicator stays up until one of the four callback
 * overrides hides it. Success shows the profile content; every other outcome shows the shared
 * message layout with a retry button. On success the toolbar, account label, picture and a two-tab
 * pager of details and photos are filled. For any user other than the current one, a button opens
 * NewMessageActivity for a result. The id field is reused by the first load, by retries and as the
 * message recipient.
 */
package com.brarator.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brarator.R
import com.brarator.fragment.ContentsFragment
import com.brarator.fragment.ItemsFragment
import com.brarator.misc.Account
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.showSnackBar
import com.brarator.parse.GetUserCallback
import com.brarator.parse.User
import com.brarator.parse.current
import com.brarator.parse.getUser
import kotlinx.android.synthetic.main.activity_model.*
import kotlinx.android.synthetic.main.layout_message.*

class ModelActivity : AppCompatActivity(R.layout.activity_model), View.OnClickListener,
    GetUserCallback {

    companion object {
        const val EXTRA_ID = "com.brarator.activity.ModelActivity.EXTRA_ID"
        /**
         * Request code checked in onActivityResult, so that only a result coming back from
         * NewMessageActivity is acted on.
         */
        private const val REQUEST_CODE_NEW_MESSAGE = 0
    }

    // Set in onCreate before any use. onClick reads it again both to retry the lookup and as the
    // recipient passed to NewMessageActivity.
    private lateinit var id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: if the intent or EXTRA_ID is missing, the non-null assertion
        // throws and the activity crashes on creation.
        val id = intent?.getStringExtra(EXTRA_ID)!!
        this.id = id

        getUser(id, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed send shows the snackbar. Closing NewMessageActivity with its close
        // button finishes without setting RESULT_OK, so nothing is shown then.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_NEW_MESSAGE) {
            showSnackBar(activity_model_fab_action, R.string.text_success_message)
        }
    }

    override fun onGetUserSuccess(user: User) {
        activity_model_pb_loading.visibility = View.GONE
        activity_model_cl_content.visibility = View.VISIBLE

        activity_model_toolbar_header.title = user.username
        activity_model_toolbar_header.setNavigationIcon(R.drawable.ic_arrow_left)
        activity_model_toolbar_header.setNavigationOnClickListener {
            finish()
        }

        // Any account value other than Talent's name, including an unexpected one, is labelled and
        // iconed as photographer.
        activity_model_tv_account.setText(
            if (user.account == Account.Talent.name) R.string.text_account_model else R.string.text_account_photographer
        )
        activity_model_tv_account.setCompoundDrawablesWithIntrinsicBounds(
            if (user.account == Account.Talent.name) R.drawable.ic_face_outline else R.drawable.ic_camera,
            0,
            0,
            0
        )

        // When hasPicture is false the placeholder stays and the image is left alone. When it is
        // true, picture is asserted non-null.
        if (user.hasPicture) {
            activity_model_iv_picture.setImageBitmap(byteArrayToBitmap(user.picture!!))
            activity_model_iv_picture.visibility = View.VISIBLE
            activity_model_iv_placeholder.visibility = View.GONE
        }

        // Set pager
        val userId = user.objectId
        val fragments = mutableListOf(
            ItemsFragment.newInstance(user),
            ContentsFragment.newInstance(userId)
        )

        val titles = mutableListOf(
            getString(R.string.tab_item_details),
            getString(R.string.tab_item_photos)
        )
        activity_model_vp_items.apply {
            adapter = ModelPagerAdapter(supportFragmentManager, fragments, titles)
            // Keeps one page on each side alive; with only two tabs, both fragments stay in
            // memory.
            offscreenPageLimit = 1
        }

        // Set tab layout
        activity_model_tab_layout_header.apply {
            setupWithViewPager(activity_model_vp_items)
            // Tabs exist only after setupWithViewPager, and their order follows the fragments
            // list: index 0 is details, index 1 is photos.
            getTabAt(0)!!.setIcon(R.drawable.information_variant)
            getTabAt(1)!!.setIcon(R.drawable.ic_camera)
        }

        // The message button is made visible and clickable only when viewing another user; on
        // one's own profile it is left untouched.
        if (!user.hasSameId(current)) {
            activity_model_fab_action.visibility = View.VISIBLE
            activity_model_fab_action.setOnClickListener(this)
        }
    }

    override fun onGetUserNoResult() {
        activity_model_pb_loading.visibility = View.GONE
        layout_message_ll_message.visibility = View.VISIBLE

        layout_message_iv_message.setImageResource(R.drawable.ic_magnify_grey_64)
        layout_message_tv_message.setText(R.string.text_no_model)
        // All three failure screens wire the same retry button, which onClick handles by repeating
        // the lookup.
        layout_message_button_message.setOnClickListener(this)
    }

    override fun onGetUserConnectionError() {
        activity_model_pb_loading.visibility = View.GONE
        layout_message_ll_message.visibility = View.VISIBLE

        layout_message_iv_message.setImageResource(R.drawable.ic_cloud_outline)
        layout_message_tv_message.setText(R.string.text_connection_problem)
        layout_message_button_message.setOnClickListener(this)
    }

    override fun onGetUserUnknownError() {
        activity_model_pb_loading.visibility = View.GONE
        layout_message_ll_message.visibility = View.VISIBLE

        layout_message_iv_message.setImageResource(R.drawable.ic_exclamation)
        layout_message_tv_message.setText(R.string.text_unknown_problem)
        layout_message_button_message.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Retry resets the screen to the loading state before calling getUser again, so the next
        // outcome starts from the same state as the first load.
        if (view?.id == layout_message_button_message.id) {
            activity_model_pb_loading.visibility = View.VISIBLE
            layout_message_ll_message.visibility = View.GONE
            getUser(id, this)
            return
        }

        if (view?.id == activity_model_fab_action.id) {
            val intent = Intent(this, NewMessageActivity::class.java).apply {
                putExtra(NewMessageActivity.EXTRA_ID, id)
            }
            startActivityForResult(intent, REQUEST_CODE_NEW_MESSAGE)
        }
    }

    // Serves fixed lists of fragments and titles. Both lists are indexed by the same position, so
    // they must have equal length and matching order.
    class ModelPagerAdapter(
        fm: FragmentManager,
        private val fragments: List<Fragment>,
        private val titles: List<String>
    ) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): String {
            return titles[position]
        }
    }

}
