package com.brarator.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.brarator.R
import com.brarator.misc.NoPhotosEvent
import com.brarator.misc.PhotoDeleteEvent
import com.brarator.misc.showSnackBar
import com.brarator.parse.FindPhotosCallback
import com.brarator.parse.Photo
import com.brarator.parse.current
import com.brarator.parse.findPhotos
import kotlinx.android.synthetic.main.fragment_contents.view.*
import kotlinx.android.synthetic.main.layout_message.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * This fragment shows the photos of a user.
 */
@Suppress("PropertyName")
class ContentsFragment : Fragment(R.layout.fragment_contents), FindPhotosCallback, SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener {

    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Kept so onRefresh and onNoPhotos can remove the same instance that was added.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // The id must be present; newInstance is what puts it in the arguments.
            userId = getString(ContentsFragment.ARG_USER_ID)!!
        }
        // Registered for the fragment's whole lifetime rather than the view's, so handlers may run
        // while no view exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().fragment_photos_srl_photos.isRefreshing = true
        getPhotos()
    }

    /**
     * Detaching the listener stops a second pull from starting another first-page load; it is put
     * back in onFindPhotosSuccess.
     */
    override fun onRefresh() {
        // avoid refresh softly
        requireView().fragment_photos_srl_photos.setOnRefreshListener(null)
        // prevent updating recycler view
        requireView().fragment_photos_rv_photos.layoutManager = null
        requireView().fragment_photos_rv_photos.adapter = null
        // remove itemDecoration
        requireView().fragment_photos_rv_photos.removeItemDecoration(itemDecoration!!)
        itemDecoration = null
        // remove listener
        if (scrollListener != null) {
            requireView().fragment_photos_rv_photos.removeOnScrollListener(scrollListener!!)
            scrollListener = null
        }
        getPhotos()
    }

    override fun onClick(v: View?) {
        requireView().fragment_photos_srl_photos.visibility = View.VISIBLE
        requireView().layout_message_ll_message.visibility = View.GONE
        requireView().fragment_photos_srl_photos.isRefreshing = true
        getPhotos()
    }

    override fun onFindPhotosSuccess(result: List<Photo>, query: Int) {
        // An answer that arrives after the view is gone is dropped; a new view loads again.
        if (view == null) return
        // QUERY_NORMAL is the first page: results replace the message view state. Any other value
        // is a later page added to the list.
        if (query == PhotosFragment.QUERY_NORMAL) {
            requireView().fragment_photos_srl_photos.isRefreshing = false
            requireView().fragment_photos_srl_photos.setOnRefreshListener(this@ContentsFragment)
            // Runs only for the first page (QUERY_NORMAL), so the grid, adapter, decoration and
            // scroll listener are rebuilt from scratch; onRefresh and onNoPhotos tear down the same
            // four pieces.
            requireView().fragment_photos_rv_photos.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            requireView().fragment_photos_rv_photos.adapter = PhotosFragment.PhotosRecyclerAdapter(result.toMutableList())
            itemDecoration = PhotosFragment.GridSpaceItemDecoration()
            requireView().fragment_photos_rv_photos.addItemDecoration(itemDecoration!!)
            // adds scroll listener
            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val itemCount = recyclerView.adapter!!.itemCount
                    val totalVisibleLastItem =
                            (recyclerView.layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null).maxOrNull()!!
                    val adapter =
                            requireView().fragment_photos_rv_photos.adapter as PhotosFragment.PhotosRecyclerAdapter
                    // Loads the next page only when scrolling down, no progress row is already
                    // shown, and the last visible position in either column reaches the end.
                    // Example: 10 items with position 9 visible gives 10 <= 10, so the fetch
                    // starts with skip 10.
                    if (dy > 0 && !adapter.isProgressShown() && itemCount <= totalVisibleLastItem + 1) {
                        adapter.showProgress()
                        // QUERY_BOTTOM makes the result go to the else branches below, which
                        // append to the existing adapter instead of rebuilding it.
                        getPhotos(itemCount, PhotosFragment.QUERY_BOTTOM)
                    }
                }
            }
            requireView().fragment_photos_rv_photos.addOnScrollListener(scrollListener!!)
        } else {
            // A page asked for by a grid that a refresh has since replaced is dropped.
            val adapter = requireView().fragment_photos_rv_photos.adapter as? PhotosFragment.PhotosRecyclerAdapter
            if (adapter == null || !adapter.isProgressShown()) return
            adapter.hideProgress()
            adapter.addPhotos(result)
        }
    }

    override fun onFindPhotosNoResults(query: Int) {
        if (view == null) return
        if (query == PhotosFragment.QUERY_NORMAL) {
            requireView().fragment_photos_srl_photos.isRefreshing = false
            requireView().fragment_photos_srl_photos.visibility = View.GONE
            requireView().layout_message_ll_message.visibility = View.VISIBLE
            requireView().layout_message_iv_message.setImageResource(R.drawable.ic_camera_outline)
            // The current user's own empty profile and another user's get different messages;
            // current is asserted to be non-null here.
            if (userId == current!!.objectId) {
                requireView().layout_message_tv_message.setText(R.string.text_no_photos)
            } else {
                requireView().layout_message_tv_message.setText(R.string.text_no_photos_model)
            }
            // The message button reruns the first-page query through onClick.
            requireView().layout_message_button_message.setOnClickListener(this)
        } else {
            (requireView().fragment_photos_rv_photos.adapter as? PhotosFragment.PhotosRecyclerAdapter)?.takeIf { it.isProgressShown() }?.run {
                hideProgress()
                showSnackBar(requireView(), R.string.text_no_more_photos)
            }
        }
    }

    override fun onFindPhotosConnectionError(query: Int) {
        if (view == null) return
        if (query == PhotosFragment.QUERY_NORMAL) {
            requireView().fragment_photos_srl_photos.isRefreshing = false
            requireView().fragment_photos_srl_photos.visibility = View.GONE
            requireView().layout_message_ll_message.visibility = View.VISIBLE
            requireView().layout_message_iv_message.setImageResource(R.drawable.ic_cloud_outline)
            requireView().layout_message_tv_message.setText(R.string.text_connection_problem)
            requireView().layout_message_button_message.setOnClickListener(this)
        } else {
            (requireView().fragment_photos_rv_photos.adapter as? PhotosFragment.PhotosRecyclerAdapter)?.takeIf { it.isProgressShown() }?.run {
                hideProgress()
                showSnackBar(requireView(), R.string.text_error_connection_problem)
            }
        }
    }

    override fun onFindPhotosUnknownError(query: Int) {
        if (view == null) return
        if (query == PhotosFragment.QUERY_NORMAL) {
            requireView().fragment_photos_srl_photos.isRefreshing = false
            requireView().fragment_photos_srl_photos.visibility = View.GONE
            requireView().layout_message_ll_message.visibility = View.VISIBLE
            requireView().layout_message_iv_message.setImageResource(R.drawable.ic_exclamation)
            requireView().layout_message_tv_message.setText(R.string.text_unknown_problem)
            requireView().layout_message_button_message.setOnClickListener(this)
        } else {
            (requireView().fragment_photos_rv_photos.adapter as? PhotosFragment.PhotosRecyclerAdapter)?.takeIf { it.isProgressShown() }?.run {
                hideProgress()
                showSnackBar(requireView(), R.string.text_error_unknown_problem)
            }
        }
    }

    /**
     * Loads photos of the user
     * @param skip number of photos has been skipped
     * @param mode QUERY_NORMAL - first time photos query, QUERY_BOTTOM - next page query
     */
    private fun getPhotos(skip: Int = 0, mode: Int = PhotosFragment.QUERY_NORMAL) {
        findPhotos(skip, mode, userId, this)
    }

    /**
     * Delivered on the main thread because it touches views. Registration lasts from onCreate to
     * onDestroy, so without a view or a grid there is nothing to remove; a new view loads again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoDeleted(event: PhotoDeleteEvent) {
        (view?.fragment_photos_rv_photos?.adapter as? PhotosFragment.PhotosRecyclerAdapter)?.removePhoto(event.id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoPhotos(event: NoPhotosEvent) {
        requireView().fragment_photos_srl_photos.visibility = View.GONE
        requireView().layout_message_ll_message.visibility = View.VISIBLE
        requireView().layout_message_iv_message.setImageResource(R.drawable.ic_camera_outline)
        requireView().layout_message_tv_message.setText(R.string.text_no_photos)
        // avoid refresh softly
        requireView().fragment_photos_srl_photos.setOnRefreshListener(null)
        requireView().layout_message_button_message.setOnClickListener(this)
        // prevent updating recycler view
        requireView().fragment_photos_rv_photos.layoutManager = null
        requireView().fragment_photos_rv_photos.adapter = null
        // remove itemDecoration
        requireView().fragment_photos_rv_photos.removeItemDecoration(itemDecoration!!)
        // remove listener
        requireView().fragment_photos_rv_photos.removeOnScrollListener(scrollListener!!)
    }

    companion object {
        /**
         * key of the user id in the arguments bundle
         */
        private const val ARG_USER_ID = "com.brarator.fragment.ContentsFragment.ARG_USER_ID"

        /**
         * Returns new instance of [ContentsFragment] with [ARG_USER_ID]
         */
        @JvmStatic
        fun newInstance(id: String): ContentsFragment = ContentsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_USER_ID, id)
            }
        }
    }
}
