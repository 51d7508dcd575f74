/*
 * Runs a three-fragment wizard for a text poem and sends the result through PoemSubmitter. Each
 * step reports its bundle back through a listener method. The activity keeps the latest one in
 * composeBundle and passes it to the next step's newInstance. The overview step hands back a
 * ComposePoemPostBody for submitPoem. The submitter answers through the ProfileSettingsView
 * callbacks, and showPoemSent ends the wizard.
 */
package ixveria.com.br.meupoema.activities.text_compose

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.callbacks.ProfileSettingsView
import ixveria.com.br.meupoema.compose.ComposeStepOneFragment
import ixveria.com.br.meupoema.compose.ComposeStepTwoFragment
import ixveria.com.br.meupoema.compose.PoemOverviewFragment
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.interaction.PoemSubmitter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.poem.ComposePoemPostBody
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Text poem wizard: title and category, then the text, then the overview that publishes it. The
 * three steps share one bundle (POEM_TITLE, CATEGORY_LABEL, POEM_TEXT, POEM_ALIGNMENT).
 */
class ComposeActivity : AppCompatActivity(), ComposeStepOneFragment.OnStepOneListener,
    ComposeStepTwoFragment.ComposeStepTwoListener, PoemOverviewFragment.OnPoemConfirmedListener,
    ProfileSettingsView {

    /**
     * Replaced rather than merged: step one's bundle becomes the value, and later steps replace it
     * when they send a non-null one.
     */
    private var composeBundle = Bundle()
    private var presenter: PoemSubmitter? = null
    private var loadingDialog: ProgressAlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A logged-out user is sent through logout before the submitter or the dialog is created.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        presenter = PoemSubmitter(this, this, UserSession.getInstance().getLoggedUser(this)!!)
        loadingDialog = ProgressAlertDialog(this)

        // Step one is added only on a fresh start. After recreation the fragment manager restores
        // the current step, and adding step one again would put a second fragment on top.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.compose_fragment_container, ComposeStepOneFragment.newInstance(composeBundle))
                .commit()
        }
    }

    /**
     * Each later step goes on the back stack, so Back returns to the previous step.
     */
    private fun showStep(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.compose_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onStepOneCompleted(stepOneActions: Bundle) {
        composeBundle = stepOneActions
        showStep(ComposeStepTwoFragment.newInstance(composeBundle))
    }

    override fun onPoemDraftUpdated(composeBundle: Bundle?) {
        // A null bundle keeps the stored one, so the title and category from step one survive.
        if (composeBundle != null) this.composeBundle = composeBundle
    }

    override fun onPoemComplete(composeBundle: Bundle?) {
        // The latest draft is stored first, so the overview is built from it and not from an older
        // bundle.
        onPoemDraftUpdated(composeBundle)
        showStep(PoemOverviewFragment.newInstance(this.composeBundle))
    }

    override fun onPoemConfirmed(poem: ComposePoemPostBody) {
        presenter?.submitPoem(poem)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both calls use ?. because the logged-out path returns before the submitter and the
        // dialog exist.
        presenter?.cancel()
        loadingDialog?.dismiss()
    }

    override fun showProfileEditLoading() {
        loadingDialog?.setTitle(getString(R.string.sending_info_text))
        // Non-cancelable, so Back or a tap outside cannot dismiss it while the poem is being sent.
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    override fun hideProfileEditLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * The poem was published.
     */
    override fun showPoemSent(message: String) {
        // The wizard finishes after opening the success screen, so Back from there does not return
        // to the filled-in steps.
        Navigator.openPoemPublishedSuccess(this)
        finish()
    }

    override fun showProfileEditMessage(message: String) {
        showShortToast(this, message)
    }

    override fun showUsernameError(message: String) {
        showShortToast(this, message)
    }

    /**
     * These callbacks have no effect on this screen; only loading, message, username error and
     * poem sent act.
     */
    override fun showSettingsSaveError(message: String) {}

    override fun showPoemUpdated(message: String) {}

    override fun showBioError(message: String) {}

    override fun showAvatarError(message: String) {}

    override fun showProfileEditWarning(message: String) {}

    override fun showAudioPoemSent(message: String) {}
}
