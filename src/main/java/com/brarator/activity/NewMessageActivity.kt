/*
 * Lets the user write a text message to the user whose id arrives in EXTRA_ID and save it with
 * saveMessage. Pressing the toolbar's send item validates the trimmed text, disables the item and
 * relabels it as sending, then calls saveMessage with this activity as its callback. Success sets
 * RESULT_OK and closes, which the calling activity checks. Either failure re-enables the item and
 * shows a snackbar so the user can try again.
 */
package com.brarator.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.brarator.R
import com.brarator.misc.showSnackBar
import com.brarator.parse.Message
import com.brarator.parse.SaveMessageCallback
import com.brarator.parse.saveMessage
import kotlinx.android.synthetic.main.activity_new_message.*
import kotlinx.android.synthetic.main.layout_app_bar.*

class NewMessageActivity : AppCompatActivity(R.layout.activity_new_message),
    SaveMessageCallback {

    companion object {
        const val EXTRA_ID = "com.brarator.activity.NewMessageActivity.EXTRA_ID"
    }

    private lateinit var id: String
    // Captured on the first send click so the save callbacks can re-enable it. While it is still
    // null, enableMenuItem does nothing.
    private var menuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_app_bar_tb_header.apply {
            setTitle(R.string.title_new_message)
            setNavigationIcon(R.drawable.ic_window_close)
            setNavigationOnClickListener {
                finish()
            }

            inflateMenu(R.menu.menu_new_message)
            setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.menu_item_send) {
                    menuItem = item
                    onSendClicked()
                    true
                } else {
                    false
                }
            }
        }

        activity_new_message_et_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Removes the required-text error as soon as the user edits after a rejected send.
                if (activity_new_message_til_text.isErrorEnabled) {
                    activity_new_message_til_text.isErrorEnabled = false
                }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Required extra; a missing intent or value throws here.
        val id = intent?.getStringExtra(EXTRA_ID)!!
        this.id = id
    }

    override fun onSaveMessageSuccess(message: Message) {
        enableMenuItem(true)
        // RESULT_OK is what ModelActivity's onActivityResult checks before confirming the send.
        setResult(RESULT_OK)
        finish()
    }

    override fun onSaveMessageConnectionProblem() {
        enableMenuItem(true)
        showSnackBar(findViewById(android.R.id.content), R.string.text_error_connection_problem)
    }

    override fun onSaveMessageUnknownProblem() {
        enableMenuItem(true)
        showSnackBar(findViewById(android.R.id.content), R.string.text_error_unknown_problem)
    }

    private fun onSendClicked() {
        val content = activity_new_message_et_text.text.toString().trim()

        // Whitespace-only input trims to an empty string and is rejected with an inline error,
        // without calling saveMessage.
        if (content.isEmpty()) {
            activity_new_message_til_text.error =
                getString(R.string.text_error_message_required)
            return
        }

        // Disabling the item before saving blocks a second send while one is still in progress.
        enableMenuItem(false)
        saveMessage(content, id, this)
    }

    private fun enableMenuItem(enable: Boolean) {
        menuItem?.apply {
            isEnabled = enable
            title = getString(if (enable) R.string.menu_item_send else R.string.menu_item_sending)
        }
    }

}
