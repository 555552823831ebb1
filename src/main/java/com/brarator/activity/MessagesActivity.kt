/*
 * Shows one message thread and lets the user send new messages to it. onCreate reads two required
 * intent extras: an array of ids that filters the message query and a single id passed along with
 * each saved message. findMessages answers through onFindMessagesSuccess, which hides the loader,
 * shows the list and form, attaches the send listener and installs the adapter. Sending disables
 * the button until a save callback enables it again; on success the message is appended to the
 * adapter and a NewMessageEvent is posted on the default EventBus.
 */
package com.brarator.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brarator.R
import com.brarator.misc.NewMessageEvent
import com.brarator.parse.FindMessagesCallback
import com.brarator.parse.Message
import com.brarator.parse.SaveMessageCallback
import com.brarator.parse.current
import com.brarator.parse.findMessages
import com.brarator.parse.saveMessage

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_messages.*
import kotlinx.android.synthetic.main.layout_app_bar.*
import kotlinx.android.synthetic.main.vh_message_other.view.*
import kotlinx.android.synthetic.main.vh_message_you.view.*

import org.greenrobot.eventbus.EventBus

class MessagesActivity : AppCompatActivity(R.layout.activity_messages),
    View.OnClickListener,
    FindMessagesCallback,
    SaveMessageCallback {

    /**
     * Both are set in onCreate before any use: ids goes to findMessages and id goes to
     * saveMessage.
     */
    private lateinit var ids: Array<String>
    private lateinit var id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if either extra is absent, so callers must put both EXTRA_IDS and EXTRA_ID
        // in the intent.
        ids = intent?.getStringArrayExtra(EXTRA_IDS)!!
        id = intent?.getStringExtra(EXTRA_ID)!!
        layout_app_bar_tb_header.setTitle(R.string.title_messages)
        layout_app_bar_tb_header.setNavigationIcon(R.drawable.ic_arrow_left)
        layout_app_bar_tb_header.setNavigationOnClickListener { finish() }
        // Runs with the defaults, skip 0 and QUERY_NORMAL.
        getMessages()
    }

    /**
     * The list is reversed before display, so the element returned last sits at position 0 and
     * addMessage later appends at the far end; the from argument is not read here.
     */
    override fun onFindMessagesSuccess(messages: List<Message>, from: Int) {
        activity_messages_pb_loading.visibility = View.GONE
        activity_messages_rv_items.visibility = View.VISIBLE
        activity_messages_ll_form.visibility = View.VISIBLE
        activity_messages_button_send.setOnClickListener(this)
        // Once an empty send has set an error, the next edit clears it.
        activity_messages_et_message.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (activity_messages_til_message.isErrorEnabled)
                    activity_messages_til_message.isErrorEnabled = false
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        activity_messages_rv_items.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        activity_messages_rv_items.adapter =
            MessagesRecyclerAdapter(messages.reversed().toMutableList())
    }

    override fun onFindMessagesNoResults(from: Int) {

    }

    override fun onFindMessagesConnectionError(from: Int) {

    }

    override fun onFindMessagesUnknownError(from: Int) {

    }


    /**
     * The input is cleared and the button restored before the saved message is appended, so the
     * user can type again at once.
     */
    override fun onSaveMessageSuccess(message: Message) {
        enableButton(true)
        activity_messages_et_message.text = null
        (activity_messages_rv_items.adapter as MessagesRecyclerAdapter).addMessage(message)
        EventBus.getDefault().post(NewMessageEvent())
    }

    override fun onSaveMessageConnectionProblem() {
        enableButton(true)
    }

    override fun onSaveMessageUnknownProblem() {
        enableButton(true)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            activity_messages_button_send.id -> {
                // Trimming makes whitespace-only input count as empty: "   " becomes "" and shows
                // the required-message error without saving.
                val message = activity_messages_et_message.text.toString().trim()
                when {
                    message.isEmpty() -> activity_messages_til_message.error =
                        getString(R.string.text_error_message_required)
                    else -> {
                        // Disabling first keeps repeated taps from starting a second save while
                        // one is pending.
                        enableButton(false)
                        saveMessage(message, id, this)
                    }
                }
            }
        }
    }

    /**
     * skip and from are forwarded unchanged to findMessages together with ids.
     */
    private fun getMessages(skip: Int = 0, from: Int = QUERY_NORMAL) {
        findMessages(skip, from, ids, this)
    }

    /**
     * Enabled state, click listener and label change together, so a disabled button shows the
     * sending text and has no listener.
     */
    private fun enableButton(isEnabled: Boolean) = activity_messages_button_send.run {
        setEnabled(isEnabled)
        setOnClickListener(if (isEnabled) this@MessagesActivity else null)
        setText(if (isEnabled) R.string.button_send else R.string.button_sending)
    }

    /**
     * Owns the mutable list handed in by the activity; addMessage is the only method that changes
     * it.
     */
    class MessagesRecyclerAdapter(private val messages: MutableList<Message>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val VIEW_TYPE_MESSAGE_YOU = 1
            private const val VIEW_TYPE_MESSAGE_OTHER = 2
            private const val VIEW_TYPE_PROGRESS = 3
        }

        /**
         * Any view type other than VIEW_TYPE_MESSAGE_YOU gets the other-sender layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView: View
            return when (viewType) {
                VIEW_TYPE_MESSAGE_YOU -> {
                    itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.vh_message_you, parent, false)
                    MessageYouViewHolder(itemView)
                }
                else -> {
                    itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.vh_message_other, parent, false)
                    MessageOtherViewHolder(itemView)
                }
            }
        }

        override fun getItemCount() = messages.size

        /**
         * A message counts as yours when its sender has the same id as current; every other
         * message uses the other-sender type.
         */
        override fun getItemViewType(position: Int) = when {
            messages[position].from.hasSameId(current) -> VIEW_TYPE_MESSAGE_YOU
            else -> VIEW_TYPE_MESSAGE_OTHER
        }

        /**
         * Picks the bind call by the holder's class, matching the layout chosen in
         * onCreateViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is MessageYouViewHolder -> holder.bind(messages[position])
                is MessageOtherViewHolder -> holder.bind(messages[position])
            }
        }

        /**
         * Notifying only the new last position inserts one row without rebinding the rest.
         */
        fun addMessage(message: Message) {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        }

        class MessageYouViewHolder(override val containerView: View) :
            RecyclerView.ViewHolder(containerView),
            LayoutContainer {
            /**
             * The time is computed against the clock when bound, with one-second resolution, so a
             * message 90 seconds old reads like "1 minute ago" and stays so until the row is bound
             * again.
             */
            fun bind(message: Message) = with(containerView) {
                vh_message_you_tv_text.text = message.text
                vh_message_you_tv_time.text = DateUtils.getRelativeTimeSpanString(
                    message.createdAt.time,
                    System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS
                ).toString()
            }
        }

        class MessageOtherViewHolder(override val containerView: View) :
            RecyclerView.ViewHolder(containerView),
            LayoutContainer {
            /**
             * Same text and relative-time binding as the sender's own row, using the other-sender
             * view ids.
             */
            fun bind(message: Message) = with(containerView) {
                vh_message_other_tv_text.text = message.text
                vh_message_other_tv_time.text = DateUtils.getRelativeTimeSpanString(
                    message.createdAt.time,
                    System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS
                ).toString()
            }
        }
    }

    /**
     * getMessages defaults to QUERY_NORMAL (0); QUERY_BOTTOM (1) is the other value that from can
     * take.
     */
    companion object {
        const val EXTRA_IDS = "com.brarator.activity.MessagesActivity.EXTRA_IDS"
        const val QUERY_BOTTOM = 1
        const val QUERY_NORMAL = 0
        const val EXTRA_ID = "com.brarator.activity.MessagesActivity.EXTRA_ID"
    }
}
