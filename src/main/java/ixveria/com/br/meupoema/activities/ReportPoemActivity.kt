/*
 * Lets a logged-in user report a poem that arrives in the intent as a Parcelable under
 * "poemObject", sending the typed description through ReportPoemPresenter. onCreate finishes at
 * once when the extra is missing or null, and logs out when no user is logged in. Only otherwise
 * does it create the presenter and wire up the report button. The presenter answers through the
 * AccountView callbacks: success opens a non-cancelable progress dialog, hide dismisses it, the
 * other callbacks show toasts, and the empty case also closes the screen. onDestroy cancels the
 * pending call.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.callbacks.AccountView
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.ReportPoemPresenter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.util.showShortToast

class ReportPoemActivity : AppCompatActivity(), AccountView {

    private var progressDialog: ProgressAlertDialog? = null

    private var user: SessionUser? = null
    private var poem: Poem? = null
    private var presenter: ReportPoemPresenter? = null

    /**
     * A click does nothing while presenter is null. poem!! holds because the presenter is only
     * created after poem was found non-null.
     */
    private fun setupReportButton(){
        findViewById<Button>(ViewIds.btn_report_poem).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(presenter != null) {
                    val poem = poem!!
                    // The text is read at click time and sent as typed, including an empty string.
                    val description = findViewById<AppCompatEditText>(ViewIds.edit_text_description).text.toString()
                    presenter!!.reportPoem(poem.id, description)
                }
            }
        })
    }

    /**
     * This is the only callback that closes the screen.
     */
    override fun showAccountDetailEmpty(message: String?) {
        showShortToast(this, message)
        this.finish()
    }

    override fun showAccountDetailError(errorMessage: String) {
        showShortToast(errorMessage)
    }

    override fun showAccountDetailMessage(message: String) {
        showShortToast(message)
    }

    override fun showAccountDetailWarning(warningMessage: String) {
        showShortToast(warningMessage)
    }

    /**
     * Each call creates a new dialog and stores it in progressDialog, which
     * hideAccountDetailLoading and onDestroy dismiss.
     */
    override fun showAccountDetailSuccess(successMessage: String) {
        progressDialog = ProgressAlertDialog(this)
        progressDialog!!.setTitle(getString(R.string.sending_info_text))
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    override fun hideAccountDetailLoading() {
        if(progressDialog != null){
            progressDialog!!.dismiss()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_poem)
        if(supportActionBar != null){
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        val extras = intent.extras
        if(extras != null && extras.containsKey("poemObject")){
            poem = extras.getParcelable("poemObject")
            if(poem == null) {
                this@ReportPoemActivity.finish()
            } else {
                // The login check comes before getLoggedUser, and the user!! on the next line
                // relies on it.
                if(UserSession.getInstance().isLoggedIn(this)){
                    user = UserSession.getInstance().getLoggedUser(this)
                    presenter = ReportPoemPresenter(this, this, user!!)
                    setupReportButton()
                } else {
                    // Without a login, no presenter is created and the report button gets no
                    // listener.
                    LogoutHelper.logout(this)
                }
            }
        } else {
            this@ReportPoemActivity.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(presenter != null) {
            // Stops the pending report request so it does not finish after the activity is gone.
            presenter!!.cancelCall()
        }
        // The cancelled call never hides the sending dialog, so it is dismissed here.
        progressDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
