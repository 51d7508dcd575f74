/*
 * Lets the logged-in owner of a comment reply edit its text and hands the edited reply back to the
 * calling screen. onCreate checks the session, builds the CommentReplyPresenter, reads the reply
 * from the "commentObject" extra and fills the editor, finishing early if any of these checks
 * fail. The send action passes the trimmed text to presenter.validateReplyText, which answers
 * through onReplyTextValid or showReplyTextError. A valid text goes to presenter.updateReply,
 * whose progress appears through showReplyUpdating and hideReplyUpdating and whose result arrives
 * in updateReply. Callbacks for loading, paging, sending and deleting replies are left empty here.
 */
package ixveria.com.br.meupoema.activities

import android.annotation.SuppressLint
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
import ixveria.com.br.meupoema.models.comment.CommentReply
import ixveria.com.br.meupoema.models.comment.DeleteCommentReplyResponse
import ixveria.com.br.meupoema.callbacks.CommentReplyView
import ixveria.com.br.meupoema.comment.presenter.CommentReplyPresenter
import ixveria.com.br.meupoema.util.hideKeyboard
import ixveria.com.br.meupoema.util.showShortToast

class EditCommentReplyActivity : AppCompatActivity(), CommentReplyView {

    override fun showReplyUpdating() {
        // A fresh non-cancelable dialog is stored in loadingDialog so hideReplyUpdating can
        // dismiss it once the update finishes.
        loadingDialog = ProgressAlertDialog(this)
        loadingDialog!!.setTitle(getString(R.string.sending_info_text))
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.show()
    }

    override fun showReplyDeleteError(message: String) {

    }

    override fun showReplySending() {

    }

    override fun showReplyLoadError(message: String) {

    }

    override fun addReply(comment: CommentReply) {

    }

    override fun hideReplyUpdating() {
        // Dismisses the dialog opened by showReplyUpdating; the safe call makes this a no-op if no
        // dialog was ever shown.
        loadingDialog?.dismiss()
    }

    override fun onReplyDeleted(comment: CommentReply, deleteCommentReplyResponse: DeleteCommentReplyResponse) {

    }

    override fun showReplyDeleting() {

    }

    override fun showRepliesLoadError(message: String) {

    }

    override fun updateReply(commentReply: CommentReply) {

        val resultIntent = Intent()
        // The reply goes back under the same "commentObject" key it arrived with in onCreate, and
        // setResult runs before finish so the caller receives it.
        resultIntent.putExtra("commentObject", commentReply)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun showReplySendError(message: String) {

    }

    /**
     * Stays null when onCreate leaves at the login check, which is why the menu and onDestroy
     * reach it through safe calls.
     */
    private var presenter: CommentReplyPresenter? = null
    private var loadingDialog: ProgressAlertDialog? = null
    /**
     * Set from the intent in onCreate; later code dereferences it with !! because onCreate
     * finishes the activity whenever it is missing or owned by someone else.
     */
    private var comment: CommentReply? = null
    private var currentUser: SessionUser? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_edit_comment, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val id = item.itemId

        if (id == android.R.id.home) {
            // There is no return here, so after going back the home item also falls through to
            // super.onOptionsItemSelected.
            onBackPressed()
        }

        if (id == R.id.action_send) {
            // The text is read at tap time and trimmed, so leading and trailing whitespace never
            // reaches validation.
            val editText = findViewById<AppCompatEditText>(ViewIds.commentEditText)
            presenter?.validateReplyText(
                editText.text.toString().trim()
            )
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun showReplyWarning(message: String) {
        showShortToast(this, message)
    }

    override fun showReplyTextError(message: String) {
        showShortToast(this, message)
    }

    override fun hideReplyDeleting() {

    }

    override fun hideReplySending() {

    }

    override fun onReplyDeleteFailed() {

    }

    override fun showReplyUpdateError(message: String) {
        showShortToast(this, message)
    }

    override fun showReplyLoadFailure(message: String) {

    }

    override fun showReplies(position: Int, comments: List<CommentReply>) {

    }

    override fun showReplyEditError(message: String) {

    }

    override fun appendReplies(comments: List<CommentReply>) {

    }

    override fun onRepliesEndReached(emptyAdapter: RecyclerView) {

    }

    override fun onReplyTextValid(message: String) {
        // Runs only after the presenter accepts the text; message is the validated text that
        // replaces the reply's current text.
        presenter?.updateReply(comment!!, message)
    }

    override fun showReplyRetry() {

    }

    override fun onPagingReset() {
    }

    override fun onPageLoaded(position: Int) {
    }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_comment)

        // SHOW BACK BUTTON
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // LOGGED USER

        if (!UserSession.getInstance().isLoggedIn(this)) {
            // Returning here skips creating the presenter and loading the reply, so the fields
            // keep their null values.
            LogoutHelper.logout(this)
            return
        }

        currentUser = UserSession.getInstance().getLoggedUser(this)
        // This activity is passed both as the first and second argument, together with the logged
        // user.
        presenter = CommentReplyPresenter(this, this, currentUser!!)

        val extras = intent.extras

        // Without the "commentObject" extra there is nothing to edit, and the else branch finishes
        // silently.
        if (extras != null && extras.containsKey("commentObject")) {
            comment = extras.getParcelable("commentObject")

            // The key can be present while its value is null, so that case gets its own toast
            // before closing.
            if (comment == null) {
                showShortToast(this, "Erro ao recuperar comentário para edição.")
                finish()
                return
            }

            // QUEM É O DONO DO COMENTÁRIO?
            if (comment!!.ownerId != currentUser!!.id) {
                // Reached when the reply's ownerId differs from the logged user's id, so only the
                // author can edit.
                showShortToast(this, "Você não pode fazer isso!")
                finish()
                return
            }

            setupEditText()
        } else {
            finish()
        }
    }

    private fun setupEditText() {
        val commentEditText =
            findViewById<AppCompatEditText>(ViewIds.commentEditText)
        // The watcher is attached after this setText, so the prefilled text is not passed to
        // CommentTextHandler until the first edit.
        commentEditText.setText(comment!!.text)

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                val contentString = editable.toString()

                // Runs after every change, handing the handler a String snapshot together with the
                // live Editable of the field.
                CommentTextHandler.parseSpan(
                    this@EditCommentReplyActivity,
                    contentString,
                    editable
                )
            }
        }

        findViewById<AppCompatEditText>(ViewIds.commentEditText).addTextChangedListener(
            textWatcher
        )
    }

    override fun onPause() {
        super.onPause()

        // Hides the keyboard whenever the screen leaves the foreground.
        hideKeyboard(this, findViewById(ViewIds.commentEditText))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is null if onCreate returned at the login check, hence the safe call.
        presenter?.detachView()
    }
}
