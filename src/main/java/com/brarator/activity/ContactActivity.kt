/*
 * Runs a feedback form: the user picks a subject, types a title and message, taps one of five face
 * icons to rate satisfaction, and answers spinner questions where some positions reveal a
 * free-text field. Text watchers, spinner listeners and the icon click handler only adjust the
 * form and clear error states; nothing is sent until the toolbar's send item calls onSendClicked.
 * That method validates fields in a fixed order and stops at the first failure. It then maps
 * spinner positions to enum names, disables the send item and calls saveContact with this activity
 * as the callback. One of the three SaveContactCallback methods then re-enables the item, and only
 * success finishes with RESULT_OK.
 */
package com.brarator.activity

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarator.R
import com.brarator.misc.showSnackBar
import com.brarator.parse.SaveContactCallback
import com.brarator.parse.saveContact

/**
 * Acts as its own callback for saveContact and as the shared click listener for the five
 * satisfaction icons, so both roles lead into methods of this class.
 */
class ContactActivity : AppCompatActivity(R.layout.activity_contact), SaveContactCallback, View.OnClickListener {

  /**
   * Set only when the send item is tapped, so enableMenuItem does nothing before the first send;
   * it keeps the item that the saveContact callbacks re-enable.
   */
  private var menuItem: MenuItem? = null
  /**
   * Holds a Satisfaction name once an icon has been tapped; null means no rating yet, which
   * onSendClicked rejects before it reaches the !! on this field.
   */
  private var satisfaction: String? = null

  /**
   * Indexed by the subject spinner's position in onSendClicked, so the order of these constants
   * must match the order of that spinner's entries.
   */
  private enum class Subject {
    Suggestion, Problem, Question, Partnership, Other
  }

  /**
   * Each constant is chosen by a specific icon id in onClick, not by position, so reordering these
   * constants does not change which face records which value.
   */
  private enum class Satisfaction {
    Frown, Sad, Neutral, Happy, Excited
  }

  /**
   * Mapped explicitly from download spinner positions 0 to 3; any other position sends the typed
   * reason instead of a constant name.
   */
  private enum class Download {
    Photographer, Agency, Opportunity, Try
  }

  /**
   * Mapped from discover spinner positions 0 to 3 in the same explicit way; position 4 sends typed
   * text instead.
   */
  private enum class Discovery {
    BraraTor, GooglePlay, Friend, SocialMedia
  }

  /**
   * Only the name strings are sent: use position 0 and recommend position 0 both give No, and any
   * other recommend position gives Yes.
   */
  private enum class Answer {
    Yes, No
  }

