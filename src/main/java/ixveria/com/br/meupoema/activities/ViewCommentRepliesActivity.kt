/*
 * Shows one comment with its replies in a list and lets the user send, edit and delete replies.
 * The activity is the presenter's view: user actions such as send, pull-to-refresh, retry,
 * scrolling to the end and delete confirmation go to CommentReplyPresenter, and its callbacks
 * update the adapter and widgets. The adapter works over the shared `replies` list, with the
 * comment row at its head. `comment` is read from the launch extras in onCreate before setupViews
 * and the first load, so every later `comment!!` depends on that step having succeeded. Its
 * replyCount is adjusted as replies are added or deleted and is handed back to the caller on back
 * press.
 */
package ixveria.com.br.meupoema.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import juhchamp.com.br.simple_error_view_library.SimpleErrorView

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.CommentRepliesAdapter
import ixveria.com.br.meupoema.listeners.CommentActionListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.models.comment.DeleteCommentReplyResponse
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.callbacks.CommentReplyView
import ixveria.com.br.meupoema.comment.presenter.CommentReplyPresenter
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

class ViewCommentRepliesActivity : AppCompatActivity(), CommentActionListener, CommentReplyView,
    SimpleErrorViewListener {

    /**
     * The adapter receives this same list, so changes made through the adapter show up here. It
     * holds the comment row first, then CommentReply items, and possibly a loading footer.
     */
    private val replies: MutableList<Any?> = mutableListOf()
    /**
     * Stays null if onCreate leaves early. Each non-null assertion below relies on onCreate having
     * set it.
     */
    private var comment: Comment? = null
    /**
     * Null when UserSession has no logged user. Building the presenter with a null session would
     * throw at `session!!`, which is why onCreate checks login before anything touches the
     * presenter.
     */
    private val session: SessionUser? by lazy { UserSession.getInstance().getLoggedUser(this) }
    private val adapter by lazy { CommentRepliesAdapter(replies, this) }
    /**
     * Created on first access, with the activity passed twice and the non-null session.
     */
    private val presenter by lazy { CommentReplyPresenter(this, this, session!!) }
    /**
     * Row index of the reply opened for editing. It stays -1 until onReplyEditClicked sets it, and
     * onActivityResult writes the edited reply at this index.
     */
    private var replyPosition = -1

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        // A pull-to-refresh reloads with action type 2. onPageLoaded then hides the centered
        // progress bar, because the swipe indicator already shows progress.
        findViewById<SwipeRefreshLayout>(ViewIds.view_comments_swipe_to_refresh_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.loadComments(comment!!.id, 2)
            }
        })
        findViewById<RecyclerView>(ViewIds.recycler_view).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycler_view).adapter = adapter
        // After every edit the whole text is parsed again and spans are applied to the same
        // Editable.
        findViewById<AppCompatEditText>(ViewIds.edit_text_comment).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                CommentTextHandler.parseSpan(this@ViewCommentRepliesActivity, editable.toString(), editable)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })
        findViewById<ImageButton>(ViewIds.send_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Trims spaces and control characters (everything up to ' ') before validation.
                // The result comes back through this activity's callbacks, onReplyTextValid among
                // them.
                val comment = findViewById<AppCompatEditText>(ViewIds.edit_text_comment).text.toString().trim { it <= ' ' }
                presenter.validateReplyText(comment)
            }
        })
        // The presenter watches scrolling on the list. The end-of-list case reaches
        // onRepliesEndReached.
        presenter.attachScrollListener(findViewById<RecyclerView>(ViewIds.recycler_view))
        findViewById<SimpleErrorView>(ViewIds.simple_error_view).setViewListeners(this)
    }

    /**
     * Asks for confirmation first. Only the positive button sends the delete; the negative button
     * uses the no-op listener and just closes the dialog.
     */
    private fun showDeleteDialog(commentReply: CommentReply) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.remove_comment_alert_title))
        dialogBuilder.setMessage(getString(R.string.remove_comment_alert_text))
        dialogBuilder.setPositiveButton(getString(R.string.remover), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                presenter.deleteReply(commentReply)
            }
        })

        dialogBuilder.setNegativeButton(getString(R.string.cancelar), NoOpDialogClickListener)
        dialogBuilder.create()
        dialogBuilder.show()
    }

    private fun launchLogin() {
        LogoutHelper.logout(this)
    }

    override fun showReplyDeleteError(message: String) {
        showShortToast(this, message)
    }

    /**
     * Removes the row, lowers the count that onBackPressed reports, and shows the empty-state text
     * once no reply rows remain.
     */
    override fun onReplyDeleted(
        commentReply: CommentReply,
        response: DeleteCommentReplyResponse
    ) {
        adapter.removeReply(commentReply)
        comment!!.replyCount = comment!!.replyCount - 1
        // The comment row always remains, so the list counts as empty once no reply is left.
        if (replies.none { it is CommentReply }) {
            findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.VISIBLE
        }
    }

    override fun onReplyTextValid(message: String) {
        // Reached after validation; it sends the reply.
        val comment = comment!!
        presenter.sendReply(comment, message)
    }

    override fun showReplyEditError(message: String) {

    }

    /**
     * On a successful send, clears the input, hides the empty-state text, appends the reply at the
     * end and raises the count returned on back press.
     */
    override fun addReply(commentReply: CommentReply) {
        findViewById<AppCompatEditText>(ViewIds.edit_text_comment).setText("")
        findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.GONE
        adapter.appendItem(commentReply)
        comment!!.replyCount = comment!!.replyCount + 1
    }

    override fun showReplyTextError(message: String) {
        showLongToast(this, message)
    }

    override fun showReplyUpdating() {

    }

    override fun hideReplyDeleting() {
        findViewById<FrameLayout>(ViewIds.delete_progress_bar_mask).visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the whole list: clear it, put the comment back first, then add the loaded replies.
     * With an empty result only the comment row is left and the empty-state text is shown. Either
     * way the error view is hidden and the refresh spinner stops.
     */
    override fun showReplies(
        position: Int,
        replies: List<CommentReply>
    ) {
        if (replies.isNotEmpty()) {
            adapter.clear()
            adapter.prependComment(comment)
            adapter.appendReplies(replies)
            findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.VISIBLE
            adapter.clear()
            adapter.prependComment(comment)
        }
        findViewById<SimpleErrorView>(ViewIds.simple_error_view).hide()
        findViewById<SwipeRefreshLayout>(ViewIds.view_comments_swipe_to_refresh_layout).isRefreshing = false
    }

    override fun onReplyDeleteClicked(replyObject: CommentReply) {
        showDeleteDialog(replyObject)
    }

    override fun onReplyEditClicked(
        replyObject: CommentReply,
        position: Int
    ) {
        // Remembers the row so the edited reply returned to onActivityResult under request code
        // 166 replaces the right entry.
        replyPosition = position
        Navigator.openEditCommentReply(this, replyObject)
    }

    override fun showReplyLoadError(message: String) {
    }

    override fun onRetryClicked() {
        // Retry repeats the initial load with action type 1, which keeps the centered progress bar
        // visible.
        presenter.loadComments(comment!!.id, 1)
    }

    override fun showReplySendError(message: String) {
        showShortToast(this, message)
    }

    /**
     * Shows the message in the error view, just like a load error.
     */
    override fun showReplyWarning(message: String) {
        findViewById<SimpleErrorView>(ViewIds.simple_error_view).setLabel(message)
        findViewById<SimpleErrorView>(ViewIds.simple_error_view).show()
    }

    override fun showRepliesLoadError(message: String) {
        findViewById<SimpleErrorView>(ViewIds.simple_error_view).setLabel(message)
        findViewById<SimpleErrorView>(ViewIds.simple_error_view).show()
    }

    override fun showReplyLoadFailure(message: String) {
        // Drops the loading footer added in onRepliesEndReached, so a failed page load leaves no
        // spinner row behind.
        adapter.removeLoadingMore()
        showLongToast(this, message)
    }

    override fun showReplyUpdateError(message: String) {
        adapter.removeLoadingMore()
        showLongToast(this, message)
    }

    override fun showReplyDeleting() {
        findViewById<FrameLayout>(ViewIds.delete_progress_bar_mask).visibility = View.VISIBLE
    }

    /**
     * While the error view is up, pull-to-refresh is disabled and the input area is hidden.
     * onErrorViewHidden undoes both.
     */
    override fun onErrorViewShown() {
        findViewById<SwipeRefreshLayout>(ViewIds.view_comments_swipe_to_refresh_layout).isEnabled = false
        findViewById<View>(ViewIds.commentInputInclude).visibility = View.INVISIBLE
    }

    /**
     * Re-enables the input and send button that showReplySending disabled.
     */
    override fun hideReplySending() {
        findViewById<EditText>(ViewIds.edit_text_comment).isEnabled = true
        findViewById<ImageButton>(ViewIds.send_button).isEnabled = true
    }

    override fun onReplyDeleteFailed() {
        showLongToast(this@ViewCommentRepliesActivity, getString(R.string.ops_something_wrong_try_again_later))
    }

    override fun onRepliesEndReached(recyclerView: RecyclerView) {
        // The footer is added right away; its insert notice is posted, and the position read then
        // counts the footer row too. Example: comment plus 10 replies plus footer gives 12.
        adapter.addLoadingMore()
        recyclerView.post(Runnable {
            adapter.notifyItemInserted(replies.size)
            // Requests the next page only after the footer insert has been announced.
            presenter.loadMoreComments(comment!!.id)
        })
    }

    /**
     * Disables the input and button while a send is in progress, so a second tap cannot send the
     * same reply twice.
     */
    override fun showReplySending() {
        findViewById<AppCompatEditText>(ViewIds.edit_text_comment).isEnabled = false
        findViewById<ImageButton>(ViewIds.send_button).isEnabled = false
    }

    /**
     * Hides the centered progress bar and turns pull-to-refresh back on.
     */
    override fun onPagingReset() {
        findViewById<ProgressBar>(ViewIds.centered_progress_bar).visibility = View.INVISIBLE
        findViewById<SwipeRefreshLayout>(ViewIds.view_comments_swipe_to_refresh_layout).isEnabled = true
    }

    override fun hideReplyUpdating() {
    }

    override fun showReplyRetry() {
        showLongToast(this, getString(R.string.ops_something_wrong_try_again_later))
    }

    override fun onErrorViewHidden() {
        findViewById<SwipeRefreshLayout>(ViewIds.view_comments_swipe_to_refresh_layout).isEnabled = true
        findViewById<View>(ViewIds.commentInputInclude).visibility = View.VISIBLE
    }

    override fun appendReplies(replies: List<CommentReply>) {
        // Removes the footer first, so new replies follow the last reply rather than the loading
        // row.
        adapter.removeLoadingMore()
        adapter.appendItems(replies)
    }

    override fun onPageLoaded(actionType: Int) {
        findViewById<TextView>(ViewIds.no_result_text_view).visibility = View.GONE
        // Action type 2 (refresh) hides the centered bar, while type 1 (first load and retry)
        // shows it.
        findViewById<ProgressBar>(ViewIds.centered_progress_bar).visibility =
            if (actionType == 2) View.INVISIBLE else View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 166 is the reply editor. A cancel changes nothing, and OK without data closes
        // this screen. OK with a "commentObject" extra replaces the row at replyPosition; a null
        // parcelable under that key throws at the assertion.
        if (requestCode == 166) {
            if (resultCode == Activity.RESULT_CANCELED) return
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    finish()
                    return
                }
                val bundle = data.extras
                if (bundle != null) {
                    if (bundle.containsKey("commentObject")) {
                        val commentReply = bundle.getParcelable<CommentReply>("commentObject")
                        adapter.updateReply(commentReply!!, replyPosition)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        val data = Intent()
        // The caller always gets RESULT_OK with the current reply count under "replyCountUpdated",
        // so it can refresh its own counter.
        data.putExtra("replyCountUpdated", comment!!.replyCount)
        setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    /**
     * Steps run in this order: layout, both login checks, reading the comment from the extras,
     * wiring the views, then the delayed first load. Each failure path finishes or logs out before
     * the presenter is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_comment_replies)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Two separate checks. UserSession must report a login, and SessionManager must accept the
        // stored session; if the second fails, a toast is shown before logout.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            launchLogin()
            return
        }

        if (!SessionManager.isLoggedIn(session!!)) {
            Toast.makeText(this, R.string.invalid_session_token_alert, Toast.LENGTH_SHORT).show()
            launchLogin()
            return
        }

        val bundle = intent.extras
        if (bundle != null) {
            // Any of three keys lets the bundle through, but the comment itself only comes from
            // "commentObject". A bundle with just "isFromNotification" yields null, so the screen
            // shows a toast and finishes.
            if (bundle.containsKey("commentObject") || bundle.containsKey("poemOwnerNotificationDeviceId") || bundle.containsKey("isFromNotification")) {
                comment = bundle.get("commentObject") as Comment?
                if (comment == null) {
                    showShortToast(this, getString(R.string.recover_comment_data_error_alert))
                    finish()
                    return
                }
                setupViews()
                // The first load with action type 1 runs 1000 ms later on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    presenter.loadComments(comment!!.id, 1)
                }, 1000)
            } else finish()
        } else finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the presenter's view reference so late responses do not call into a destroyed
        // activity; without a session no presenter was made (onCreate left early).
        if (session != null) presenter.detachView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow goes through onBackPressed so the reply count is also returned when
            // leaving this way.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun updateReply(commentReply: CommentReply) {
    }

    override fun onCommentDeleteClicked(commentObject: Comment) {
    }

    override fun onAuthorClicked(profileData: ProfileData, v: View) {
        // Opens the author's profile by id, with true as the third argument.
        Navigator.openProfile(this, profileData.id, true)
    }

    override fun onCommentEditClicked(commentObject: Comment, position: Int) {
    }

    override fun onCommentRepliesClicked(commentObject: Comment?, position: Int) {
    }

}
