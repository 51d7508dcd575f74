/*
 * Lets the logged-in author edit one comment's text and hands the edited comment back to the
 * calling activity. The comment arrives in the "commentObject" extra, and onCreate finishes early
 * if the user is logged out, the extra is missing or null, or another user owns it. The send item
 * passes the trimmed text to CommentPresenter.validateComment. On success onCommentTextValid
 * triggers updateComment on the presenter, and the presenter reports back through the progress,
 * error and updateComment callbacks. Of the CommentListView callbacks, only those validation,
 * progress, update and error ones have bodies; the list, paging, sending and deleting ones are
 * empty.
 */
package ixveria.com.br.meupoema.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.comment.Comment
import ixveria.com.br.meupoema.models.comment.DeleteCommentResponse
import ixveria.com.br.meupoema.callbacks.CommentListView
import ixveria.com.br.meupoema.comment.presenter.CommentPresenter
import ixveria.com.br.meupoema.util.hideKeyboard
import ixveria.com.br.meupoema.util.showShortToast

class EditCommentActivity : AppCompatActivity(), CommentListView {

    /**
     * Nullable because onCreate may return before creating it on the logged-out path; the ?. calls
     * in onDestroy and onOptionsItemSelected then do nothing.
     */
    private var presenter: CommentPresenter? = null
    private lateinit var user: SessionUser
    private var progressDialog: ProgressAlertDialog? = null
    /**
     * Assigned only once the extra passes every check in onCreate; bindCommentText and
     * onCommentTextValid read it and must not run before that.
     */
    private lateinit var comment: Comment

    private fun bindCommentText() {
        // The watcher is attached after setText, so the loaded text is not passed to parseSpan
        // until the first edit.
        findViewById<AppCompatEditText>(ViewIds.commentEditText).also {
            it.setText(comment.text)

            it.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    // Runs after every edit and gets both a String copy and the live Editable of
                    // the field.
                    CommentTextHandler.parseSpan(this@EditCommentActivity, editable.toString(), editable)
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
        }
    }

    /**
     * Dismisses only the dialog last created by showCommentUpdating, and does nothing if none was
     * shown.
     */
    override fun hideCommentUpdating() {
        progressDialog?.dismiss()
    }

    override fun showCommentsError(message: String) {
    }

    override fun addComment(comment: Comment) {
    }

    override fun showCommentsRetry() {
    }

    override fun onCommentsEndReached(recyclerView: RecyclerView) {
    }

    override fun showCommentDeleteError(message: String) {
    }

    override fun showCommentMessage(message: String) {
    }

    override fun onPageLoaded(page: Int) {
    }

    override fun onCommentDeleted(comment: Comment, deleteCommentResponse: DeleteCommentResponse) {
    }

    override fun showCommentEditError(message: String) {
        showShortToast(this, message)
    }

    /**
     * Called once the text passes the check; the presenter then sends the update with it.
     */
    override fun onCommentTextValid(text: String) {
        presenter?.updateComment(comment, text)
    }

    override fun showCommentLoadError(message: String) {
    }

    override fun showCommentTextError(message: String) {
        showShortToast(this, message)
    }

    override fun showCommentSendError(message: String) {
    }

    override fun showCommentUpdateError(message: String) {
        showShortToast(this, message)
    }

    override fun hideCommentDeleting() {
    }

    /**
     * The result uses the same key as the input extra, so the caller reads the edited comment back
     * under "commentObject".
     */
    override fun updateComment(comment: Comment) {
        val resultIntent = Intent()
        resultIntent.putExtra("commentObject", comment)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun showCommentUpdating() {
        // A new dialog is created on each call; only the last one is kept for hideCommentUpdating
        // to dismiss.
        progressDialog = ProgressAlertDialog(this)
        progressDialog?.setTitle(getString(R.string.sending_info_text))
        progressDialog?.setCancelable(false)
        progressDialog?.show()
    }

    override fun hideCommentSending() {
    }

    override fun showCommentSending() {
    }

    override fun onCommentDeleteFailed() {
    }

    override fun showComments(oldItemCount: Int, comments: List<Comment>) {
    }

    override fun showCommentWarning(message: String) {
    }

    override fun onPagingReset() {
    }

    override fun appendComments(comments: List<Comment>) {
    }

    override fun showCommentDeleting() {
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_comment)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The logged-out path returns before the presenter and comment are set up, leaving
        // presenter null.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        // The user is assumed non-null once isLoggedIn is true; a null here throws at the !!.
        user = UserSession.getInstance().getLoggedUser(this)!!

        presenter = CommentPresenter(this, this, user)

        // Tentar obter o comentário do Intent
        intent.extras?.let {
            // When extras is null, the let block is skipped and the trailing elvis calls finish.
            // When the block runs, its last expression is the Unit from bindCommentText, which is
            // non-null, so finish is not called a second time.
            if (!it.containsKey("commentObject")) {
                finish()
                return
            }

            // getParcelable can still return null with the key present. The return inside run
            // leaves onCreate itself.
            comment = it.getParcelable("commentObject") ?: run {
                showShortToast(this, "Erro ao recuperar comentário para edição.")
                finish()
                return
            }

            // Finishes before any text is bound, so another user's comment never reaches the edit
            // field.
            if (comment.ownerId != user.id) {
                showShortToast(this, "Você não pode fazer isso!")
                finish()
                return
            }

            bindCommentText()
        } ?: finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_comment, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the presenter's outstanding requests once the activity is being destroyed.
        presenter?.cancelRequests()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }

        if (item.itemId == R.id.action_send) {
            val commentText = findViewById<AppCompatEditText>(ViewIds.commentEditText).text.toString()

            // The trim drops every leading and trailing character at or below a space, control
            // characters included, so "  hi\n" becomes "hi". The result of the check comes back
            // through onCommentTextValid on success.
            presenter?.validateComment(commentText.trim { it <= ' ' })
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard whenever the screen loses focus, including when finish is called
        // after a successful update.
        hideKeyboard(this, findViewById(ViewIds.commentEditText))
    }
}
