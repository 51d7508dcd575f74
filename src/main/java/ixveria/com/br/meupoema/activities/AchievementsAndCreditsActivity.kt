/*
 * Shows the user's Blue Hearts count, fetched by BlueHeartPresenter, with an info dialog and an
 * error view that offers retry. onCreate requires a logged-in session, builds the presenter and
 * calls loadStatus. The presenter answers through the loading, status and error callbacks. A
 * received status is stored on the session user and saved again, retry calls loadStatus once more,
 * and onDestroy cancels pending calls.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import juhchamp.com.br.simple_error_view_library.SimpleErrorViewListener
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.callbacks.BlueHeartView
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.feed.BlueHeartPresenter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.BlueHeartStatus
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.util.showShortToast

class AchievementsAndCreditsActivity : AppCompatActivity(), BlueHeartView, SimpleErrorViewListener {

    /**
     * Set only after the login check; later code relies on it through !!.
     */
    private var user: SessionUser? = null
    private var presenter: BlueHeartPresenter? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_achievements_and_credits)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // When logged out, the activity logs out and returns, so presenter stays null and the
        // null-safe calls in onDestroy and onRetryClicked do nothing.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }
        this.user = UserSession.getInstance().getLoggedUser(this)
        this.presenter = BlueHeartPresenter(this, this, user!!)

        findViewById<SimpleErrorView>(R.id.simple_error_view).setViewListeners(this)

        findViewById<Button>(R.id.blue_hearts_form_button).setOnClickListener { showBlueHeartsInfo() }
        // The credits button gets a listener that ignores clicks.
        findViewById<Button>(R.id.credits_form_button).setOnClickListener(NoOpClickListener())
        presenter?.loadStatus()
    }

    public override fun onDestroy() {
        super.onDestroy()
        presenter?.cancelCalls()
    }

    /**
     * A null status shows a toast and closes the screen. Otherwise the amount fills the %s, e.g. 3
     * gives "Você tem 3 Blue Hearts", and the user is saved again so the session holds the new
     * status.
     */
    override fun showBlueHeartStatus(status: BlueHeartStatus?) {
        if (status == null) {
            showShortToast(this,"Houve um erro ao recuperar Blue Hearts. Status = null.")
            finish()
            return
        }
        val newHeartsLabel = String.format("Você tem %s Blue Hearts", status.amount)
        findViewById<TextView>(R.id.blue_hearts_count_text).text = newHeartsLabel
        user!!.blueHeartStatus = status
        UserSession.getInstance().saveLoggedUser(user!!, this)
    }

    override fun showBlueHeartMessage(message: String?) {
    }

    /**
     * toString on a null error yields the text "null", so the label is never empty for a null
     * message.
     */
    override fun showBlueHeartError(error: String?) {
        findViewById<SimpleErrorView>(R.id.simple_error_view).setLabel(error.toString())
        findViewById<SimpleErrorView>(R.id.simple_error_view).show()
    }

    override fun updateBlueHeartStatus(status: BlueHeartStatus?) {
    }

    override fun showBlueHeartUpdateError(label: String?) {
    }

    override fun onRetryClicked() {
        presenter?.loadStatus()
    }

    override fun onErrorViewShown() {
    }

    override fun showBlueHeartLoadError(label: String?) {
        findViewById<SimpleErrorView>(R.id.simple_error_view).setLabel(label.toString())
        findViewById<SimpleErrorView>(R.id.simple_error_view).show()
    }

    override fun hideBlueHeartLoading() {
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility = View.GONE
    }

    /**
     * Hides the error view while loading so a retry does not leave the old error visible.
     */
    override fun showBlueHeartLoading() {
        findViewById<LinearLayout>(R.id.progress_bar_loader).visibility = View.VISIBLE
        findViewById<SimpleErrorView>(R.id.simple_error_view).hide()
    }

    override fun onErrorViewHidden() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showBlueHeartsInfo() {
        MessageDialog
            .create(this)
            .setTitle(getString(R.string.blue_hearts_label))
            .setMessage(getString(R.string.blue_hearts_info_text))
            .setCancelable(false)
            .show()
    }
}
