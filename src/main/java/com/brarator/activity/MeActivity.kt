/*
 * Hosts a two-tab pager, details first and photos second, plus one floating action button whose
 * job follows the selected tab. On the first tab the button opens ProfileActivity for a result; on
 * the second it opens the gallery. A picked image is scaled, turned into full-size and thumbnail
 * bytes, and passed to savePhoto while a blocking progress dialog shows. The savePhoto callbacks
 * close that dialog and show a snackbar, and a successful save is also broadcast on EventBus as a
 * PhotoSaveEvent.
 */
package com.brarator.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.brarator.R
import com.brarator.fragment.DetailsFragment
import com.brarator.fragment.PhotosFragment
import com.brarator.misc.PhotoSaveEvent
import com.brarator.misc.bitmapToByteArray
import com.brarator.misc.extractThumbnail
import com.brarator.misc.openGallery
import com.brarator.misc.scaleDown
import com.brarator.misc.showSnackBar
import com.brarator.parse.Photo
import com.brarator.parse.SavePhotoCallback
import com.brarator.parse.savePhoto
import kotlinx.android.synthetic.main.activity_me.*
import org.greenrobot.eventbus.EventBus

class MeActivity : AppCompatActivity(R.layout.activity_me),
    View.OnClickListener, ViewPager.OnPageChangeListener,
    SavePhotoCallback {

    /**
     * Null until the first gallery upload and replaced on each one; it is not cancelable, so only
     * the three SavePhotoCallback methods below close it.
     */
    private var savePhotoProgressDialog: ProgressDialog? = null

    companion object {

        /**
         * These request codes let onActivityResult tell a profile edit from a gallery pick.
         */
        private const val REQUEST_CODE_PROFILE = 0

        private const val REQUEST_CODE_GALLERY = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置 ViewPager
        val fragments = mutableListOf<Fragment>(
            DetailsFragment.newInstance(),
            PhotosFragment.newInstance()
        )
        // Titles must stay in the same order as the fragments, because onClick and onPageSelected
        // treat index 0 as details and 1 as photos.
        val titles = mutableListOf(
            getString(R.string.tab_item_details),
            getString(R.string.tab_item_photos)
        )
        activity_me_vp_fragments.adapter =
            HomeActivity.HomePagerAdapter(
                supportFragmentManager,
                fragments,
                titles
            )
        // With only two pages, a limit of 1 keeps both fragments created while the user swipes
        // between them.
        activity_me_vp_fragments.offscreenPageLimit = 1

        // 设置 Tab
        activity_me_tabs_sections.setupWithViewPager(activity_me_vp_fragments)
        // The !! relies on setupWithViewPager having made one tab per adapter page, so indexes 0
        // and 1 exist.
        activity_me_tabs_sections.getTabAt(0)!!.setIcon(R.drawable.information_variant)
        activity_me_tabs_sections.getTabAt(1)!!.setIcon(R.drawable.ic_camera)

        activity_me_toolbar_home.setNavigationOnClickListener { finish() }
        activity_me_vp_fragments.addOnPageChangeListener(this)
        activity_me_fab_action.setOnClickListener(this)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed result is ignored, so no snackbar or upload follows.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_PROFILE -> showSnackBar(
                activity_me_fab_action,
                R.string.text_success_profile_update
            )
            REQUEST_CODE_GALLERY -> {
                // The !! throws if an OK gallery result has no URI; the one scaled bitmap feeds
                // both the photo bytes and the thumbnail.
                val scaledBitmap = scaleDown(this, data?.data!!)
                val photoBytes = bitmapToByteArray(scaledBitmap)
                val thumbnailBytes = extractThumbnail(scaledBitmap)

                // The dialog is shown before savePhoto starts so it covers the whole upload.
                savePhotoProgressDialog = ProgressDialog(this)
                savePhotoProgressDialog?.setMessage(getString(R.string.dialog_message_uploading_Photo))
                savePhotoProgressDialog?.setCancelable(false)
                savePhotoProgressDialog?.show()

                // Passing this makes the result come back through onSavePhotoSuccess,
                // onSavePhotoConnectionError or onSavePhotoUnknownError.
                savePhoto(photoBytes, thumbnailBytes, this)
            }
        }
    }

    /*
     * View.OnClickListener 的方法
     */
    override fun onClick(view: View?) {
        if (view == null) return
        if (view.id == activity_me_fab_action.id) {
            // Any page index other than 0 or 1 makes the button do nothing.
            when (activity_me_vp_fragments.currentItem) {
                0 -> {
                    startActivityForResult(Intent(
                        this,
                        ProfileActivity::class.java
                    ),
                        REQUEST_CODE_PROFILE
                    )
                }
                1 -> openGallery(
                    this,
                    REQUEST_CODE_GALLERY
                )
            }
        }
    }

    /*
     * ViewPager.OnPageChangeListener 的方法
     */
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {
        // Position 0 gives edit text, a pencil icon and the accent color; any other position gives
        // add, a plus icon and orange.
        activity_me_fab_action.text =
            getString(if (position == 0) R.string.text_fab_edit else R.string.text_fab_add)

        activity_me_fab_action.icon = ContextCompat.getDrawable(
            this,
            if (position == 0) R.drawable.ic_pencil_outline else R.drawable.ic_plus
        )

        activity_me_fab_action.setBackgroundColor(
            ContextCompat.getColor(
                this,
                if (position == 0) R.color.colorAccent else R.color.colorOrange
            )
        )

        // Either branch plays a short collapse-and-restore animation: an extended button shrinks
        // and then extends again, while a collapsed one hides and then shows again.
        if (activity_me_fab_action.isExtended) {
            activity_me_fab_action.shrink(object : ExtendedFloatingActionButton.OnChangedCallback() {
                override fun onShrunken(extendedFab: ExtendedFloatingActionButton?) {
                    super.onShrunken(extendedFab)
                    activity_me_fab_action.extend()
                }
            })
        } else {
            activity_me_fab_action.hide(object : ExtendedFloatingActionButton.OnChangedCallback() {
                override fun onHidden(extendedFab: ExtendedFloatingActionButton?) {
                    super.onHidden(extendedFab)

                    activity_me_fab_action.show()
                }
            })
        }
    }

    /*
     * SavePhotoCallback 的方法
     */
    override fun onSavePhotoSuccess(photo: Photo) {
        // The event is posted before the dialog closes, so subscribers get the saved photo without
        // waiting on the UI.
        EventBus.getDefault().post(PhotoSaveEvent(photo))
        savePhotoProgressDialog?.dismiss()
        showSnackBar(
            activity_me_fab_action,
            R.string.text_photo_upload_success
        )
    }

    /**
     * Connection failures close the dialog and show a connection message; the user can try another
     * upload from the button.
     */
    override fun onSavePhotoConnectionError() {
        savePhotoProgressDialog?.dismiss()
        showSnackBar(
            activity_me_fab_action,
            R.string.text_error_connection_problem
        )
    }

    /**
     * Any other failure ends the same way but with a generic error message.
     */
    override fun onSavePhotoUnknownError() {
        savePhotoProgressDialog?.dismiss()
        showSnackBar(
            activity_me_fab_action,
            R.string.text_error_unknown_problem
        )
    }
}
