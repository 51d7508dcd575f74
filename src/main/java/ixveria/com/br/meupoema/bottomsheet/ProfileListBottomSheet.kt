/*
 * Shows a bottom sheet listing user profiles: the users who liked a poem passed in the arguments,
 * or a profile's followers or following. The profiles are fetched page by page with Volley.
 * onCreate reads the arguments and session, onCreateView binds the views, and onViewCreated wires
 * the list and starts fetchFirstPage. When the user scrolls to the end of a full list, the scroll
 * listener moves loading and canLoadMore into fetchNextPage, which appends pages of pageSize rows
 * until an empty page sets reachedEnd. offset, loading, canLoadMore and reachedEnd are shared by
 * all these paths, and onPause cancels every request tagged requestTag and resets the paging
 * flags.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import org.json.JSONException
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.ProfileListAdapter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.listeners.PoemImageListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.network.NetworkManager
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.UserAgentProvider

/**
 * Implements PoemImageListener so that the adapter, which receives this fragment, can report taps
 * on a profile row through onProfileClicked.
 */
class ProfileListBottomSheet : BottomSheetDialogFragment(), PoemImageListener {

    private lateinit var titleView: TextView
    private lateinit var closeButton: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tryAgainButton: Button
    private lateinit var progressBar: ProgressBar
    /**
     * Nullable unlike the other views, but every use dereferences it with !!, so the layout must
     * contain it.
     */
    private var noResultText: TextView? = null

    /**
     * Only one of poem and profileId is set in onCreate, and poem takes precedence when both keys
     * are present; buildRequestUrl picks the endpoint from whichever one is non-null.
     */
    private var poem: Poem? = null
    private var profileId: Int? = null
    /**
     * Poem id seen by the previous onViewCreated; when it differs from the current poem id, the
     * list is fully reloaded.
     */
    private var lastPoemId: Int? = null
    /**
     * Armed by onScrollStateChanged once a full page is shown, and consumed by onScrolled when the
     * last row becomes visible.
     */
    private var loading = false
    /**
     * Cleared while a next page is in flight so that no second request is armed; restored when
     * that request answers or fails, or by resetPagingState.
     */
    private var canLoadMore = true
    /**
     * Set when a next page comes back empty; it blocks further paging until onViewCreated sees a
     * different poem.
     */
    private var reachedEnd = false
    /**
     * Sent as start_paging; it grows by pageSize after each non-empty page, so 0, then 15, then
     * 30.
     */
    private var offset = 0
    /**
     * Serves as the page limit, the offset step and the minimum list size before scrolling can arm
     * loading.
     */
    private val pageSize = 15
    /**
     * This same list is handed to the adapter, and a successful first page replaces its contents.
     */
    private val items = ArrayList<Any>()
    private var adapter: ProfileListAdapter? = null
    private var sessionUser: SessionUser? = null
    private var requestQueue: RequestQueue? = null
    /**
     * Shared by first-page and next-page requests, so one cancelAll in onPause stops both.
     */
    private val requestTag = "VIEW_LIKED_POEMS_REQUEST"
    private var cache: HashMap<*, *>? = null


    /**
     * Reads the arguments, which must be present because they are dereferenced with !!, and keeps
     * the logged user and the shared RequestQueue for later requests.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments!!.containsKey(EXTRA_POEM_OBJECT)) {
            // The cast throws if the stored value is not a Poem.
            poem = arguments?.get(EXTRA_POEM_OBJECT) as Poem
        } else if (arguments!!.containsKey(EXTRA_PROFILE_ID)) {
            profileId = arguments!!.getInt(EXTRA_PROFILE_ID)
        }

        // Token checks and request headers dereference sessionUser with !!, so a logged-in user is
        // required from here on.
        sessionUser = UserSession.getInstance().getLoggedUser(context)
        val networkManager = NetworkManager.getInstance(context)
        requestQueue = networkManager.requestQueue
    }

    /**
     * Binds the lateinit views; any use of them before this method runs throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        /*
         * Toda View que criarmos para exibir dentro do BottomSheet deve ser inflada
         * dentro do método onCreateView()
         */

