/*
 * Shows photos in a two-column staggered grid, loads them a page at a time through findPhotos with
 * this fragment as the callback, and keeps the grid in step with photo save and delete events from
 * the EventBus. A first load (QUERY_NORMAL) builds the layout manager, adapter, spacing decoration
 * and scroll listener. Scrolling to the end appends a loading row and asks for the next page
 * (QUERY_BOTTOM), skipping the photos already held. Pull-to-refresh tears the grid down and loads
 * again, while an empty or failed first load swaps in a message panel whose button retries.
 */
package com.brarator.fragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarator.R
import com.brarator.activity.PhotoActivity
import com.brarator.misc.NoPhotosEvent
import com.brarator.misc.PhotoDeleteEvent
import com.brarator.misc.PhotoSaveEvent
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.showSnackBar
import com.brarator.parse.FindPhotosCallback
import com.brarator.parse.Photo
import com.brarator.parse.findPhotos
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_photos.*
import kotlinx.android.synthetic.main.layout_message.*
import kotlinx.android.synthetic.main.vh_photo.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhotosFragment : Fragment(R.layout.fragment_photos), FindPhotosCallback,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Spacing decoration now attached to the grid, kept so onRefresh and onNoPhotos can remove
     * this same instance; null after onRefresh and before any grid is built.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * The paging listener now attached, kept so it can be removed before a new grid adds its own;
     * two attached listeners would each request pages.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    companion object {
        @JvmStatic
        fun newInstance() = PhotosFragment()

        /**
         * Passed to findPhotos and handed back to each callback, which uses it to tell a full
         * first load (build the grid or show the message panel) from a next-page load (append rows
         * or show a snackbar).
         */
        const val QUERY_NORMAL = 0
        const val QUERY_BOTTOM = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration spans onCreate to onDestroy, so events can arrive while no view exists;
        // onPhotoDeleted checks for a view before it touches the grid.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinner is shown before the first load, and each onFindPhotos callback for
        // QUERY_NORMAL turns it off.
        fragment_photos_srl_photos.isRefreshing = true
        getPhotos()
    }

    override fun onRefresh() {
        // The refresh listener stays detached until a QUERY_NORMAL success reattaches it, so a
        // second pull cannot start another load while this one is running.
        fragment_photos_srl_photos.setOnRefreshListener(null)

        fragment_photos_rv_photos.layoutManager = null
        fragment_photos_rv_photos.adapter = null

        // The refresh listener is attached only in onFindPhotosSuccess and onPhotoSaved, and both
        // set itemDecoration at the same point.
        fragment_photos_rv_photos.removeItemDecoration(itemDecoration!!)
        itemDecoration = null

        if (scrollListener != null) {
            fragment_photos_rv_photos.removeOnScrollListener(scrollListener!!)
            scrollListener = null
        }

        getPhotos()
    }

    /**
     * Called by the retry button on the message panel: it brings the refresh layout back and
     * repeats the first load.
     */
    override fun onClick(v: View?) {
        fragment_photos_srl_photos.visibility = View.VISIBLE
        layout_message_ll_message.visibility = View.GONE

        fragment_photos_srl_photos.isRefreshing = true
        getPhotos()
    }

    override fun onFindPhotosSuccess(result: List<Photo>, query: Int) {
        // An answer that arrives after the view is gone is dropped; a new view loads again.
        if (view == null) return
        if (query == QUERY_NORMAL) {
            fragment_photos_srl_photos.isRefreshing = false
            fragment_photos_srl_photos.setOnRefreshListener(this)

            // The result is copied into a mutable list because the adapter later adds a loading
            // row, further pages and newly saved photos to it.
            fragment_photos_rv_photos.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            fragment_photos_rv_photos.adapter = PhotosRecyclerAdapter(result.toMutableList())

            itemDecoration = GridSpaceItemDecoration()
            fragment_photos_rv_photos.addItemDecoration(itemDecoration!!)

            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Worked example: with 20 photos and last visible positions [18, 19],
                    // lastVisible is 19, so 20 <= 19 + 1 holds and a page is requested with skip
                    // 20.
                    val itemCount = recyclerView.adapter!!.itemCount

                    val lastVisiblePositions = (recyclerView.layoutManager as StaggeredGridLayoutManager)
                            .findLastVisibleItemPositions(null)

                    // The last visible position of either column, since the last item may sit in
                    // the first one.
                    val lastVisible = lastVisiblePositions.maxOrNull()!!

                    val photosRecyclerAdapter = fragment_photos_rv_photos.adapter as PhotosRecyclerAdapter

                    // Only downward scrolls page. The isProgressShown check stops repeated
                    // requests while one is still pending, because the loading row stays until a
                    // callback removes it.
                    if (dy > 0) {
                        if (!photosRecyclerAdapter.isProgressShown() && itemCount <= lastVisible + 1) {
                            photosRecyclerAdapter.showProgress()
                            // itemCount was read before showProgress added the row, so the skip
                            // equals the number of photos already held.
                            getPhotos(itemCount, QUERY_BOTTOM)
                        }
                    }
                }
            }
            fragment_photos_rv_photos.addOnScrollListener(scrollListener!!)
        } else {
            // A next-page answer: the loading row is removed before the photos are appended, so
            // they follow the existing items and the row is not left in the middle.
            val photosRecyclerAdapter = fragment_photos_rv_photos.adapter as? PhotosRecyclerAdapter

            // A page asked for by a grid that a refresh has since replaced is dropped.
            if (photosRecyclerAdapter == null || !photosRecyclerAdapter.isProgressShown()) return
            photosRecyclerAdapter.hideProgress()
            photosRecyclerAdapter.addPhotos(result)
        }
    }

    /**
     * An empty first load replaces the grid with the message panel. An empty next page only
     * removes the loading row and tells the user there are no more photos.
     */
    override fun onFindPhotosNoResults(query: Int) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            fragment_photos_srl_photos.isRefreshing = false

            fragment_photos_srl_photos.visibility = View.GONE
            layout_message_ll_message.visibility = View.VISIBLE

            layout_message_iv_message.setImageResource(R.drawable.ic_camera_outline)
            layout_message_tv_message.setText(R.string.text_no_photos)

            layout_message_button_message.setOnClickListener(this)
        } else {
            val photosRecyclerAdapter = fragment_photos_rv_photos.adapter as? PhotosRecyclerAdapter

            if (photosRecyclerAdapter == null || !photosRecyclerAdapter.isProgressShown()) return
            photosRecyclerAdapter.hideProgress()
            showSnackBar(view!!, R.string.text_no_more_photos)
        }
    }

    /**
     * Same handling as onFindPhotosNoResults, with a connection-problem icon and text in both the
     * panel and the snackbar.
     */
    override fun onFindPhotosConnectionError(query: Int) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            fragment_photos_srl_photos.isRefreshing = false

            fragment_photos_srl_photos.visibility = View.GONE
            layout_message_ll_message.visibility = View.VISIBLE

            layout_message_iv_message.setImageResource(R.drawable.ic_cloud_outline)
            layout_message_tv_message.setText(R.string.text_connection_problem)

            layout_message_button_message.setOnClickListener(this)
        } else {
            val photosRecyclerAdapter = fragment_photos_rv_photos.adapter as? PhotosRecyclerAdapter

            if (photosRecyclerAdapter == null || !photosRecyclerAdapter.isProgressShown()) return
            photosRecyclerAdapter.hideProgress()
            showSnackBar(view!!, R.string.text_error_connection_problem)
        }
    }

    /**
     * Same handling again, for errors of no other kind, with the exclamation icon and
     * unknown-problem text.
     */
    override fun onFindPhotosUnknownError(query: Int) {
        if (view == null) return
        if (query == QUERY_NORMAL) {
            fragment_photos_srl_photos.isRefreshing = false

            fragment_photos_srl_photos.visibility = View.GONE
            layout_message_ll_message.visibility = View.VISIBLE

            layout_message_iv_message.setImageResource(R.drawable.ic_exclamation)
            layout_message_tv_message.setText(R.string.text_unknown_problem)

            layout_message_button_message.setOnClickListener(this)
        } else {
            val photosRecyclerAdapter = fragment_photos_rv_photos.adapter as? PhotosRecyclerAdapter

            if (photosRecyclerAdapter == null || !photosRecyclerAdapter.isProgressShown()) return
            photosRecyclerAdapter.hideProgress()
            showSnackBar(view!!, R.string.text_error_unknown_problem)
        }
    }

    /**
     * The defaults ask for the first page with no skip. The third argument is null in every call
     * made here.
     */
    private fun getPhotos(skip: Int = 0, query: Int = QUERY_NORMAL) {
        findPhotos(skip, query, null, this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoSaved(event: PhotoSaveEvent) {
        val photo = event.photo

        if (fragment_photos_rv_photos.adapter == null) {
            layout_message_ll_message.visibility = View.GONE
            fragment_photos_srl_photos.visibility = View.VISIBLE

            fragment_photos_srl_photos.setOnRefreshListener(this)

            fragment_photos_rv_photos.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            fragment_photos_rv_photos.adapter = PhotosRecyclerAdapter(mutableListOf(photo))

            itemDecoration = GridSpaceItemDecoration()
            fragment_photos_rv_photos.addItemDecoration(itemDecoration!!)

            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val itemCount = recyclerView.adapter!!.itemCount

                    val lastVisiblePositions = (recyclerView.layoutManager as StaggeredGridLayoutManager)
                            .findLastVisibleItemPositions(null)

                    val lastVisible = lastVisiblePositions.maxOrNull()!!

                    val photosRecyclerAdapter = fragment_photos_rv_photos.adapter as PhotosRecyclerAdapter

                    if (dy > 0) {
                        if (!photosRecyclerAdapter.isProgressShown() && itemCount <= lastVisible + 1) {
                            photosRecyclerAdapter.showProgress()
                            getPhotos(itemCount, QUERY_BOTTOM)
                        }
                    }
                }
            }
            fragment_photos_rv_photos.addOnScrollListener(scrollListener!!)
        } else {
            (fragment_photos_rv_photos.adapter as PhotosRecyclerAdapter).addPhoto(photo)
            // The saved photo was inserted at position 0, so scrolling there brings it into view.
            fragment_photos_rv_photos.smoothScrollToPosition(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoDeleted(event: PhotoDeleteEvent) {
        // Without a view or a grid there is nothing to remove.
        if (view == null) return
        (fragment_photos_rv_photos.adapter as? PhotosRecyclerAdapter)?.removePhoto(event.id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoPhotos(event: NoPhotosEvent) {
        fragment_photos_srl_photos.visibility = View.GONE

        fragment_photos_srl_photos.setOnRefreshListener(null)

        layout_message_ll_message.visibility = View.VISIBLE

        layout_message_iv_message.setImageResource(R.drawable.ic_camera_outline)
        layout_message_tv_message.setText(R.string.text_no_photos)

        layout_message_button_message.setOnClickListener(this)

        fragment_photos_rv_photos.layoutManager = null
        fragment_photos_rv_photos.adapter = null

        fragment_photos_rv_photos.removeItemDecoration(itemDecoration!!)

        fragment_photos_rv_photos.removeOnScrollListener(scrollListener!!)
    }

    /**
     * Keeps the photos in display order. Newly saved photos go in front, and the scroll listener
     * appends at most one loading row, a Photo() with no object id, at the end.
     */
    class PhotosRecyclerAdapter(private val photos: MutableList<Photo>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object {
            private const val VIEW_TYPE_PHOTO = 1
            private const val VIEW_TYPE_PROGRESS = 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder

            // The view type from getItemViewType picks the layout: a photo cell or the progress
            // row.
            if (viewType == VIEW_TYPE_PHOTO) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.vh_photo, parent, false)
                viewHolder = PhotoViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.vh_progress, parent, false)
                viewHolder = ProgressViewHolder(view)
            }

            return viewHolder
        }

        override fun getItemCount() = photos.size

        // A placeholder photo without an object id stands for the loading row
        override fun getItemViewType(position: Int) =
            if (photos[position].objectId == null) VIEW_TYPE_PROGRESS else VIEW_TYPE_PHOTO

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The loading row has no data to bind, so only photo holders are filled.
            if (holder is PhotoViewHolder) {
                val photo = photos[position]

                holder.bind(photo)
            }
        }

        fun showProgress() {
            // The placeholder is added first, so size - 1 is its position. For example, with 20
            // photos it sits at 20.
            photos.add(Photo())
            notifyItemInserted(photos.size - 1)
        }

        fun hideProgress() {
            // Removes the last element, which callers first confirm through isProgressShown is the
            // loading row. After removal, size equals the removed index: 21 items become 20, and
            // position 20 is reported.
            photos.removeAt(photos.size - 1)
            notifyItemRemoved(photos.size)
        }

        /**
         * The range start is worked out after addAll. For example, 20 held plus 10 new gives size
         * 30, so 10 items are inserted from position 20.
         */
        fun addPhotos(list: List<Photo>) = photos.addAll(list).also { notifyItemRangeInserted(photos.size - list.size, list.size) }

        fun addPhoto(photo: Photo) {
            photos.add(0, photo)
            notifyItemInserted(0)
        }

        /**
         * Finds the row by object id. When the list becomes empty, NoPhotosEvent tells the
         * fragment to show the message panel.
         */
        fun removePhoto(id: String) {
            var idx = photos.indexOfFirst { it.objectId == id }

            photos.removeAt(idx)
            notifyItemRemoved(idx)

            if (photos.isEmpty()) {
                EventBus.getDefault().post(NoPhotosEvent())
            }
        }

        /**
         * Only the last element is checked, because showProgress appends the loading row at the
         * end, and addPhoto inserts at the front without moving it.
         */
        fun isProgressShown() = photos.last().objectId == null

        class PhotoViewHolder(override val containerView: View)
            : RecyclerView.ViewHolder(containerView), LayoutContainer {

            /**
             * Id of the photo most recently bound to this holder, which the thumbnail callback
             * compares against.
             */
            private var photoId: String? = null

            fun bind(photo: Photo) {
                // The thumbnail loads asynchronously. The image and its click handler are set only
                // when loading succeeds, so a failed load leaves the item inert; a recycled holder
                // drops the last photo's and takes only its own photo's.
                photoId = photo.objectId
                // Cleared before loading, so a reused view neither shows nor opens the previous
                // photo while the new thumbnail is fetched.
                containerView.vh_photo_iv_content.setImageDrawable(null)
                containerView.vh_photo_iv_content.setOnClickListener(null)
                photo.thumbnail.getDataInBackground { bytes, e ->
                    if (e == null && photoId == photo.objectId) {
                        val context = containerView.context

                        containerView.vh_photo_iv_content.setImageBitmap(byteArrayToBitmap(bytes))

                        // The click opens PhotoActivity with the photo's id and its owner's id,
                        // using the context of the holder's view.
                        containerView.vh_photo_iv_content.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val intent = Intent(context, PhotoActivity::class.java)

                                intent.putExtra(PhotoActivity.EXTRA_PHOTO_ID, photo.objectId)
                                intent.putExtra(PhotoActivity.EXTRA_USER_ID, photo.user.objectId)

                                context.startActivity(intent)
                            }
                        })
                    }
                }
            }
        }

        class ProgressViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView)
    }

    /**
     * Each item gets 4 pixels of offset on every side, so neighbouring items sit 8 pixels apart
     * and outer items sit 4 pixels from the grid's edge.
     */
    class GridSpaceItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                          state: RecyclerView.State) {
            outRect.top = 4
            outRect.bottom = 4

            outRect.left = 4
            outRect.right = 4
        }
    }
}
