/*
 * Shows the user's chats in a pull-to-refresh list that loads further pages as the user scrolls to
 * the bottom. Chat.findChats takes a skip count and a mode and answers through this fragment's
 * callbacks, which pass the mode back so each result is handled as a first page (QUERY_NORMAL) or
 * an appended page (QUERY_BOTTOM). A first page rebuilds the adapter, divider and scroll listener,
 * while a bottom page swaps the adapter's trailing loading row for the new chats. Empty results
 * and errors show a full-screen message with a retry button for a first page, or a snackbar for a
 * bottom page. A NewMessageEvent from EventBus, subscribed for the fragment's whole life, reloads
 * the list from its first page.
 */
package com.brarator.fragment

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.OnScrollListener
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarator.R
import com.brarator.activity.MessagesActivity
import com.brarator.misc.NewMessageEvent
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.showSnackBar
import com.brarator.parse.Chat
import com.brarator.parse.LoadAvatarCallback
import com.brarator.parse.current
import com.brarator.parse.loadAvatar
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_chats.*
import kotlinx.android.synthetic.main.layout_message.*
import kotlinx.android.synthetic.main.vh_chat.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment is its own retry-button listener, refresh listener and findChats callback, so every
 * answer reaches the views through the synthetic view properties.
 */
class ChatsFragment : Fragment(R.layout.fragment_chats), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener, Chat.FindChatsCallback {

    companion object {

        /**
         * Mode sent to findChats and returned to the callbacks: NORMAL loads from the start and
         * rebuilds the list, BOTTOM appends after the chats already shown.
         */
        const val QUERY_NORMAL = 0
        const val QUERY_BOTTOM = 1

        @JvmStatic
        fun newInstance(): ChatsFragment {
            return ChatsFragment()
        }
    }

