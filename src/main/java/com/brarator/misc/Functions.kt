/*
 * Top-level helpers for image processing, dialogs and snackbars, outgoing intents, analytics
 * identity and in-app updates, called from activities and other screens. Images go from a content
 * URI through scaleDown to a sampled Bitmap, or from a Bitmap through bitmapToByteArray or
 * extractThumbnail to JPEG bytes at quality 75; byteArrayToBitmap turns those bytes back into a
 * Bitmap. The file-level update manager and install listener are process-wide state that
 * initUpdateManager replaces on each call, and showOptionalUpdate limits the optional-update
 * prompt to one showing per process. The intent helpers call startActivity directly, so a missing
 * handler throws unless the helper catches it.
 */
package com.brarator.misc

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.brarator.R
import com.brarator.activity.ModelActivity
import com.brarator.parse.User
import com.parse.ParseConfig
import com.smartlook.sdk.smartlook.Smartlook
import java.io.ByteArrayOutputStream

/**
 * Request code passed to every update flow start, so the launching activity's result callback can
 * recognise the update result.
 */
const val REQUEST_UPDATE = 10
private var appUpdateManager: AppUpdateManager? = null
private var installStateListener: InstallStateUpdatedListener? = null
/**
 * Cleared after the first config without the force flag, so the optional prompt is offered at most
 * once while the process lives.
 */
private var showOptionalUpdate = true
private const val KEY_FORCE_UPDATE = "forceUpdate"
private const val KEY_VERSION_CODE = "versionCode"
private const val QUALITY = 75
private const val EMAIL = "email"
private const val USERNAME = "username"


/**
 * Ties the analytics session to the user's objectId and attaches username and email as properties
 * under the keys above.
 */
fun registerData(user: User) {
    val bundle = Bundle()
    bundle.putString(USERNAME, user.username)
    bundle.putString(EMAIL, user.email)
    Smartlook.setUserIdentifier(user.objectId, bundle)
}


/**
 * Decodes the whole array from offset 0, turning the JPEG bytes from bitmapToByteArray or
 * extractThumbnail back into a Bitmap.
 */
fun byteArrayToBitmap(data: ByteArray): Bitmap {
    return BitmapFactory.decodeByteArray(data, 0, data.size)
}


/**
 * Re-encodes as JPEG at quality 75 whatever the source format, so each round trip through these
 * helpers loses some detail.
 */
fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
    val outputStream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, outputStream)
    return outputStream.toByteArray()
}


/**
 * Halves both sides together, keeping the aspect ratio, until one more halving would fit within
 * 600x400, then scales to that size and encodes as JPEG. Example: 4000x3000 goes to 2000x1500,
 * then 1000x750, where 500x375 would fit, so the thumbnail is 1000x750; an 800x600 image stays
 * 800x600. The result never exceeds about 1200x800.
 */
fun extractThumbnail(bitmap: Bitmap): ByteArray {
    var width = bitmap.width
    var height = bitmap.height
    // halve the size while the next halving would still exceed 600x400
    while (true) {
        if (width / 2 <= 600 && height / 2 <= 400)
            break
        width /= 2
        height /= 2
    }
    val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height)
    val outputStream = ByteArrayOutputStream()
    thumbnail.compress(Bitmap.CompressFormat.JPEG, QUALITY, outputStream)
    return outputStream.toByteArray()
}


/**
 * Reads only the bounds first, then decodes again with a power-of-two inSampleSize; each pass
 * halves the size and doubles the factor only while the halved size still exceeds 1200x800.
 * Example: 4000x3000 halves to 2000x1500 (too big, factor 2), then 1000x750 (fits), so it decodes
 * at factor 2, about 2000x1500; 2400x1600 halves straight to 1200x800 and decodes at full size.
 */
fun scaleDown(context: Context?, uri: Uri): Bitmap {
    var scaleFactor = 1
    var options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // A null context leaves the stream null; the bounds pass consumes this stream, which is why a
    // second one is opened below.
    var inputStream = context?.contentResolver?.openInputStream(uri)
    BitmapFactory.decodeStream(inputStream, null, options)
    inputStream?.close()
    var width = options.outWidth
    var height = options.outHeight
    while (true) {
        width /= 2
        height /= 2
        if (width <= 1200 && height <= 800)
            break
        scaleFactor *= 2
    }
    options = BitmapFactory.Options()
    options.inSampleSize = scaleFactor
    inputStream = context?.contentResolver?.openInputStream(uri)
    // use closes the second stream even if decoding throws; the !! throws when the decode yields
    // null.
    return inputStream.use { BitmapFactory.decodeStream(it, null, options) }!!
}


/**
 * Does nothing when the view is null, so callers may pass a nullable view.
 */
fun showSnackBar(view: View?, msg: Int) = view?.let { Snackbar.make(it, msg, Snackbar.LENGTH_LONG).show() }


/**
 * Has no timeout, so it stays until dismissed or replaced; initUpdateManager uses it for the
 * install prompt.
 */
fun showIndefiniteSnackBar(view: View, msg: Int, action: Int, listener: View.OnClickListener) {
    Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE).setAction(action, listener).show()
}


/**
 * Cannot be cancelled by back or outside taps, so the caller must keep the returned dialog and
 * dismiss it.
 */
fun showProgressDialog(context: Context, message: Int): ProgressDialog {
    val progressDialog = ProgressDialog(context)
    progressDialog.setMessage(context.getString(message))
    progressDialog.setCancelable(false)
    progressDialog.show()
    return progressDialog
}


fun startModelActivity(context: Context, id: String) {
    val intent = Intent(context, ModelActivity::class.java)
    intent.putExtra(ModelActivity.EXTRA_ID, id)
    context.startActivity(intent)
}