  /**
   * Wires every listener once per creation; the satisfaction field is not restored from
   * savedInstanceState, so after recreation it starts as null again.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The shared app bar is retitled and given a close icon whose tap finishes the activity
    // without setting a result.
    findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setTitle(R.string.title_contact)
    findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setNavigationIcon(R.drawable.ic_window_close)
    findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setNavigationOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        finish()
      }
    })

    findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).inflateMenu(R.menu.menu_contact)
    // Only the send item is consumed; returning false for other ids leaves them to default
    // handling. Storing the item before onSendClicked lets enableMenuItem change it while the
    // request runs.
    findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
      override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_send) {
          menuItem = item
          onSendClicked()
          return true
        }
        return false
      }
    })

    // Typing in a field turns its error off, and onSendClicked's error assignment turns it back
    // on, so each of these five watchers keeps a message visible only until the user edits that
    // field.
    findViewById<TextInputEditText>(R.id.activity_contact_et_title).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun afterTextChanged(p0: Editable?) {
        if (findViewById<TextInputLayout>(R.id.activity_contact_til_title).isErrorEnabled) {
          findViewById<TextInputLayout>(R.id.activity_contact_til_title).isErrorEnabled = false
        }
      }
    })
    findViewById<TextInputEditText>(R.id.activity_contact_et_message).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun afterTextChanged(p0: Editable?) {
        if (findViewById<TextInputLayout>(R.id.activity_contact_til_message).isErrorEnabled) {
          findViewById<TextInputLayout>(R.id.activity_contact_til_message).isErrorEnabled = false
        }
      }
    })
    findViewById<TextInputEditText>(R.id.activity_contact_et_download).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun afterTextChanged(p0: Editable?) {
        if (findViewById<TextInputLayout>(R.id.activity_contact_til_download).isErrorEnabled) {
          findViewById<TextInputLayout>(R.id.activity_contact_til_download).isErrorEnabled = false
        }
      }
    })
    findViewById<TextInputEditText>(R.id.activity_contact_et_discover).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun afterTextChanged(p0: Editable?) {
        if (findViewById<TextInputLayout>(R.id.activity_contact_til_discover).isErrorEnabled) {
          findViewById<TextInputLayout>(R.id.activity_contact_til_discover).isErrorEnabled = false
        }
      }
    })
    findViewById<TextInputEditText>(R.id.activity_contact_et_use).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
      override fun afterTextChanged(p0: Editable?) {
        if (findViewById<TextInputLayout>(R.id.activity_contact_til_use).isErrorEnabled) {
          findViewById<TextInputLayout>(R.id.activity_contact_til_use).isErrorEnabled = false
        }
      }
    })

    // Only the last option (position 4) shows the free-text field
    findViewById<AppCompatSpinner>(R.id.activity_contact_sp_download).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      // Any position other than 4 empties and hides the reason field and clears its error, so a
      // hidden, stale reason cannot block validation or be sent; for example, typing text at
      // position 4 and then switching to 2 discards the text, and a later send uses Opportunity.
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        if (position != 4) {
          findViewById<TextInputEditText>(R.id.activity_contact_et_download).setText(null)
          findViewById<TextInputLayout>(R.id.activity_contact_til_download).error = null
          findViewById<TextInputLayout>(R.id.activity_contact_til_download).visibility = View.GONE
        } else {
          findViewById<TextInputLayout>(R.id.activity_contact_til_download).visibility = View.VISIBLE
        }
      }

      override fun onNothingSelected(p0: AdapterView<*>?) {}
    }

    // Follows the download spinner's pattern: position 4 reveals the field, and any other position
    // clears and hides it.
    findViewById<AppCompatSpinner>(R.id.activity_contact_sp_discover).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        if (position != 4) {
          findViewById<TextInputEditText>(R.id.activity_contact_et_discover).setText(null)
          findViewById<TextInputLayout>(R.id.activity_contact_til_discover).error = null
          findViewById<TextInputLayout>(R.id.activity_contact_til_discover).visibility = View.GONE
        } else {
          findViewById<TextInputLayout>(R.id.activity_contact_til_discover).visibility = View.VISIBLE
        }
      }

      override fun onNothingSelected(p0: AdapterView<*>?) {}
    }

    // Here position 1 reveals the field, matching the use == 1 check in onSendClicked; position 0
    // later maps to No.
    findViewById<AppCompatSpinner>(R.id.activity_contact_sp_use).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        if (position != 1) {
          findViewById<TextInputEditText>(R.id.activity_contact_et_use).setText(null)
          findViewById<TextInputLayout>(R.id.activity_contact_til_use).error = null
          findViewById<TextInputLayout>(R.id.activity_contact_til_use).visibility = View.GONE
        } else {
          findViewById<TextInputLayout>(R.id.activity_contact_til_use).visibility = View.VISIBLE
        }
      }

      override fun onNothingSelected(p0: AdapterView<*>?) {}
    }

    // Inside apply, this is still the activity, so all five icons share the single onClick below.
    this.apply {
      findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_sad).setOnClickListener(this)
      findViewById<AppCompatImageView>(R.id.activity_contact_iv_sad).setOnClickListener(this)
      findViewById<AppCompatImageView>(R.id.activity_contact_iv_neutral).setOnClickListener(this)
      findViewById<AppCompatImageView>(R.id.activity_contact_iv_happy).setOnClickListener(this)
      findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_happy).setOnClickListener(this)
    }
  }

  /**
   * Tapping any icon first clears a pending rating-required error that onSendClicked may have set.
   */
  override fun onClick(view: View?) {
    if (findViewById<TextInputLayout>(R.id.activity_contact_til_emoticons).isErrorEnabled) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_emoticons).isErrorEnabled = false
    }
    // Each branch tints the tapped icon black and the other four grey, so exactly one face looks
    // selected. It then yields that face's Satisfaction name, which replaces any earlier choice.
    satisfaction = when(view?.id) {
      R.id.activity_contact_iv_very_sad -> {
        ImageViewCompat.setImageTintList(view as AppCompatImageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorBlack)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_neutral), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        Satisfaction.Frown.name
      }
      R.id.activity_contact_iv_sad -> {
        ImageViewCompat.setImageTintList(view as AppCompatImageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorBlack)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_neutral), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        Satisfaction.Sad.name
      }
      R.id.activity_contact_iv_neutral -> {
        ImageViewCompat.setImageTintList(view as AppCompatImageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorBlack)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        Satisfaction.Neutral.name
      }
      R.id.activity_contact_iv_happy -> {
        ImageViewCompat.setImageTintList(view as AppCompatImageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorBlack)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_neutral), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        Satisfaction.Happy.name
      }
      else -> {
        // This branch handles the very happy icon; because it is the fallback, any other view id
        // that reached onClick would also record Excited.
        ImageViewCompat.setImageTintList(view as AppCompatImageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorBlack)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_very_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_sad), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_neutral), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        ImageViewCompat.setImageTintList(findViewById<AppCompatImageView>(R.id.activity_contact_iv_happy), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrey)))
        Satisfaction.Excited.name
      }
    }
  }

  /**
   * Re-enabling before finish restores the item's send title; RESULT_OK tells the calling activity
   * that the save succeeded.
   */
  override fun onSaveContactSuccess() {
    enableMenuItem(true)
    setResult(Activity.RESULT_OK)
    finish()
  }

  /**
   * Keeps the filled-in form and re-enables send, so the user can retry after reading the
   * snackbar.
   */
  override fun onSaveContactConnectionProblem() {
    enableMenuItem(true)
    showSnackBar(findViewById<View>(android.R.id.content), R.string.text_error_connection_problem)
  }

  /**
   * Recovers the same way as a connection problem, showing a generic message instead.
   */
  override fun onSaveContactUnknownProblem() {
    enableMenuItem(true)
    showSnackBar(findViewById<View>(android.R.id.content), R.string.text_error_unknown_problem)
  }

  /**
   * Toggles both state and label: disabled shows the sending title and enabled restores the send
   * title. The ?. calls make this do nothing while menuItem is null.
   */
  private fun enableMenuItem(enabled: Boolean) {
    menuItem?.isEnabled = enabled
    menuItem?.title = getString(if (enabled) R.string.menu_item_send else R.string.menu_item_sending)
  }

  /**
   * Validates in order: title, message, rating, download, discover, use. Each check sets one error
   * and returns, so one tap shows an error on only the first failing field. Only after all checks
   * pass is send disabled and saveContact started.
   */
  private fun onSendClicked() {
    // Reads the subject by position into Subject, so the spinner must not offer more entries than
    // Subject has constants.
    val type = Subject.values()[findViewById<AppCompatSpinner>(R.id.activity_contact_sp_subject).selectedItemPosition].name
    // Values are trimmed, so input made only of whitespace counts as empty and fails the checks
    // below.
    val title = findViewById<TextInputEditText>(R.id.activity_contact_et_title).text.toString().trim()
    val message = findViewById<TextInputEditText>(R.id.activity_contact_et_message).text.toString().trim()
    if (title.isEmpty()) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_title).error = getString(R.string.text_error_title_required)
      return
    }
    if (message.isEmpty()) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_message).error = getString(R.string.text_error_message_required)
      return
    }
    if (satisfaction == null) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_emoticons).error = getString(R.string.text_error_satisfaction_required)
      return
    }
    // Position 4 needs a typed reason. For example, position 4 with blank text sets the field
    // error and sends nothing, while position 4 with "magazine" sends "magazine" as the download
    // reason.
    val download = findViewById<AppCompatSpinner>(R.id.activity_contact_sp_download).selectedItemPosition
    val downloadReason = findViewById<TextInputEditText>(R.id.activity_contact_et_download).text.toString().trim()
    if (download == 4 && downloadReason.isEmpty()) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_download).error = getString(R.string.text_error_field_required)
      return
    }
    val downloadReasonType: String = when (download) {
      0 -> Download.Photographer.name
      1 -> Download.Agency.name
      2 -> Download.Opportunity.name
      3 -> Download.Try.name
      else -> downloadReason
    }
    val discover = findViewById<AppCompatSpinner>(R.id.activity_contact_sp_discover).selectedItemPosition
    val discoverReason = findViewById<TextInputEditText>(R.id.activity_contact_et_discover).text.toString().trim()
    // Uses the same rule as download: position 4 with blank text stops here, and position 4 with
    // text sends that text.
    if (discover == 4 && discoverReason.isEmpty()) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_discover).error = getString(R.string.text_error_field_required)
      return
    }
    val discoverReasonType: String = when (discover) {
      0 -> Discovery.BraraTor.name
      1 -> Discovery.GooglePlay.name
      2 -> Discovery.Friend.name
      3 -> Discovery.SocialMedia.name
      else -> discoverReason
    }
    val use = findViewById<AppCompatSpinner>(R.id.activity_contact_sp_use).selectedItemPosition
    val reason = findViewById<TextInputEditText>(R.id.activity_contact_et_use).text.toString().trim()
    if (use == 1 && reason.isEmpty()) {
      findViewById<TextInputLayout>(R.id.activity_contact_til_use).error = getString(R.string.text_error_field_required)
      return
    }
    // Position 0 sends No, and position 1 sends the typed reason, which the check above guarantees
    // is not blank.
    val useType: String = if (use == 0) Answer.No.name else reason
    val recommendation = findViewById<AppCompatSpinner>(R.id.activity_contact_sp_recommend).selectedItemPosition
    // Any recommend position other than 0 becomes Yes; for example, positions 1 and 2 both send
    // Yes.
    val shouldRecommend = if (recommendation == 0) Answer.No.name else Answer.Yes.name
    // Disabling the item before the call blocks a second send while the request runs; each of the
    // three callbacks re-enables it.
    enableMenuItem(false)
    // The !! cannot fail here because the null check above returned early; this activity receives
    // the outcome through its SaveContactCallback methods.
    saveContact(type, title, message, satisfaction!!,
        downloadReasonType, discoverReasonType, useType, shouldRecommend, this)
  }
}
