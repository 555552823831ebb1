/*
 * Shows one photo and lets its owner delete it. onCreate reads the photo and user ids from the
 * intent and calls getPhoto. On success, loadImage fetches the bytes, and onLoadImageSuccess
 * decodes them into the image view and adds the delete menu for the owner. Any fetch or load error
 * shows a message panel whose button restarts from getPhoto. Delete asks for confirmation, then
 * shows a progress dialog while deletePhoto runs; on success it posts a PhotoDeleteEvent on the
 * default EventBus and finishes.
 */
package com.brarator.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.brarator.R
import com.brarator.misc.PhotoDeleteEvent
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.showOkCancelDialog
import com.brarator.misc.showProgressDialog
import com.brarator.misc.showSnackBar
import com.brarator.parse.DeletePhotoCallback
import com.brarator.parse.GetPhotoCallback
import com.brarator.parse.LoadImageCallback
import com.brarator.parse.Photo
import com.brarator.parse.current
import com.brarator.parse.deletePhoto
import com.brarator.parse.getPhoto
import com.brarator.parse.loadImage
import kotlinx.android.synthetic.main.activity_photo.*
import kotlinx.android.synthetic.main.layout_app_bar.*
import kotlinx.android.synthetic.main.layout_message.*
import org.greenrobot.eventbus.EventBus

class PhotoActivity : AppCompatActivity(R.layout.activity_photo), LoadImageCallback,
        GetPhotoCallback, DeletePhotoCallback, Toolbar.OnMenuItemClickListener, View.OnClickListener {

    companion object {

        /**
         * Both keys must be set by the caller; onCreate reads them with !! and throws if either is
         * missing.
         */
        const val EXTRA_PHOTO_ID = "com.brarator.activity.PhotoActivity.EXTRA_PHOTO_ID"
        const val EXTRA_USER_ID = "com.brarator.activity.PhotoActivity.EXTRA_USER_ID"

    }

    private lateinit var photoId: String
    private lateinit var userId: String

    private var menuItem: MenuItem? = null

    /**
     * Created only after the delete is confirmed; callbacks reach it through ?., so they do
     * nothing without it.
     */
    private var deleteProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        photoId = intent.extras?.getString(EXTRA_PHOTO_ID)!!
        userId = intent.extras?.getString(EXTRA_USER_ID)!!

        layout_app_bar_tb_header.setTitle(R.string.title_photo)
        layout_app_bar_tb_header.setNavigationIcon(R.drawable.ic_window_close)
        layout_app_bar_tb_header.setNavigationOnClickListener { finish() }

        getPhoto(photoId, this)
    }

    /**
     * Retry for the panel button wired in onGetError: hides the panel, shows the spinner and
     * refetches the record, not just the image.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            layout_message_button_message.id -> {
                layout_message_ll_message.visibility = View.GONE
                activity_photo_pb_loading.visibility = View.VISIBLE

                getPhoto(photoId, this)
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.menu_item_delete -> {
                menuItem = item
                onDeleteClicked()
                true
            }
            else -> false
        }
    }

    override fun onGetPhotoSuccess(photo: Photo) {
        loadImage(photo, this)
    }

    override fun onGetPhotoNoResult() {
        onGetError(R.string.text_no_photo, R.drawable.ic_camera_outline)
    }

    override fun onGetPhotoConnectionError() {
        onGetError(R.string.text_connection_problem, R.drawable.ic_cloud_outline)
    }

    override fun onGetPhotoUnknownError() {
        onGetError(R.string.text_unknown_problem, R.drawable.ic_exclamation)
    }

    override fun onLoadImageSuccess(data: ByteArray?) {
        activity_photo_iv_content.visibility = View.VISIBLE
        activity_photo_pb_loading.visibility = View.GONE

        // data is asserted non-null, so a success with no bytes throws here.
        activity_photo_iv_content.setImageBitmap(byteArrayToBitmap(data!!))

        // Only the owner of the photo gets the delete menu
        if (current!!.objectId == userId) {
            layout_app_bar_tb_header.inflateMenu(R.menu.menu_photo)
            layout_app_bar_tb_header.setOnMenuItemClickListener(this)
        }
    }

    override fun onLoadImageConnectionError() {
        onGetError(R.string.text_connection_problem, R.drawable.ic_cloud_outline)
    }

    override fun onLoadImageUnknownError() {
        onGetError(R.string.text_unknown_problem, R.drawable.ic_exclamation)
    }

    override fun onDeletePhotoSuccess() {
        deleteProgressDialog?.dismiss()

        // The event carries photoId, so subscribers on the default bus learn which photo was
        // removed.
        EventBus.getDefault().post(PhotoDeleteEvent(photoId))

        finish()
    }

    /**
     * Only closes the progress dialog; no message is shown, and the screen stays open.
     */
    override fun onDeletePhotoNotFound() {
        deleteProgressDialog?.hide()
    }

    override fun onDeletePhotoConnectionError() {
        onDeleteError(R.string.text_error_connection_problem)
    }

    override fun onDeletePhotoUnknownError() {
        onDeleteError(R.string.text_error_unknown_problem)
    }

    private fun onDeleteClicked() {
        // The delete starts only from the positive button; the negative listener is empty, so
        // cancel just closes the dialog.
        showOkCancelDialog(this, R.string.dialog_title_delete,
                R.string.dialog_message, R.string.dialog_button_delete, R.string.dialog_button_cancel,
                DialogInterface.OnClickListener { _, _ ->
                    deleteProgressDialog = showProgressDialog(this,
                            R.string.dialog_message_deleting)

                    deletePhoto(photoId, this)
                }, DialogInterface.OnClickListener { _, _ -> })
    }

    /**
     * Shared by all get and load failures. For example, a connection error shows
     * text_connection_problem with ic_cloud_outline.
     */
    private fun onGetError(text: Int, icon: Int) {
        layout_message_ll_message.visibility = View.VISIBLE
        activity_photo_pb_loading.visibility = View.GONE

        layout_message_iv_message.setImageResource(icon)
        layout_message_tv_message.setText(text)
        layout_message_button_message.setOnClickListener(this)
    }

    /**
     * Only the progress dialog closes; the photo stays shown, so delete can be tried again.
     */
    private fun onDeleteError(text: Int) {
        deleteProgressDialog?.hide()

        showSnackBar(findViewById(android.R.id.content), text)
    }

}
