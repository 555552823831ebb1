/*
 * Shows users from findUsers in a two-column grid that loads further pages on scroll, and swaps
 * the grid for a message panel with a retry button when a first query finds nothing or fails. The
 * first view, the retry button, swipe-to-refresh and filter events each start a first-page query
 * with skip 0 and QUERY_NORMAL; the last three clear the list first. Scrolling to the bottom
 * appends a placeholder row and asks for the next page with QUERY_BOTTOM. Each findUsers callback
 * branches on its query value: QUERY_NORMAL builds or replaces the whole grid, and anything else
 * removes the placeholder and appends or reports. The filter fields are shared by every query and
 * keep their values across view recreations.
 */
package com.brarator.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.brarator.R
import com.brarator.misc.ModelsFilterEvent
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.showSnackBar
import com.brarator.misc.startModelActivity
import com.brarator.parse.FindUsersCallback
import com.brarator.parse.LoadAvatarCallback
import com.brarator.parse.User
import com.brarator.parse.findUsers
import com.brarator.parse.loadAvatar
import kotlinx.android.extensions.LayoutContainer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModelsFragment : Fragment(R.layout.fragment_models), FindUsersCallback, View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Hold what was added to the grid so a refresh or filter can remove it before the next first
     * page adds new ones; without removal, decorations would stack and the spacing would grow with
     * every reload.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Filter values sent with every query; they start at zero and change only in onFilterApplied.
     */
    private var sex = 0
    private var account = 0
    private var lat = 0.0
    private var longitude = 0.0
    private var radius = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy; the bus holds a reference to every registered
        // subscriber until it is unregistered.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner stays on until one of the callbacks receives a QUERY_NORMAL answer and
        // switches it off.
        view.findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing = true
        getUsers()
    }

    /**
     * Only the message panel's retry button is given this listener; it makes the list container
     * visible again and hides the panel before re-querying with the unchanged filter.
     */
    override fun onClick(v: View?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing =
            true
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_message_ll_message).visibility =
            View.GONE
        getUsers()
    }

    /**
     * The refresh listener is dropped so that a second swipe cannot start another first-page
     * query; onFindUsersSuccess attaches it again. itemDecoration is non-null here because only
     * onFindUsersSuccess attaches this listener, and it sets the decoration in the same step.
     */
    override fun onRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items)
            .setOnRefreshListener(null)
        requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
            .layoutManager = null
        requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter = null
        requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
            .removeItemDecoration(itemDecoration!!)
        itemDecoration = null
        if (scrollListener != null) {
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
                .removeOnScrollListener(scrollListener!!)
            scrollListener = null
        }
        getUsers()
    }

    /**
     * A QUERY_NORMAL answer builds a new grid, adapter, decoration and scroll listener; any other
     * answer is a further page for the existing adapter.
     */
    override fun onFindUsersSuccess(result: List<User>, query: Int) {
        // An answer that arrives after the view is gone is dropped; a new view loads again.
        if (view == null) return
        if (query == QUERY_NORMAL) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing =
                false
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items)
                .setOnRefreshListener(this)
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items).layoutManager =
                GridLayoutManager(context, 2)
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter =
                ModelsRecyclerAdapter(result.toMutableList())
            itemDecoration = GridSpaceItemDecoration()
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
                .addItemDecoration(itemDecoration!!)
            // Loads the next page once the last item becomes visible
            scrollListener = object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // totalItemCount is read before any placeholder is added, so it counts only
                    // users and serves as the skip for the next page.
                    val totalItemCount = recyclerView.adapter!!.itemCount
                    val lastVisibleItem =
                        (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()

                    val adapter =
                        this@ModelsFragment.requireView()
                            .findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter as ModelsRecyclerAdapter

                    // Only downward scrolls count. With 20 users and item 19 as the last visible
                    // one, 20 <= 20 holds, so a placeholder becomes item 20 and getUsers(skip =
                    // 20, QUERY_BOTTOM) runs; isProgressShown then blocks more requests until that
                    // page is answered.
                    if (dy > 0) {
                        if (!adapter.isProgressShown() && totalItemCount <= (lastVisibleItem + 1)) {
                            adapter.showProgress()
                            getUsers(skip = totalItemCount, mode = QUERY_BOTTOM)
                        }
                    }
                }

            }
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
                .addOnScrollListener(scrollListener!!)
        } else {
            val adapter = view!!.findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter as? ModelsRecyclerAdapter
            // A page asked for by a list that a refresh or filter has since replaced is dropped.
            if (adapter == null || !adapter.isProgressShown()) return
            // The placeholder is removed before appending, so the new users follow directly after
            // the last real one.
            adapter.hideProgress()
            adapter.addModels(
                result
            )
        }
    }

    /**
     * On a first page, the grid is replaced by the panel with an account icon and a no-models
     * text, and its button is wired to onClick for a retry. On a later page, the placeholder is
     * removed and a snackbar tells the user there are no more.
     */
    override fun onFindUsersNoResults(query: Int) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing =
                false
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).visibility =
                View.GONE
            requireView().findViewById<LinearLayoutCompat>(R.id.layout_message_ll_message).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.layout_message_iv_message)
                .setImageResource(R.drawable.ic_account_outline_grey_64)
            requireView().findViewById<MaterialTextView>(R.id.layout_message_tv_message)
                .setText(R.string.text_no_models)
            requireView().findViewById<MaterialButton>(R.id.layout_message_button_message)
                .setOnClickListener(this)
        } else {
            val adapter = view?.findViewById<RecyclerView>(R.id.fragment_models_rv_items)?.adapter as? ModelsRecyclerAdapter
            if (adapter == null || !adapter.isProgressShown()) return
            adapter.hideProgress()
            showSnackBar(view!!, R.string.text_no_more_models)
        }
    }

    /**
     * Same layout as onFindUsersNoResults, with a cloud icon and connection texts.
     */
    override fun onFindUsersConnectionError(query: Int) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing =
                false
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).visibility =
                View.GONE
            requireView().findViewById<LinearLayoutCompat>(R.id.layout_message_ll_message).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.layout_message_iv_message)
                .setImageResource(R.drawable.ic_cloud_outline)
            requireView().findViewById<MaterialTextView>(R.id.layout_message_tv_message)
                .setText(R.string.text_connection_problem)
            requireView().findViewById<MaterialButton>(R.id.layout_message_button_message)
                .setOnClickListener(this)
        } else {
            val adapter = view!!.findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter as? ModelsRecyclerAdapter
            if (adapter == null || !adapter.isProgressShown()) return
            adapter.hideProgress()
            showSnackBar(view!!, R.string.text_error_connection_problem)
        }
    }

    /**
     * Same layout as onFindUsersNoResults, with an exclamation icon and unknown-problem texts.
     */
    override fun onFindUsersUnknownError(query: Int) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing =
                false
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).visibility =
                View.GONE
            requireView().findViewById<LinearLayoutCompat>(R.id.layout_message_ll_message).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.layout_message_iv_message)
                .setImageResource(R.drawable.ic_exclamation)
            requireView().findViewById<MaterialTextView>(R.id.layout_message_tv_message)
                .setText(R.string.text_unknown_problem)
            requireView().findViewById<MaterialButton>(R.id.layout_message_button_message)
                .setOnClickListener(this)
        } else {
            val adapter = view!!.findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter as? ModelsRecyclerAdapter
            if (adapter == null || !adapter.isProgressShown()) return
            adapter.hideProgress()
            showSnackBar(view!!, R.string.text_error_unknown_problem)
        }
    }

    /**
     * Delivered on the main thread because the handler touches views; registration spans onCreate
     * to onDestroy, so an event arriving with no view only keeps the filter for the next view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onFilterApplied(event: ModelsFilterEvent) {
        // The filter is stored before the view check, so the next first-page query uses it even
        // when it arrived while no view existed.
        sex = event.sex
        account = event.account
        lat = event.lat
        longitude = event.long
        radius = event.radius
        if (view == null) return
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).isRefreshing =
            true
        // Swipe-to-refresh is detached until the new first page succeeds, the same as in
        // onRefresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items)
            .setOnRefreshListener(null)
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_models_srl_items).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_message_ll_message).visibility =
            View.GONE
        requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items).layoutManager = null
        requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items).adapter = null
        // Unlike onRefresh, this checks for null because a filter can arrive while the message
        // panel is showing or before any success has added a decoration.
        if (itemDecoration != null) {
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
                .removeItemDecoration(itemDecoration!!)
            itemDecoration = null
        }
        if (scrollListener != null) {
            requireView().findViewById<RecyclerView>(R.id.fragment_models_rv_items)
                .removeOnScrollListener(scrollListener!!)
            scrollListener = null
        }
        getUsers()
    }

    /**
     * With the defaults, this is a first-page query; it passes the current filter and this
     * fragment as the receiver of the callbacks.
     */
    private fun getUsers(skip: Int = 0, mode: Int = QUERY_NORMAL) {
        findUsers(sex, account, lat, longitude, radius, skip, mode, this)
    }

    /**
     * The list holds users, plus at most one trailing User whose objectId is null, which is drawn
     * as the loading row.
     */
    class ModelsRecyclerAdapter(private val models: MutableList<User>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val VIEW_TYPE_MODEL = 1
            private const val VIEW_TYPE_PROGRESS = 2
        }

        /**
         * Any view type other than the model type gets the progress holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_MODEL) {
                ModelViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.vh_model,
                        parent,
                        false
                    )
                )
            } else {
                ProgressViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.vh_progress,
                        parent,
                        false
                    )
                )
            }
        }

        override fun getItemCount(): Int {
            return models.size
        }

        // A User without objectId is the progress placeholder
        override fun getItemViewType(position: Int): Int {
            return if (models[position].objectId == null) {
                VIEW_TYPE_PROGRESS
            } else {
                VIEW_TYPE_MODEL
            }
        }

        /**
         * The progress holder has nothing to bind, so only model rows are filled in.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ModelViewHolder) {
                holder.bind(models[position])
            }
        }

        /**
         * This needs a non-empty list, because last() throws on an empty one. It is checked before
         * any page is appended or the placeholder is removed.
         */
        fun isProgressShown(): Boolean {
            return models.last().objectId == null
        }

        /**
         * With 20 users, the placeholder goes to index 20 and inserted(20) is reported.
         */
        fun showProgress() {
            models.add(User())
            notifyItemInserted(models.size - 1)
        }

        /**
         * After removal, the size equals the placeholder's former index: 21 becomes 20, and
         * removed(20) is reported.
         */
        fun hideProgress() {
            models.removeAt(models.size - 1)
            notifyItemRemoved(models.size)
        }

        fun addModels(list: List<User>): Boolean {
            // The range is computed after addAll. Adding 10 users to 20 gives a size of 30, so the
            // insert starts at 20 with a count of 10.
            return this.models.addAll(list).also { notifyItemRangeInserted(models.size - list.size, list.size) }
        }

        class ModelViewHolder(override val containerView: View) :
            RecyclerView.ViewHolder(containerView),
            LayoutContainer, LoadAvatarCallback {

            /**
             * The objectId of the user bound most recently; the card click opens it, and avatar
             * results for other users are ignored against it.
             */
            private lateinit var objectId: String

            fun bind(user: User) {
                objectId = user.objectId
                containerView.findViewById<MaterialTextView>(R.id.vh_model_tv_name).text =
                    if (user.hasName) user.name else user.username
                // The anonymous callback hands every LoadAvatarCallback method to this holder and
                // overrides only success, so that a late result can be checked against the current
                // objectId.
                if (user.hasPicture) user.loadAvatar(object : LoadAvatarCallback by this {
                    // A holder recycled for another user while this load ran keeps its own avatar.
                    override fun onLoadAvatarSuccess(data: ByteArray) {
                        if (objectId == user.objectId) this@ModelViewHolder.onLoadAvatarSuccess(data)
                    }
                }) else {
                    // Without a picture, the placeholder icon takes the picture's place.
                    containerView.findViewById<AppCompatImageView>(R.id.vh_model_iv_picture).visibility =
                        View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.vh_model_iv_placeholder).visibility =
                        View.VISIBLE
                }
                // The click reads the objectId field when it happens, so it opens whichever user
                // is bound at that moment.
                containerView.findViewById<MaterialCardView>(R.id.card)
                    .setOnClickListener {
                        startModelActivity(containerView.context, objectId)
                    }
            }

            /**
             * Decodes the bytes with byteArrayToBitmap, then shows the picture and hides the
             * placeholder.
             */
            override fun onLoadAvatarSuccess(data: ByteArray) {
                containerView.findViewById<AppCompatImageView>(R.id.vh_model_iv_picture)
                    .setImageBitmap(byteArrayToBitmap(data))
                containerView.findViewById<AppCompatImageView>(R.id.vh_model_iv_picture).visibility =
                    View.VISIBLE
                containerView.findViewById<AppCompatImageView>(R.id.vh_model_iv_placeholder).visibility =
                    View.GONE
            }

            /**
             * Failures leave the views as they are: the placeholder for a holder that had no
             * picture, or whatever was shown before.
             */
            override fun onLoadAvatarConnectionProblem() {
                // do nothing
            }

            override fun onLoadAvatarUnknownProblem() {
                // do nothing
            }

        }

        class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view)

    }

    /**
     * Offsets are in pixels. The bottom offset stays at zero, so the vertical gap between rows
     * comes only from the top offset of 16, and each side gets 8.
     */
    class GridSpaceItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.apply {
                top = 16
                left = 8
                right = 8
            }
        }

    }

    companion object {

        /**
         * Passed to findUsers as its mode and compared against each callback's query: 0 is a first
         * page that replaces the grid, and 1 is a further page appended at the bottom.
         */
        const val QUERY_NORMAL = 0
        const val QUERY_BOTTOM = 1

        /**
         * Equivalent to the constructor; the filter starts at zero until a ModelsFilterEvent
         * arrives.
         */
        @JvmStatic
        fun newInstance(): ModelsFragment = ModelsFragment()

    }

}
