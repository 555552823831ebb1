/*
 * Lets the current user switch two notification kinds, join and message, on or off and save them.
 * onCreate copies the user's two flags into the join and message fields and gives them to a
 * two-row adapter, whose switches write new states back into those fields. Save disables the menu
 * item and sends both fields to saveNotifications. Its callbacks on this activity either finish
 * with RESULT_OK or revert the user and show a snack bar. The user is also reverted whenever the
 * activity is destroyed.
 */
package com.brarator.activity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarator.R
import com.brarator.misc.showSnackBar
import com.brarator.parse.SaveNotificationsCallback
import com.brarator.parse.current
import com.brarator.parse.saveNotifications
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_notifications.*
import kotlinx.android.synthetic.main.layout_app_bar.*
import kotlinx.android.synthetic.main.vh_notification.*

class NotificationsActivity : AppCompatActivity(R.layout.activity_notifications),
        SaveNotificationsCallback {

    // Assigned in the menu listener just before onSaveClick, so enableMenuItem, which all save
    // callbacks call, only runs once it is set; calling it earlier would throw on the unset
    // lateinit.
    private lateinit var menuItem: MenuItem

    // Working copies of the two flags: seeded from the current user, changed by the row switches,
    // sent by the save.
    private var join = false
    private var message = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_app_bar_tb_header.setTitle(R.string.title_notifications)
        layout_app_bar_tb_header.setNavigationIcon(R.drawable.ic_window_close)
        layout_app_bar_tb_header.setNavigationOnClickListener { finish() }
        layout_app_bar_tb_header.inflateMenu(R.menu.menu_notifications)
        layout_app_bar_tb_header.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.menu_item_save -> {
                    menuItem = it
                    onSaveClick()
                    true
                }
                else -> false
            }
        }

        // There must be a current user; if current is null, the !! throws and the screen cannot
        // open.
        current!!.run {
            join = isNotificationJoinEnabled
            message = isNotificationMessageEnabled
        }

        activity_notifications_rv_items.layoutManager = LinearLayoutManager(
                this, RecyclerView.VERTICAL, false)
        // The adapter keeps the flag values as they are now; later toggles change only the
        // activity fields.
        activity_notifications_rv_items.adapter = NotificationsRecyclerAdapter(join, message)
        activity_notifications_rv_items.addItemDecoration(DividerItemDecoration(
                this, RecyclerView.VERTICAL))
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every exit, whether the save succeeded, failed or never ran.
        current!!.revert()
    }

    override fun onSaveNotificationsSuccess() {
        enableMenuItem(true)

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onSaveNotificationsConnectionProblem() {
        // Revert, re-enable save for a retry, and keep the screen open with the switches as the
        // user left them.
        current?.revert()

        enableMenuItem(true)

        showSnackBar(findViewById(android.R.id.content), R.string.text_error_connection_problem)
    }

    override fun onSaveNotificationsUnknownProblem() {
        current?.revert()

        enableMenuItem(true)

        showSnackBar(findViewById(android.R.id.content), R.string.text_error_unknown_problem)
    }

    private fun onSaveClick() {
        // Disabled while the request runs so a second tap cannot start a duplicate save; each
        // callback turns it back on.
        enableMenuItem(false)

        saveNotifications(join, message, this)
    }

    private fun enableMenuItem(enabled: Boolean) {
        menuItem.isEnabled = enabled
        // For example, false shows menu_item_saving on a disabled item, and true restores
        // menu_item_save.
        menuItem.title = getString(if (enabled) R.string.menu_item_save else R.string.menu_item_saving)
    }

    // An inner class, so its view holders can write the activity's join and message fields
    // directly.
    inner class NotificationsRecyclerAdapter(
            private val notificationJoin: Boolean,
            private val notificationMessage: Boolean
    ) : RecyclerView.Adapter<NotificationsRecyclerAdapter.NotificationViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.vh_notification, parent, false)
            return NotificationViewHolder(view)
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return 2
        }

        inner class NotificationViewHolder(
                override val containerView: View
        ) : RecyclerView.ViewHolder(containerView), LayoutContainer, CompoundButton.OnCheckedChangeListener {

            /**
             * Fills a row by adapterPosition: position 0 is join, and 1 is message. If the flag is
             * on, the switch shows the item text and is checked. If it is off, only the hint is
             * set and the switch stays unchecked as inflated.
             */
            fun bind() {
                when (adapterPosition) {
                    0 -> {
                        if (notificationJoin)
                            vh_notification_switch_notification.run {
                                setText(R.string.text_notification_item_text_join)
                                isChecked = notificationJoin
                            } else
                            vh_notification_switch_notification.setHint(
                                    R.string.hint_notification_item_text_join)
                    }
                    1 -> {
                        if (notificationMessage)
                            vh_notification_switch_notification.run {
                                setText(R.string.text_notification_item_text_message)
                                isChecked = notificationMessage
                            } else
                            vh_notification_switch_notification.setHint(
                                    R.string.hint_notification_item_text_message)
                    }
                }
                // Attached after isChecked is set, so the initial check does not fire
                // onCheckedChanged.
                vh_notification_switch_notification.setOnCheckedChangeListener(this)

                vh_notification_tv_title.text = when (adapterPosition) {
                    0 -> getString(R.string.text_notification_item_title_join)
                    else -> getString(R.string.text_notification_item_title_message)
                }

                val resId = when (adapterPosition) {
                    0 -> R.drawable.ic_account_outline
                    else -> R.drawable.ic_message_outline
                }
                vh_notification_tv_title.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
            }

            /**
             * Stores the toggled state in the row's activity field and swaps text and hint to
             * match bind. For example, turning row 1 off sets message to false, clears the text
             * and shows hint_notification_item_text_message.
             */
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                when (buttonView?.id) {
                    vh_notification_switch_notification.id -> {
                        when (adapterPosition) {
                            0 -> {
                                join = isChecked
                                vh_notification_switch_notification.text = when {
                                    isChecked -> getString(R.string.text_notification_item_text_join)
                                    else -> null
                                }
                                vh_notification_switch_notification.setHint(when {
                                    !isChecked -> getString(R.string.hint_notification_item_text_join)
                                    else -> null
                                })
                            }
                            1 -> {
                                message = isChecked
                                vh_notification_switch_notification.text = when {
                                    isChecked -> getString(R.string.text_notification_item_text_message)
                                    else -> null
                                }
                                vh_notification_switch_notification.setHint(when {
                                    !isChecked -> getString(R.string.hint_notification_item_text_message)
                                    else -> null
                                })
                            }
                        }
                    }
                }
            }

        }

    }

}
