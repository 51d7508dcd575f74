/*
 * Lists the comments of one poem and lets the logged-in user add, delete, edit and reply to them.
 * The activity is the CommentListView of a CommentPresenter. It asks for pages: 1 first, 2 on
 * swipe refresh, and more at the end of the scroll. The presenter answers through the paging,
 * sending and deleting callbacks below. comments is given to CommentAdapter and is also read and
 * changed here directly. The edit and reply screens are started for a result, and the tapped
 * position is remembered so onActivityResult can update that row.
 */
package ixveria.com.br.meupoema.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.CommentAdapter
import ixveria.com.br.meupoema.callbacks.CommentListView
import ixveria.com.br.meupoema.comment.presenter.CommentPresenter
import ixveria.com.br.meupoema.listeners.CommentActionListener
import ixveria.com.br.meupoema.listeners.DebouncedClickListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.models.comment.DeleteCommentResponse
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Comments of a text poem: the poem is the list header (position 0) and the comments follow it.
 */
class ViewCommentsActivity : AppCompatActivity(), CommentListView, CommentActionListener,
    SimpleErrorViewListener {

    private var poem: Poem? = null
    private var commentPresenter: CommentPresenter? = null
    private var adapter: CommentAdapter? = null
    /**
     * Typed Any? because not every row is a comment; position 0 is the poem header. Code here
     * checks is Comment before using a stored position.
     */
    private val comments = ArrayList<Any?>()
    /**
     * Starts at -1 until an edit is opened. A stray result then makes getOrNull return null and is
     * ignored.
     */
    private var editedCommentPosition: Int = -1
    /**
     * Starts at 0, the header position. A reply result that arrives before any tap fails the is
     * Comment check.
     */
    private var repliedCommentPosition: Int = 0

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var commentEditText: EditText
    private lateinit var sendButton: ImageButton
    private lateinit var noResultTextView: TextView
    private lateinit var centeredProgressBar: ProgressBar
    private lateinit var deleteProgressMask: View
    private lateinit var simpleErrorView: SimpleErrorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_comments)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A logged-out user is sent through logout, and onCreate returns before any lateinit view
        // is set.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        // Without a poem there is no id to load pages by, so the screen closes with a toast.
        poem = intent.getParcelableExtra("poemObject")
        if (poem == null) {
            showShortToast(this, getString(R.string.ops_something_wrong_try_again_later))
            finish()
            return
        }

        swipeRefreshLayout = findViewById(R.id.view_comments_swipe_to_refresh_layout)
        recyclerView = findViewById(R.id.recycler_view)
        commentEditText = findViewById(R.id.edit_text_comment)
        sendButton = findViewById(R.id.send_button)
        noResultTextView = findViewById(R.id.no_result_text_view)
        centeredProgressBar = findViewById(R.id.centered_progress_bar)
        deleteProgressMask = findViewById(R.id.delete_progress_bar_mask)
        simpleErrorView = findViewById(R.id.simple_error_view)

        // The !! relies on the isLoggedIn check just above.
        commentPresenter = CommentPresenter(this, this, UserSession.getInstance().getLoggedUser(this)!!)
        adapter = CommentAdapter(this, comments, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The header is added before any page loads, so comments start at position 1, and the
        // index checks treat 0 as the poem.
        adapter!!.addPoemHeader(poem)
        // The presenter watches the list's scrolling and calls onCommentsEndReached when the next
        // page should load.
        commentPresenter!!.attachScrollListener(recyclerView)

        // Refresh asks for page 2, which onPageLoaded does not cover with the centered spinner.
        swipeRefreshLayout.setOnRefreshListener { commentPresenter?.loadComments(poem!!.id, 2) }
        // afterTextChanged hands parseSpan the field's own Editable as well as its string, after
        // every change.
        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                CommentTextHandler.parseSpan(this@ViewCommentsActivity, s.toString(), s)
            }
        })
        sendButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                // Debounced, so a quick double tap does not validate and send twice. The trim
                // drops leading and trailing spaces and control characters, anything up to ' ',
                // before validation.
                commentPresenter?.validateComment(commentEditText.text.toString().trim { it <= ' ' })
            }
        })
        simpleErrorView.setViewListeners(this)

        // Page 1 is the first load, and onPageLoaded shows the centered spinner for it.
        commentPresenter!!.loadComments(poem!!.id, 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        commentPresenter?.cancelRequests()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Request 1 comes back from the replies screen with the new reply count, and 166 from the
     * comment editor with the edited comment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both results need RESULT_OK and data, so a cancelled edit or a Back press leaves the
        // rows unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // getOrNull plus is Comment skip positions that no longer hold a comment. For example,
        // position 3 after the list shrank to 2 rows gives null, and nothing is updated.
        if (requestCode == 1 && data.hasExtra("replyCountUpdated") && comments.getOrNull(repliedCommentPosition) is Comment) {
            // hasExtra was checked, so the default 0 applies only if the extra is not an int.
            adapter?.updateReplyCount(repliedCommentPosition, data.getIntExtra("replyCountUpdated", 0))
        }
        if (requestCode == 166 && comments.getOrNull(editedCommentPosition) is Comment) {
            val editedComment = data.getParcelableExtra<Comment>("commentObject")
            if (editedComment != null) adapter?.updateCommentAt(editedComment, editedCommentPosition)
        }
    }

    // Paging

    override fun onPageLoaded(page: Int) {
        // Hiding the error view first clears an earlier load error when a new page starts.
        simpleErrorView.hide()
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        centeredProgressBar.visibility = if (page != 2) View.VISIBLE else View.INVISIBLE
    }

    override fun onPagingReset() {
        centeredProgressBar.visibility = View.INVISIBLE
        // Both the centered bar and the refresh spinner stop, whichever page was loading.
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * A first page or a refresh replaces every comment below the header.
     */
    override fun showComments(page: Int, comments: List<Comment>) {
        // Clear, then add: a refresh never leaves old comments behind. The empty label depends
        // only on this batch.
        adapter?.clearComments(true)
        adapter?.addAllComments(comments)
        noResultTextView.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Posted so the list does not change inside the scroll callback that asked for the next page.
     */
    override fun onCommentsEndReached(recyclerView: RecyclerView) {
        recyclerView.post {
            adapter?.addLoadingItem()
            // The index is taken after addLoadingItem, as the last index of comments. For example,
            // header plus 10 comments plus the loader gives size 12, so 11.
            adapter?.notifyItemInserted(comments.size - 1)
            // The request starts inside the same post, after the loading row is in place.
            commentPresenter?.loadMoreComments(poem!!.id)
        }
    }

    override fun appendComments(comments: List<Comment>) {
        // The loading row is removed before the append, so it does not end up between old and new
        // comments.
        adapter?.removeLoadingItem()
        adapter?.appendComments(comments)
    }

    override fun showCommentWarning(message: String) {
        // Warnings and errors on a later page only drop the loading row and show a toast; the
        // comments already listed stay.
        adapter?.removeLoadingItem()
        showLongToast(this, message)
    }

    override fun showCommentsError(message: String) {
        adapter?.removeLoadingItem()
        showLongToast(this, message)
    }

    override fun showCommentMessage(message: String) {
        // Messages and load errors fill the full error view. Its retry reloads from page 1.
        simpleErrorView.setLabel(message)
        simpleErrorView.show()
    }

    override fun showCommentLoadError(message: String) {
        simpleErrorView.setLabel(message)
        simpleErrorView.show()
    }

    override fun onRetryClicked() {
        // Retry always starts again at page 1, whichever page failed.
        commentPresenter?.loadComments(poem!!.id, 1)
    }

    override fun onErrorViewShown() {}

    override fun onErrorViewHidden() {}

    // Sending

    override fun showCommentTextError(message: String) {
        showShortToast(this, message)
    }

    override fun onCommentTextValid(message: String) {
        commentPresenter?.sendComment(poem!!, message)
    }

    override fun showCommentSending() {
        // Input and button stay disabled until hideCommentSending, so a second send cannot start
        // meanwhile.
        commentEditText.isEnabled = false
        sendButton.isEnabled = false
    }

    override fun hideCommentSending() {
        commentEditText.isEnabled = true
        sendButton.isEnabled = true
    }

    override fun addComment(comment: Comment) {
        // The new comment goes right after the header. The field is cleared only here, so a failed
        // send keeps the typed text.
        adapter?.insertAfterHeader(comment)
        commentEditText.setText("")
        noResultTextView.visibility = View.GONE
        showShortToast(this, getString(R.string.sended_comment_alert))
    }

    override fun showCommentSendError(message: String) {
        showShortToast(this, message)
    }

    override fun showCommentsRetry() {
        showShortToast(this, getString(R.string.ops_something_wrong_try_again_later))
    }

    // Deleting

    override fun showCommentDeleting() {
        // The mask covers the list while a delete runs. Both the hide callback and the failure
        // callback remove it.
        deleteProgressMask.visibility = View.VISIBLE
    }

    override fun hideCommentDeleting() {
        deleteProgressMask.visibility = View.GONE
    }

    override fun onCommentDeleteFailed() {
        deleteProgressMask.visibility = View.GONE
    }

    override fun onCommentDeleted(comment: Comment, response: DeleteCommentResponse) {
        // indexOf relies on Comment equality. position > 0 skips both not found (-1) and the
        // header (0).
        val position = comments.indexOf(comment)
        if (position > 0) {
            comments.removeAt(position)
            adapter?.notifyItemRemoved(position)
        }
        // A size of 1 or less means only the header is left. For example, deleting the last
        // comment from header plus one comment gives size 1.
        if (comments.size <= 1) noResultTextView.visibility = View.VISIBLE
        showShortToast(this, response.message ?: "")
    }

    override fun showCommentDeleteError(message: String) {
        showShortToast(this, message)
    }

    // Editing happens in EditCommentActivity, so these stay empty here.

    override fun showCommentUpdating() {}

    override fun hideCommentUpdating() {}

    override fun updateComment(comment: Comment) {}

    override fun showCommentUpdateError(message: String) {}

    override fun showCommentEditError(message: String) {}

    // Comment actions

    override fun onCommentEditClicked(comment: Comment, position: Int) {
        // Remembered so the edit result under request 166 updates this row.
        editedCommentPosition = position
        Navigator.openEditComment(this, comment)
    }

    override fun onCommentDeleteClicked(comment: Comment) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.remove_comment_alert_title))
        builder.setMessage(getString(R.string.remove_comment_alert_text))
        // The delete starts only from the positive button; the negative one just closes the
        // dialog.
        builder.setPositiveButton(getString(R.string.remover)) { _, _ -> commentPresenter?.deleteComment(comment) }
        builder.setNegativeButton(getString(R.string.cancelar)) { _, _ -> }
        builder.show()
    }

    override fun onCommentRepliesClicked(comment: Comment?, position: Int) {
        // Remembered so the reply count returned under request 1 lands on this row.
        repliedCommentPosition = position
        Navigator.openCommentReplies(this, comment)
    }

    override fun onAuthorClicked(data: ProfileData, view: View) {
        Navigator.openProfile(this, data.id, false)
    }

    override fun onReplyDeleteClicked(reply: CommentReply) {}

    override fun onReplyEditClicked(reply: CommentReply, position: Int) {}
}