        val view = inflater.inflate(R.layout.profile_list_bottom_sheet, container, false)
        titleView = view.findViewById(R.id.title)
        closeButton = view.findViewById(R.id.close_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        tryAgainButton = view.findViewById(R.id.try_again_button)
        progressBar = view.findViewById(R.id.centered_progress_bar)
        noResultText = view.findViewById(R.id.no_result_text_view)

        return view
    }

    /**
     * Triggers paging in two steps: a scroll state change arms loading, and a later onScrolled
     * that shows the last row starts the next page request.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            /*
             * Libera o carregamento da próxima página quando a lista já tem uma página completa
             */
            if (canLoadMore) {
                // A list shorter than pageSize never arms loading, so a partial first page is
                // never followed by more requests.
                if (items.size >= pageSize) {
                    loading = true
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
            if (layoutManager != null) {
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount
                val visibleItemCount = layoutManager.childCount

                // We need to check if there are more values before start loading more!
                if (loading && !reachedEnd) {
                    // Fires only when the visible rows reach the item count exactly. For example,
                    // with 15 items, first visible position 10 and 5 visible rows, 10 + 5 == 15
                    // starts the request.
                    if ((firstVisibleItemPosition + visibleItemCount) == totalItemCount) {
                        // Stop loading more until we fetch the current page
                        loading = false
                        canLoadMore = false

                        // Check if our user token is valid
                        val hasValidToken = SessionManager.isLoggedIn(sessionUser!!)
                        if (!hasValidToken) {
                            Toast.makeText(context, context!!.getString(R.string.invalid_session_token_alert), Toast.LENGTH_SHORT).show()
                            LogoutHelper.logout(activity!!)
                            return
                        }

                        // If we have a valid token let's proceed!
                        // Show progress
                        adapter?.showLoadingMore()
                        /*
                         * Delay loading in order to avoid IllegalStateException:
                         * Cannot call notifyItemInserted method in a scroll callback.
                         */
                        recyclerView.post(object : Runnable {
                            override fun run() {
                                // Position items.size is the loading row that showLoadingMore just
                                // appended, one past the last data item.
                                adapter?.notifyItemInserted(items.size)

                                // Load next page
                                fetchNextPage()
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Runs each time the view is created. Because items lives on the fragment and survives view
     * recreation, this method either first-loads, reuses or reloads the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onCancel(dialog!!)
        // Expande o BottomSheet ao ser exibido
        dialog?.setOnShowListener(ExpandOnShowListener)

        /*
         * Fecha o BottomSheet caso título, poema e perfil estejam todos presentes.
         */
        if (arguments!!.containsKey(EXTRA_TITLE)
                && arguments!!.containsKey(EXTRA_POEM_OBJECT)
                && arguments!!.containsKey(EXTRA_PROFILE_ID)) {
            dismiss()
            return
        }

        // Bottom sheet's title
        titleView.text = arguments?.getString(EXTRA_TITLE)

        // Close BottomSheet button
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })

        // Recarrega a primeira página caso a requisição tenha falhado
        tryAgainButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                fetchFirstPage()
            }
        })

        // Define layout manager
        recyclerView.setHasFixedSize(true)
        // Must be a LinearLayoutManager, since onScrolled casts the layout manager to that type.
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Define scroll listener (paging)
        recyclerView.addOnScrollListener(scrollListener)

        // Create adapter
        adapter = ProfileListAdapter(context, items, this)
        recyclerView.adapter = adapter

        // Retrieve data from server
        if (items.size <= 0) {
            // An empty list means nothing has been loaded yet for this fragment instance.
            fetchFirstPage()
        } else {
            // Items from an earlier view are kept only while the poem stays the same; when both
            // ids are null, as in a profile list, nothing is reloaded.
            if (poem?.id != lastPoemId) {
                if (reachedEnd)
                // Permitir o Scroll novamente nesse objeto
                    reachedEnd = false

                resetPagingState()
                // Clear data from adapter
                adapter?.clearProfiles()
                // Retrieve data from the server
                fetchFirstPage()
            }
        }

        // Save for later consult
        lastPoemId = poem?.id
    }

    /**
     * Volley delivers no callback for a cancelled request, so the paging flags and the loading row
     * are restored here rather than in the listeners.
     */
    override fun onPause() {
        super.onPause()

        /*
         * Precisamos remover o botão de progresso caso o usuário estiver tentando carregar
         * mais passos e minimizar a Activity
         */
        adapter?.removeLoadingMore()

        /*
         * Permitir que novos requests sejam feitos ao voltar à Activity
         */
        resetPagingState()

        // Cancel request
        requestQueue?.cancelAll(requestTag)
        // A cancelled first page leaves the try again button in place of the progress.
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
            tryAgainButton.visibility = View.VISIBLE
        }
    }

    /**
     * Leaves reachedEnd and offset untouched, so a list that reached its end stays that way.
     */
    private fun resetPagingState() {
        loading = false
        canLoadMore = true
    }

    /**
     * Loads the page at offset zero and replaces items with it. offset is reset even when the
     * token check then logs out; on success offset becomes pageSize, so the next page starts at
     * 15.
     */
    private fun fetchFirstPage() {
        // Reset offset for paging
        offset = 0

        // Check if our user token is valid
        val hasValidToken = SessionManager.isLoggedIn(sessionUser!!)
        if (!hasValidToken) {
            Toast.makeText(context, requireContext().getString(R.string.invalid_session_token_alert), Toast.LENGTH_SHORT).show()
            LogoutHelper.logout(requireActivity())
            return
        }

        // Show progress and proceed loading new part
        progressBar.visibility = View.VISIBLE
        tryAgainButton.visibility = View.GONE

        // Execute request
        val url = buildRequestUrl()
        // On success the loading and canLoadMore flags are left alone; only the error listener
        // clears loading.
        val request = object : JsonObjectRequest(Request.Method.GET, url, null,

                Response.Listener { response ->
                    // Hide progress
                    progressBar.visibility = View.GONE

                    try {
                        // A missing message or validationCode key throws JSONException, and the
                        // catch below only prints the trace.
                        val message = response.getString("message")
                        val validationCode = response.getString("validationCode")

                        // Only NO_ERROR reads data. SESSION_EXPIRED logs out with the server's
                        // message, and any other code shows the try again button along with that
                        // message.
                        if (validationCode == "NO_ERROR") {
                            if (validationCode == "NO_ERROR") {
                                val listType = ProfileListTypeToken().type
                                val data = response.getString("data")
                                // Gson builds an ArrayList for the List type token; a null result
                                // ends the listener with the progress bar already hidden.
                                val profiles = Gson().fromJson<ArrayList<ProfileData>>(data, listType)
                                    ?: return@Listener

                                if (profiles.size > 0) {
                                    // Add profiles to the list
                                    items.clear()
                                    // Rows are replaced rather than appended, so a retry or a
                                    // reload after a poem change does not duplicate profiles.
                                    items.addAll(profiles)
                                    adapter?.notifyDataSetChanged()

                                    // Update offset
                                    offset += pageSize

                                    noResultText!!.visibility = View.GONE
                                } else {
                                    items.clear()
                                    adapter?.notifyDataSetChanged()
                                    noResultText!!.visibility = View.VISIBLE
                                }
                            }
                        } else if (validationCode == "SESSION_EXPIRED") {
                            // Show message
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            LogoutHelper.logout(requireActivity())
                        } else {
                            // Show try again button
                            tryAgainButton.visibility = View.VISIBLE
                            // Show message
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
            NetworkManager.getInstance(context).showError(context, error)

            // Show try again button and hide progress bar
            tryAgainButton.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            loading = false
        }) {

            // Sends the session JWT in the Token header plus the app user agent. Volley calls this
            // when the request runs, so sessionUser must still be set at that point.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()

                val jwtToken: String = sessionUser!!.jwtToken
                headers["Token"] = jwtToken

                headers["User-Agent"] = UserAgentProvider.userAgent()

                return headers
            }
        }

        // Add request to the RequestQueue.
        request.tag = requestTag
        // Uses a 27000 ms timeout and one retry; with a multiplier of 1, the retry's timeout
        // doubles to 54000 ms.
        request.setRetryPolicy(DefaultRetryPolicy(
                27000,
                1,
                1f
        ))
        requestQueue!!.add(request)
    }

    /**
     * Builds the GET query from the current offset and pageSize. A poem selects the liked-a-post
     * endpoint with poem_id. Otherwise profileId plus the read_followers or read_following
     * argument key selects that list, and read_followers wins if both keys exist.
     */
    private fun buildRequestUrl() : String {
        return if (poem != null) {
            String.format("%sstart_paging=%d&limit_paging=%d&poem_id=%d&session_user_id=%d",
                    "https://www.app-server.example/api/rest/v1/users/read-all-that-liked-a-post.php?", offset, pageSize, poem?.id, sessionUser!!.id)
        } else {
            if (profileId != null) {
                val params = String.format("start_paging=%d&limit_paging=%d&profile_id=%d&session_user_id=%d",
                        offset, pageSize, profileId, sessionUser!!.id)
                if (arguments!!.containsKey("read_followers")) {
                    return "https://www.app-server.example/api/rest/v1/users/read-followers.php?" + params
                }
                if (arguments!!.containsKey("read_following")) {
                    return "https://www.app-server.example/api/rest/v1/users/read-following.php?" + params
                }
            }
            ""
        }
    }

    /**
     * Abre o perfil do usuário tocado na lista
     */
    override fun onProfileClicked(profileData: ProfileData, v: View) {
        // requireActivity throws if the fragment is no longer attached when the tap arrives.
        Navigator.openProfile(requireActivity(), profileData.id, false)
    }

    /**
     * Requests the page at the current offset and appends it through the adapter. Success, parse
     * failure and error all restore loading to false and canLoadMore to true, which re-enables the
     * scroll trigger. SESSION_EXPIRED and a null Gson result return before that reset.
     */
    private fun fetchNextPage() {
        /*
         * Don't proceed if reached the end in order to avoid launch a new request and break
         * the operation (if the same request were done before)
         */
        if (reachedEnd) return

        // Uses offset as left by the previous page, for example 15 after the first page.
        val url = buildRequestUrl()
        // Execute request
        val request = object : JsonObjectRequest(Request.Method.GET, url, null,

                Response.Listener { response ->
                    adapter?.removeLoadingMore()

                    try {
                        val message = response.getString("message")
                        val validationCode = response.getString("validationCode")

                        if (validationCode == "NO_ERROR") {
                            if (validationCode == "NO_ERROR") {
                                // Decodes to the same List of ProfileData as the first page,
                                // through its own token class.
                                val listType = PagedProfileListTypeToken().type
                                val data = response.getString("data")
                                val profiles = Gson().fromJson<ArrayList<ProfileData>>(data, listType)
                                    ?: return@Listener

                                // An empty page ends paging; offset stays put because nothing was
                                // added.
                                if (profiles.size > 0) {
                                    // Add profiles to the list
                                    adapter?.addProfiles(profiles)

                                    // Update offset
                                    offset += pageSize
                                } else {
                                    // The response is empty, which means there is no more data!
                                    reachedEnd = true
                                }
                            }
                        } else if (validationCode == "SESSION_EXPIRED") {
                            // Show message
                            Toast.makeText(context, "Sua sessão expirou! Saindo...", Toast.LENGTH_LONG).show()
                            LogoutHelper.logout(requireActivity())
                            return@Listener
                        } else {
                            // Show message
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        // After a parse failure the flags below are still reset, so scrolling
                        // again retries the same offset.
                        e.printStackTrace()
                    }

                    loading = false
                    canLoadMore = true
                }, Response.ErrorListener { error ->
            NetworkManager.getInstance(context).showError(context, error)

            loading = false
            canLoadMore = true

            // Removed after the flags are reset, whereas the success path removes it before
            // parsing.
            adapter?.removeLoadingMore()
        }) {

            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()

                val jwtToken: String = sessionUser!!.jwtToken
                headers["Token"] = jwtToken

                headers["User-Agent"] = UserAgentProvider.userAgent()

                return headers
            }
        }

        // Add request to the RequestQueue.
        request.tag = requestTag
        request.setRetryPolicy(DefaultRetryPolicy(
                27000,
                1,
                1f
        ))
        requestQueue!!.add(request)
    }

    /**
     * Does nothing while cache is null.
     */
    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Argument keys: the title is read with getString, the poem with get and a cast, and the
     * profile id with getInt.
     */
    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_POEM_OBJECT = "poemObject"
        private const val EXTRA_PROFILE_ID = "profileId"
    }
}
