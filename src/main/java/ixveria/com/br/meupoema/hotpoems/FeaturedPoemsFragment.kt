/*
 * Shows the server's featured poems in a pull-to-refresh list and handles the actions taken on
 * each card. A Volley GET request carrying the logged user's token fetches one page, Gson parses
 * it, and the result goes to FeedAdapter, which works on the same poems list this fragment holds.
 * Like toggles and delete confirmations go through PoemLikeController, which gets this fragment as
 * its callback target and reports back through the overrides below; those overrides patch the
 * affected item and notify the adapter. isLoading keeps loads from overlapping, startPaging and
 * limitPaging hold the paging offset, and onDestroy cancels the tagged requests.
 */
package ixveria.com.br.meupoema.hotpoems

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import org.json.JSONException
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.FeedAdapter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.callbacks.PoemErrorView
import ixveria.com.br.meupoema.feed.interaction.PoemLikeController
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.util.LikesSheetLauncher
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.UserAgentProvider
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Registered as the adapter's item listener, the error view's listener and the like controller's
 * callback, so most overrides below run when one of those three calls back.
 */
class FeaturedPoemsFragment : Fragment(), PoemItemListener, PoemErrorView, SimpleErrorViewListener {

    // Shared with the adapter, which may also place non-poem items in it
    private val poems = ArrayList<Any>()
    /**
     * Created in setupViews, so it is null until the view exists; callbacks use ?. for that
     * reason.
     */
    private var adapter: FeedAdapter? = null
    private var likeController: PoemLikeController? = null

    private var mContext: Context? = null
    /**
     * Offset sent as start_paging; it grows by limitPaging after each non-empty page and goes back
     * to 0 on refresh or clear, e.g. 0 then 15 then 30.
     */
    private var startPaging = 0
    private var limitPaging = 15
    private var requestQueue: RequestQueue? = null
    private var sessionUserData: SessionUser? = null
    private var progressDialog: ProgressAlertDialog? = null
    /**
     * Sent with the edit screen launch and matched in onActivityResult to pick out that result.
     */
    private val editRequestCode = 555
    /**
     * Index in poems that the edit result overwrites; set when Edit is chosen from a card's menu.
     */
    private var selectedPosition = 0
    /**
     * Set while a request is in flight; onResume and loadPoemsIfNeeded skip loading while it is
     * true.
     */
    private var isLoading = false
    /**
     * Every list request carries this tag so onDestroy can cancel them all with one call.
     */
    private val requestTag = "FEATURED_POEM_REQUESTS"

