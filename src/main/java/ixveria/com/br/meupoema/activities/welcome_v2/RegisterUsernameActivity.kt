/*
 * Lets a new user pick a username before the rest of registration, keeping the chosen name in the
 * username field only while it is known to be usable. Each keystroke is passed to the presenter
 * for a format check; its MessageView callbacks then set or clear username and turn the Next
 * button and the field's error on or off. Next either shows an error, when no valid name is
 * stored, or asks the presenter to check the name. When the name is reported available, the stored
 * value is handed to RegisterFinalizeActivity. The button's enabled state is shared by several
 * callbacks, so the order in which they arrive decides its final state.
 */
package ixveria.com.br.meupoema.activities.welcome_v2

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.callbacks.MessageView
import ixveria.com.br.meupoema.feed.UserAccountPresenter
import ixveria.com.br.meupoema.util.hideKeyboard
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Tela de digitar o username ao registrar
 */
class RegisterUsernameActivity : AppCompatActivity(), MessageView {

    /**
     * Created in onCreate and shown or dismissed by the loading callbacks.
     */
    private var progressDialog: ProgressAlertDialog? = null
    /**
     * Built with this activity passed as both constructor arguments; its calls are cancelled in
     * onDestroy.
     */
    private var presenter: UserAccountPresenter? = null
    /**
     * Holds the last name accepted by onUsernameValid, or empty when none has been accepted or a
     * warning cleared it; Next reads only this field, never the live input text.
     */
    private var username: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_username)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.presenter = UserAccountPresenter(this, this)
        this.progressDialog = ProgressAlertDialog(this)

        findViewById<TextView>(ViewIds.usernameInfoTv).text = HtmlCompat.fromHtml(getString(R.string.user_name_check_info_text), HtmlCompat.FROM_HTML_MODE_COMPACT)

        findViewById<TextInputEditText>(ViewIds.usernameInput)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        // sem implementacao
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        // sem implementacao
                    }

                    // Runs on every edit, so the format check is requested once per keystroke,
                    // including for an empty string after the field is cleared.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // An empty field drops any stale error text, but username keeps the last
                        // accepted value until a callback replaces or clears it.
                        if (s.toString().isEmpty()) {
                            findViewById<TextInputLayout>(ViewIds.usernameInputWrap).error = null
                        }
                        presenter?.validateUsernameFormat(s.toString())
                    }
                })

        findViewById<TextInputEditText>(ViewIds.usernameInput)
                .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    // Every branch hides the keyboard. Returning false leaves the event
                    // unconsumed, so the platform's default handling for the action still runs.
                    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                        when (actionId) {
                            EditorInfo.IME_NULL -> {
                                hideKeyboard(this@RegisterUsernameActivity, v)
                            }
                            EditorInfo.IME_ACTION_DONE -> {
                                hideKeyboard(this@RegisterUsernameActivity, v)
                            }
                            else -> {
                                hideKeyboard(this@RegisterUsernameActivity, v)
                            }
                        }// Identifier of the action. This will be either the identifier you supplied,
                        // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                        return false
                    }
                })

        // For example, after onUsernameValid("ana") a tap calls checkUserName("ana"), while a tap
        // with nothing accepted yet only shows the invalid-name error.
        findViewById<Button>(ViewIds.nextButton).setOnClickListener { _ ->
            if (username.isEmpty()) {
                findViewById<TextInputLayout>(ViewIds.usernameInputWrap).error = getString(R.string.invalid_user_name)
            } else {
                presenter?.checkUserName(username)
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The home item goes through this class's onBackPressed, so the keyboard is also hidden. Both
     * branches still fall through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        if (id == android.R.id.home) {
            onBackPressed()
        } else if (id == R.id.action_help) {
            showShortToast(this, "Help")
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the superclass teardown, once the screen is being destroyed, not when it
        // merely moves to the background.
        presenter?.cancelCalls()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideKeyboard(this, findViewById(ViewIds.usernameInput))
    }

    /**
     * Re-enables the next button and dismisses the progress dialog opened by showMessageLoading.
     */
    override fun hideMessageLoading() {
        findViewById<Button>(ViewIds.nextButton).isEnabled = true
        progressDialog?.dismiss()
    }

    /**
     * Disables the next button while the dialog is shown, so no second check can start until
     * hideMessageLoading re-enables it.
     */
    override fun showMessageLoading(message: String) {
        findViewById<Button>(ViewIds.nextButton).isEnabled = false
        progressDialog?.setTitle(message)
        progressDialog?.show()
    }

    /**
     * These overrides only forward to the MessageView defaults and add no behaviour of their own.
     */
    override fun showMessageSuccess(message: String) {
        super.showMessageSuccess(message)
    }

    override fun onSignUpFieldsValid() {
        super.onSignUpFieldsValid()
    }

    /**
     * The button stays disabled until onUsernameValid or hideMessageLoading enables it again. A
     * later hideMessageLoading therefore turns it back on.
     */
    override fun showUsernameTaken(message: String) {
        findViewById<TextInputLayout>(ViewIds.usernameInputWrap).error = message
        findViewById<Button>(ViewIds.nextButton).isEnabled = false
    }

    override fun showMessageError(message: String) {
        super.showMessageError(message)
    }

    override fun showMessageInfo(message: String) {
        super.showMessageInfo(message)
    }

    override fun showAccountMessage(message: String) {
        super.showAccountMessage(message)
    }

    override fun showAccountError(message: String) {
        showShortToast(this, message)
    }

    /**
     * Clearing username means that, even if the button is enabled again later, Next only shows the
     * invalid-name error until a new name is accepted.
     */
    override fun showAccountWarning(message: String) {
        username = ""
        findViewById<TextInputLayout>(ViewIds.usernameInputWrap).error = message
        findViewById<Button>(ViewIds.nextButton).isEnabled = false
    }

    override fun onUsernameValid(username: String) {
        this.username = username
        findViewById<TextInputLayout>(ViewIds.usernameInputWrap).error = null
        findViewById<Button>(ViewIds.nextButton).isEnabled = true
    }

    override fun showSignUpFailure(message: String) {
        showShortToast(this, message)
    }

    /**
     * The message is ignored; only the stored username moves on to the next screen.
     */
    override fun onUsernameAvailable(message: String) {
        openFinalizeScreen()
    }

    /**
     * This activity is not finished, so going back from the finalize screen returns here with the
     * stored name intact. The extra key "username" is what the next screen must read.
     */
    private fun openFinalizeScreen() {
        val intent = Intent(this, RegisterFinalizeActivity::class.java)
        val bundle = Bundle()
        bundle.putString("username", username)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