/**
 * Limits the picker to JPEG and, on API 18 and later, to a single item; the pick arrives in the
 * activity's result callback under requestCode.
 */
fun openGallery(activity: AppCompatActivity, requestCode: Int) {
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.type = "image/jpeg"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    activity.startActivityForResult(intent, requestCode)
}


/**
 * Only name, coordinates and address are requested, so only those fields are filled on the
 * returned Place.
 */
fun openPlacePicker(activity: AppCompatActivity, requestCode: Int) {
    val builder = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN,
        listOf(Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS)).build(activity)
    activity.startActivityForResult(builder, requestCode)
}


/**
 * text_invite must hold a format placeholder, which String.format fills with the store link; no
 * chooser is forced.
 */
fun inviteFriends(context: Context) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    val text = context.getString(R.string.text_invite)
    val googlePlay = context.getString(R.string.google_play)
    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(text, googlePlay))
    sendIntent.type = "text/plain"
    context.startActivity(sendIntent)
}


fun rateOnGooglePlay(context: Context) {
    try {
        // Strips the debug suffix so a debug build opens the release listing, e.g. x.debug becomes
        // x.
        val packageName = context.packageName.replace(".debug", "")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.google_play)))
        context.startActivity(intent)
    }
}


fun viewOpenSourceLicenses(context: Context) {
    // The title is set before launch so the licenses screen picks it up when it opens.
    OssLicensesMenuActivity.setActivityTitle(context.getString(R.string.label_open_source_licenses))
    val intent = Intent(context, OssLicensesMenuActivity::class.java)
    context.startActivity(intent)
}


fun sendEmail(context: Context, email: String) {
    // SENDTO with a mailto URI narrows handlers to mail apps; no subject or body is set.
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:$email")
    context.startActivity(intent)
}


fun callNumber(context: Context, phone: String) {
    // DIAL only pre-fills the dialer, so no call permission is needed.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
}


fun visitWebsite(context: Context, url: String) {
    val website = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(website)
    context.startActivity(intent)
}


fun openInstagram(context: Context, username: String) {
    val uri = Uri.parse("http://instagram.com/_u/$username")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // Pinning the package opens that app directly; if it is missing, the unpinned intent lets any
    // viewer, such as a browser, handle the same URI.
    intent.setPackage("com.instagram.android")
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}


/**
 * Runs only above API 21. Registers a listener that, once a download finishes, shows an indefinite
 * snackbar on fab whose action installs it, then asks for update info: an available update starts
 * a flexible flow if allowed, else an immediate one, and an immediate update already in progress
 * is resumed. An update that has already downloaded is installed at once.
 */
fun initUpdateManager(activity: AppCompatActivity, fab: View) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        // The previous screen's listener goes, so it neither stacks nor keeps that screen alive.
        installStateListener?.let { appUpdateManager?.unregisterListener(it) }
        appUpdateManager = AppUpdateManagerFactory.create(activity)
        installStateListener = InstallStateUpdatedListener {
            if (it.installStatus() == InstallStatus.DOWNLOADED) {
                showIndefiniteSnackBar(fab, R.string.text_update_available, R.string.text_action_install,
                    View.OnClickListener { appUpdateManager?.completeUpdate() })
            }
        }
        appUpdateManager!!.registerListener(installStateListener!!)
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener {
            when (it.updateAvailability()) {
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    if (it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                        appUpdateManager?.startUpdateFlowForResult(it, AppUpdateType.FLEXIBLE, activity, REQUEST_UPDATE)
                    else
                        appUpdateManager?.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, activity, REQUEST_UPDATE)
                }
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    appUpdateManager?.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, activity, REQUEST_UPDATE)
                }
            }
            if (it.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager?.completeUpdate()
        }?.addOnCompleteListener {}?.addOnFailureListener {}
    }
}


/**
 * A null config does nothing. When the configured version code is above 229, a forced update shows
 * its dialog on every call and its cancel button finishes the activity, while the optional
 * variant's later button only closes the dialog. Both update buttons open the store listing
 * through rateOnGooglePlay.
 */
fun showForceUpdateDialog(activity: AppCompatActivity, config: ParseConfig?) {
    config?.let {
        val versionCode = it.getInt(KEY_VERSION_CODE)
        val update = it.getBoolean(KEY_FORCE_UPDATE)
        // 229 is the version code this build compares against
        if (versionCode > 229 && (update || showOptionalUpdate)) {
            val title = if (update) R.string.dialog_title_update else R.string.dialog_title_update_optional
            val message = if (update) R.string.dialog_message_update else R.string.dialog_message_update_optional
            val negative = if (update) R.string.dialog_button_cancel else R.string.dialog_button_later

            showOkCancelDialog(activity, title, message, R.string.dialog_button_update, negative,
                DialogInterface.OnClickListener { _, _ -> rateOnGooglePlay(activity) },
                DialogInterface.OnClickListener { _, _ -> if (update) activity.finish() })
        }

        // Cleared whenever forceUpdate is false, even if no dialog was shown; e.g. a first config
        // with versionCode 230 and no force shows the optional prompt once, and later calls show
        // nothing.
        if (!update) showOptionalUpdate = false
    }
}


fun showOkCancelDialog(
    context: Context,
    title: Int,
    message: Int,
    positive: Int,
    negative: Int,
    positiveListener: DialogInterface.OnClickListener,
    negativeListener: DialogInterface.OnClickListener
) {
    // Non-cancelable, so only the two buttons close it; each button dismisses the dialog after
    // running its listener.
    AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton(positive, positiveListener).setNegativeButton(negative, negativeListener).show()
}