    /**
     * Kept so a later first page or a refresh can remove what it added; otherwise dividers and
     * paging listeners would pile up, and each listener would fire its own page requests.
     */
    private var itemDecoration: ItemDecoration? = null
    private var scrollListener: OnScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's lifetime rather than the view's, so events can arrive with
        // no view; onNewMessage checks for that.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh listener is attached only once a first page arrives, so a swipe before then
        // starts no second load.
        fragment_chats_srl_items.isRefreshing = true
        getChats()
    }

    override fun onRefresh() {
        refreshChats()
    }

    override fun onClick(view: View?) {
        // Only the retry button of the message layout gets this listener; it hides the message and
        // loads the first page again.
        if (view != null && view.id == layout_message_button_message.id) {
            fragment_chats_srl_items.isRefreshing = true
            fragment_chats_srl_items.visibility = View.VISIBLE
            layout_message_ll_message.visibility = View.GONE
            getChats()
        }
    }

    override fun onFindChatsSuccess(chats: List<Chat>, query: Int) {
        // An answer that arrives after the view is gone is dropped; a new view loads again.
        if (view == null) return
        if (query == QUERY_NORMAL) {
            fragment_chats_srl_items.isRefreshing = false
            // Attached only after a first page arrives, and detached again by refreshChats.
            fragment_chats_srl_items.setOnRefreshListener(this)
            fragment_chats_rv_items.layoutManager = LinearLayoutManager(context)
            fragment_chats_rv_items.adapter = ChatsRecyclerAdapter(chats.toMutableList())
            // A second first page, from a reload started while one ran, replaces the first one's.
            itemDecoration?.let { fragment_chats_rv_items.removeItemDecoration(it) }
            scrollListener?.let { fragment_chats_rv_items.removeOnScrollListener(it) }
            itemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
            fragment_chats_rv_items.addItemDecoration(itemDecoration!!)
            scrollListener = object : OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // A page is requested when scrolling down with the last item visible: with 20
                    // items and last visible position 19, 20 <= 19 + 1 holds. itemCount is read
                    // before showProgress adds its row, so the skip equals the number of real
                    // chats.
                    val itemCount = recyclerView.adapter!!.itemCount
                    val lastVisibleItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    val adapter =
                        fragment_chats_rv_items.adapter as ChatsRecyclerAdapter
                    // dy > 0 ignores upward scrolls and layout passes with no movement; the
                    // progress check stops a second request while one is pending.
                    if (dy > 0
                        && !adapter.isProgressShown() && itemCount <= lastVisibleItemPosition + 1
                    ) {
                        adapter.showProgress()
                        getChats(itemCount, QUERY_BOTTOM)
                    }
                }
            }
            fragment_chats_rv_items.addOnScrollListener(scrollListener!!)
        } else {
            val adapter =
                fragment_chats_rv_items.adapter as? ChatsRecyclerAdapter
            // A page asked for by a list that a refresh has since replaced is dropped.
            if (adapter == null || !adapter.isProgressShown()) return
            // The loading row is removed first so the new chats land right after the real chats,
            // not after the placeholder.
            adapter.hideProgress()
            adapter.addChats(chats)
        }
    }

    override fun onFindChatsNoResults(query: Int) {
        // A first page with no chats shows the empty screen; a bottom page with none means the end
        // of the list and shows a snackbar without an icon.
        showMessage(
            query,
            if (query == QUERY_NORMAL) R.string.text_no_messages else R.string.text_no_more_messages,
            if (query == QUERY_NORMAL) R.drawable.ic_message_outline_grey_64 else null
        )
    }

    /**
     * Same split as above: a full-screen message with a cloud icon for a first page, a snackbar
     * for a bottom page.
     */
    override fun onFindChatsConnectionError(query: Int) {
        showMessage(
            query,
            if (query == QUERY_NORMAL) R.string.text_connection_problem else R.string.text_error_connection_problem,
            if (query == QUERY_NORMAL) R.drawable.ic_cloud_outline else null
        )
    }

    override fun onFindChatsUnknownError(query: Int) {
        showMessage(
            query,
            if (query == QUERY_NORMAL) R.string.text_unknown_problem else R.string.text_error_unknown_problem,
            if (query == QUERY_NORMAL) R.drawable.ic_exclamation else null
        )
    }

    /**
     * icon is read only for QUERY_NORMAL, where each caller passes a drawable. For a bottom page,
     * a list already replaced by a refresh has no loading row, so the message is dropped.
     */
    private fun showMessage(query: Int, text: Int, icon: Int?) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            fragment_chats_srl_items.isRefreshing = false
            fragment_chats_srl_items.visibility = View.GONE
            layout_message_ll_message.visibility = View.VISIBLE
            layout_message_iv_message.setImageResource(icon!!)
            layout_message_tv_message.setText(text)
            layout_message_button_message.setOnClickListener(this)
        } else {
            val adapter =
                fragment_chats_rv_items.adapter as? ChatsRecyclerAdapter
            if (adapter == null || !adapter.isProgressShown()) return
            adapter.hideProgress()
            showSnackBar(view!!, text)
        }
    }

    /**
     * Clears the list, divider and paging listener before asking for the first page, so a bottom
     * answer that arrives later finds no adapter and is dropped. The refresh listener stays
     * detached until the new first page arrives, so repeated swipes start no parallel reloads.
     */
    private fun refreshChats() {
        fragment_chats_srl_items.setOnRefreshListener(null)
        fragment_chats_rv_items.layoutManager = null
        fragment_chats_rv_items.adapter = null
        if (itemDecoration != null) {
            fragment_chats_rv_items.removeItemDecoration(itemDecoration!!)
            itemDecoration = null
        }
        if (scrollListener != null) {
            fragment_chats_rv_items.removeOnScrollListener(scrollListener!!)
            scrollListener = null
        }
        getChats()
    }

    /**
     * The defaults request the first page.
     */
    private fun getChats(skip: Int = 0, mode: Int = QUERY_NORMAL) {
        Chat.findChats(skip, mode, this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessage(event: NewMessageEvent) {
        // Any new message reloads the chat list from the first page; without a view, the next
        // view loads it.
        if (view == null) return
        // refreshChats does not start the spinner itself; a swipe shows it on its own, but an
        // event-driven reload must turn it on here.
        fragment_chats_srl_items.isRefreshing = true
        refreshChats()
    }

    /**
     * Holds the chats plus, while a page loads, one trailing unsaved Chat that stands for the
     * loading row; the fragment adds and removes it through showProgress and hideProgress.
     */
    class ChatsRecyclerAdapter(private val chats: MutableList<Chat>)
        : RecyclerView.Adapter<ViewHolder>() {

        companion object {

            private const val VIEW_TYPE_MESSAGE = 1
            private const val VIEW_TYPE_PROGRESS = 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder: ViewHolder
            // Any view type other than MESSAGE gets the progress layout.
            if (viewType == VIEW_TYPE_MESSAGE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.vh_chat, parent, false)
                viewHolder = ChatViewHolder(view)
            } else {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.vh_progress, parent, false)
                viewHolder = ProgressViewHolder(view)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The progress row has nothing to bind.
            if (holder is ChatViewHolder) {
                holder.bind(chats[position])
            }
        }

        // An unsaved chat (no objectId) stands for the loading row at the bottom
        override fun getItemViewType(position: Int): Int {
            return if (chats[position].objectId == null) VIEW_TYPE_PROGRESS else VIEW_TYPE_MESSAGE
        }

        override fun getItemCount(): Int {
            return chats.size
        }

        fun isProgressShown(): Boolean {
            // Only the last item is checked, since showProgress always appends the placeholder at
            // the end.
            return chats.last().objectId == null
        }

        fun showProgress() {
            chats.add(Chat())
            notifyItemInserted(chats.size - 1)
        }

        fun hideProgress() {
            chats.removeAt(chats.size - 1)
            // After removal, chats.size equals the removed row's old index: with 11 items, index
            // 10 goes and size becomes 10.
            notifyItemRemoved(chats.size)
        }

        fun addChats(list: List<Chat>): Boolean {
            // The inserted range starts at the old size: 10 chats plus a page of 5 gives start 10
            // and count 5.
            return chats.addAll(list).also { notifyItemRangeInserted(chats.size - list.size, list.size) }
        }

        class ChatViewHolder(override val containerView: View) : ViewHolder(containerView),
            LayoutContainer, View.OnClickListener, LoadAvatarCallback {

            /**
             * ids holds all users of the chat and id the other user; both go to MessagesActivity
             * on click, and id also tells the avatar callback which user this holder currently
             * shows.
             */
            private lateinit var ids: Array<String>
            private lateinit var id: String

            fun bind(chat: Chat) {
                ids = chat.usersList.toTypedArray()
                val from =
                    if (!chat.lastMessage.from.hasSameId(current)) chat.lastMessage.from else chat.lastMessage.to
                id = from.objectId
                containerView.vh_chat_tv_username.text = from.username
                val updatedAt = chat.updatedAt
                // SECOND_IN_MILLIS is the smallest unit shown, so a very recent chat can read in
                // seconds rather than "0 minutes".
                containerView.vh_chat_tv_date.text =
                    DateUtils.getRelativeTimeSpanString(
                        updatedAt.time,
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS
                    ).toString()
                containerView.vh_chat_tv_text.text = chat.lastMessage.text
                containerView.setOnClickListener(this)
                // A recycled holder drops the avatar it showed, and takes only its own chat's.
                containerView.vh_chat_iv_avatar.visibility = View.GONE
                containerView.vh_chat_iv_placeholder.visibility = View.VISIBLE
                if (from.hasPicture) {
                    // Delegating by this sends the failure callbacks to the holder's empty
                    // handlers; only success is wrapped, and it applies only if the holder still
                    // shows the same user, because by the time the bytes arrive the holder may be
                    // bound to another chat.
                    from.loadAvatar(object : LoadAvatarCallback by this {
                        override fun onLoadAvatarSuccess(data: ByteArray) {
                            if (id == from.objectId) this@ChatViewHolder.onLoadAvatarSuccess(data)
                        }
                    })
                } else {
                    containerView.vh_chat_iv_avatar.visibility = View.GONE
                    containerView.vh_chat_iv_placeholder.visibility = View.VISIBLE
                }
            }

            override fun onClick(view: View?) {
                // The listener is set on the whole row, so only a click on containerView opens the
                // messages.
                if (view?.id == containerView.id) {
                    val context = containerView.context
                    val intent = Intent(context, MessagesActivity::class.java)
                    intent.putExtra(MessagesActivity.EXTRA_IDS, ids)
                    intent.putExtra(MessagesActivity.EXTRA_ID, id)
                    context.startActivity(intent)
                }
            }

            override fun onLoadAvatarSuccess(data: ByteArray) {
                containerView.vh_chat_iv_avatar.setImageBitmap(byteArrayToBitmap(data))
                containerView.vh_chat_iv_avatar.visibility = View.VISIBLE
                containerView.vh_chat_iv_placeholder.visibility = View.GONE
            }

            /**
             * Avatar failures leave the placeholder shown.
             */
            override fun onLoadAvatarConnectionProblem() = Unit

            override fun onLoadAvatarUnknownProblem() = Unit
        }

        /**
         * Holder for the vh_progress row; it needs no binding.
         */
        class ProgressViewHolder(view: View) : ViewHolder(view)
    }
}