    /**
     * Each of these getters runs findViewById on every access, and requireView throws
     * IllegalStateException when no view exists, so they only work between onViewCreated and the
     * view's destruction.
     */
    private val centered_progress_bar: ProgressBar get() = requireView().findViewById(R.id.centered_progress_bar)
    private val no_result_text_view: TextView get() = requireView().findViewById(R.id.no_result_text_view)
    private val recycler_view: RecyclerView get() = requireView().findViewById(R.id.recycler_view)
    private val simpleErrorView: SimpleErrorView get() = requireView().findViewById(R.id.simpleErrorView)
    private val swipe_to_refresh_layout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_to_refresh_layout)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_featuredpoems, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    /**
     * onAttach has already stored mContext by this point; the !! calls throw if no user is logged
     * in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestQueue = NetworkManager.getInstance(mContext).requestQueue
        sessionUserData = UserSession.getInstance().getLoggedUser(mContext)
        likeController = PoemLikeController(mContext!!,this, sessionUserData!!)
        progressDialog = ProgressAlertDialog(requireActivity())
    }

    /**
     * A retry clears the list and starts again from offset 0.
     */
    override fun onRetryClicked() {
        loadPoems(true, false)
    }

    override fun onPoemRemoving() {
        progressDialog?.setTitle(getString(R.string.removing_label))
        progressDialog?.show()
    }

    /**
     * remove() takes out the first element equal to this poem, and the whole list is then redrawn.
     */
    override fun onPoemMessage(message: String, poem: Poem) {
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    override fun onPoemThrowable(error: Throwable) {
        val message = getString(R.string.error_when_removing_poem_message)
        showShortToast(this, message)
    }

    override fun onPoemRemoveEnded() {
        progressDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Loads only when the list is empty, so coming back to a filled list does not fetch again.
        if (isVisible && poems.isEmpty() && !isLoading) {
            loadPoemsIfNeeded()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Volley does not deliver responses for cancelled requests, so no listener below runs
        // against a destroyed fragment.
        requestQueue?.cancelAll(requestTag)
        stopRefreshing()
        poems.clear()
        isLoading = false
        likeController?.detach()
        progressDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the edit screen counts; the edited poem comes back under
        // "poemObject" and replaces the entry at selectedPosition.
        if (resultCode == Activity.RESULT_OK && requestCode == editRequestCode) {
            val extras = data!!.extras
            if (extras != null) {
                val poem = extras.getParcelable<Poem>("poemObject")
                poems[selectedPosition] = poem!!
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onAudioPoemClicked(poem: Poem, itemPosition: Int) {
        Navigator.openAudioPoem(requireActivity(), poem, itemPosition)
    }

    override fun onPoemOptionsClicked(button: ImageView, poem: Poem, itemPosition: Int) {
        val menu = PopupMenu(requireContext(), button)
        val sessionUserIsOwner = poem.sessionIsOwner
        // Owners get like list, edit and delete; everyone else gets like list and report.
        if (sessionUserIsOwner) {
            menu.inflate(R.menu.poem_card_option_menu)
            menu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    R.id.act_edit -> {
                        selectedPosition = itemPosition
                            Navigator.openEditPoemForResult(this@FeaturedPoemsFragment, poem, editRequestCode)

                    }
                    R.id.act_delete -> Navigator.confirmPoemDeletion(requireContext(), poem, likeController)
                    else -> {
                    }
                }
                // Returning false leaves the click unconsumed after the action has already been
                // started.
                false
            }
        } else {
            menu.inflate(R.menu.poem_card_option_menu_public)

            menu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.view_likes -> LikesSheetLauncher.showLikesSheet(requireContext(), parentFragmentManager, poem)
                    R.id.act_report -> Navigator.openReportPoem(requireContext(), poem)
                }
                false
            }
        }
        menu.show()
    }

    override fun onPoemAvatarClicked(profileData: ProfileData, v: View) {
        Navigator.openProfile(requireActivity(), profileData.id, true)
    }

    override fun onErrorViewShown() {

    }

    override fun onErrorViewHidden() {

    }

    override fun onPoemLikeClicked(
        poem: Poem,
        itemPosition: Int,
        likeBtn: ImageView,
        likeCommentResumeTv: TextView
    ) {
        likeController?.toggleLike(
            poem,
            itemPosition,
            likeBtn,
            likeCommentResumeTv,
            adapter
        )
    }

    override fun onPoemCommentsClicked(poem: Poem) {
        Navigator.openComments(requireContext(), poem)
    }

    /**
     * Marks the poem liked again and adds one back, e.g. a count of 4 becomes 5, then redraws only
     * that row with the poem as payload.
     */
    override fun onPoemRequestError(error: Throwable, poem: Poem, itemPosition: Int) {
        poem.apply {
            isLikeOrUnlikeInProgress = false
            sessionIsLiked = true
            likeCount ++
        }
        adapter?.notifyItemChanged(itemPosition, poem)
    }

    /**
     * Success only clears the in-progress flag; the liked state and count stay as they are.
     */
    override fun onPoemRequestSuccess(poem: Poem, itemPosition: Int) {
        poem.apply { isLikeOrUnlikeInProgress = false }
        adapter?.notifyItemChanged(itemPosition, poem)
    }

    /**
     * Marks the poem not liked and takes one off, e.g. 5 becomes 4, then redraws that row.
     */
    override fun onPoemFailure(error: Throwable, poem: Poem, itemPosition: Int) {
        poem.apply {
            isLikeOrUnlikeInProgress = false
            sessionIsLiked = false
            likeCount --
        }
        adapter?.notifyItemChanged(itemPosition, poem)
    }

    /**
     * Same rollback as onPoemFailure, plus a toast with the server message.
     */
    override fun onPoemUpdateError(message: String, poem: Poem, itemPosition: Int) {
        poem.apply {
            isLikeOrUnlikeInProgress = false
            sessionIsLiked = false
            likeCount --
        }
        adapter?.notifyItemChanged(itemPosition, poem)
        showShortToast(this, message)
    }

    /**
     * Same adjustment as onPoemRequestError, plus a toast with the server message.
     */
    override fun onPoemUnlikeError(message: String, poem: Poem, itemPosition: Int) {
        poem.apply {
            isLikeOrUnlikeInProgress = false
            sessionIsLiked = true
            likeCount ++
        }
        adapter?.notifyItemChanged(itemPosition, poem)
        showShortToast(this, message)
    }

    override fun onPoemLiked(message: String, poem: Poem, itemPosition: Int) {
        poem.apply { isLikeOrUnlikeInProgress = false }
        adapter?.notifyItemChanged(itemPosition, poem)
    }

    override fun onPoemRemoved(message: String, poem: Poem) {
        poems.remove(poem)
        adapter?.notifyDataSetChanged()
        showShortToast(this, message)
    }

    override fun onPoemRemoveError(message: String) {
        showShortToast(this, message)
    }

    /**
     * Builds the adapter over the shared poems list, so later changes to poems only need the
     * notify calls to show up.
     */
    private fun setupViews() {
        simpleErrorView.setViewListeners(this)

        swipe_to_refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshPoems()
            }
        })

        recycler_view.setHasFixedSize(true)
        recycler_view.layoutManager = LinearLayoutManager(context)
        adapter = FeedAdapter(
            requireActivity(),
            poems,
            this,
            parentFragmentManager
        )
        recycler_view.adapter = adapter
    }

    /**
     * Entry from onResume; always clears the list and loads the first page.
     */
    private fun loadPoemsIfNeeded() {
        if (isLoading){
            return
        }
        loadPoems(true, false)
    }

    /**
     * Shows the swipe spinner, resets the offset and keeps current items on screen until the new
     * page arrives, since clearPoems is false.
     */
    private fun refreshPoems() {
        if (!swipe_to_refresh_layout.isRefreshing) swipe_to_refresh_layout.isRefreshing = true
        startPaging = 0
        loadPoems(false, true)
    }

    private fun loadPoems(clearPoems: Boolean, fromPagination: Boolean) {
        // A missing or empty token ends the session at once, before any view state changes.
        if (sessionUserData!!.jwtToken == null || sessionUserData!!.jwtToken.isEmpty()) {
            Toast.makeText(context, getString(R.string.invalid_session_token_alert), Toast.LENGTH_SHORT).show()
            LogoutHelper.logout(requireActivity())
            return
        }

        if (clearPoems) {
            clearPoems()
        }

        // Page size is fixed at 15 on every load.
        limitPaging = 15

        simpleErrorView.hideError()

        // The centered spinner shows only for a first or retry load; a refresh relies on the swipe
        // spinner instead.
        centered_progress_bar.setVisibility(if (fromPagination) View.GONE else View.VISIBLE)
        // A first load turns pull-to-refresh off so it cannot start a second request;
        // stopRefreshing turns it back on.
        if (swipe_to_refresh_layout != null) swipe_to_refresh_layout.isEnabled = fromPagination
        isLoading = true

        val baseURL = "https://www.poetryapp.example/api/rest/v1/"
        val param1 = "?"
        val START_PAGING_params = "&start_paging="
        val LIMIT_PAGING_params = "&limit_paging="
        val SESSION_USER_ID_params = "&session_user_id="

        // The query string carries the offset, page size and session user id, e.g. start_paging=0,
        // limit_paging=15 on the first page.
        val url = (baseURL + "poems/read_featured.php" + param1 + START_PAGING_params +
                startPaging + LIMIT_PAGING_params + limitPaging
                + SESSION_USER_ID_params + sessionUserData!!.id)

        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.GET, url, null,
                Response.Listener{ response ->
                    centered_progress_bar.setVisibility(View.GONE)
                    try {
                        val message = response.getString("message")
                        val validationCode = response.getString("validationCode")

                        // The server reports its outcome in validationCode, and message holds the
                        // text shown for other codes.
                        when (validationCode) {
                            "NO_ERROR" -> {
                                val poemType = object : TypeToken<List<Poem>>() {}.type
                                val poemList = Gson().fromJson<ArrayList<Poem>>(response.getString("data"), poemType)

                                // A null parse result goes through the no-result path and returns
                                // early, so it repeats the shared cleanup itself.
                                if (poemList == null) {
                                    no_result_text_view.setVisibility(View.VISIBLE)
                                    stopRefreshing()
                                    isLoading = false
                                    return@Listener
                                }

                                if (poemList.isNotEmpty()) {
                                    no_result_text_view.setVisibility(View.GONE)
                                    // startPaging grows only when a page had poems, so an empty
                                    // page does not move the offset.
                                    adapter!!.replaceItemsWithAds(poemList.toMutableList(), null)
                                    startPaging += limitPaging
                                } else {
                                    adapter!!.notifyDataSetChanged()
                                    no_result_text_view.setVisibility(View.VISIBLE)
                                }
                            }
                            "SESSION_EXPIRED" -> {
                                Toast.makeText(context, R.string.session_expired_alert, Toast.LENGTH_LONG).show()
                                LogoutHelper.logout(requireActivity())
                                return@Listener
                            }
                            else -> {
                                // When a refresh fails and items are already shown, they stay
                                // visible with only a toast; otherwise the full error view
                                // replaces the list.
                                if (poems.isNotEmpty() && fromPagination) {
                                    simpleErrorView.hideError()
                                } else {
                                    simpleErrorView.showError()
                                }
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        simpleErrorView.showError()
                    }

                    stopRefreshing()
                    isLoading = false
                }, Response.ErrorListener { error ->
                    NetworkManager.getInstance(context).showError(context, error)
                    stopRefreshing()
                    centered_progress_bar.visibility = View.GONE
                    if (poems.isNotEmpty() && fromPagination) {
                        simpleErrorView.hideError()
                    } else {
                        simpleErrorView.showError()
                    }
                    isLoading = false
                })
            {
                // The session token goes in a Token header on every page request.
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers.put("Token", sessionUserData!!.jwtToken)
                    headers.put("User-Agent", UserAgentProvider.userAgent())
                    return headers
                }
            }

        jsonObjectRequest.setTag(requestTag)

        // 27 seconds for the first attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(
            DefaultRetryPolicy(
                27000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        requestQueue!!.add(jsonObjectRequest)
    }

    /**
     * Resets the offset whether or not the list had items; the adapter is notified only when
     * something was removed.
     */
    private fun clearPoems() {
        startPaging = 0

        if (poems.size > 0) {
            poems.clear()
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Looks the layout up through view?. rather than requireView, so onDestroy can call it after
     * the view is gone; it also turns pull-to-refresh back on.
     */
    private fun stopRefreshing() {
        val swipe_to_refresh_layout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout)
        if (swipe_to_refresh_layout != null) {
            swipe_to_refresh_layout.isRefreshing = false
            if (!swipe_to_refresh_layout.isEnabled) swipe_to_refresh_layout.isEnabled = true
        }
    }
}
