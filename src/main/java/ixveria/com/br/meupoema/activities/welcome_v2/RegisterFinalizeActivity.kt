/*
 * Collects the second sign-up step's details for the username passed in the intent, has
 * UserAccountPresenter check them, and then creates the account. A tap on the finish button sends
 * the fields to validateSignUpFields. When validation passes, onSignUpFieldsValid reads the same
 * inputs again into a SessionUser and calls createAccount. The MessageView overrides drive the
 * progress dialog, the button state and the toasts. The success callback clears the task and opens
 * WelcomeActivity, and onDestroy cancels the presenter's pending calls.
 */
package ixveria.com.br.meupoema.activities.welcome_v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.callbacks.MessageView
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.UserAccountPresenter
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Second sign-up step: name, birth date, e-mail and password for the username chosen in
 * RegisterUsernameActivity (extra "username").
 */
class RegisterFinalizeActivity : AppCompatActivity(), MessageView {

    private var progressDialog: ProgressAlertDialog? = null
    private var presenter: UserAccountPresenter? = null
    /**
     * Stays empty when the intent carries no "username"; it is only read when the SessionUser is
     * built.
     */
    private var username: String = ""

    private lateinit var nameInput: EditText
    private lateinit var birthDateInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var emailConfirmInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var passwordConfirmInput: EditText
    private lateinit var finishButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_finalize)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both a missing extras bundle and a missing key fall back to the empty string, so
        // username is never null.
        username = intent.extras?.getString("username") ?: ""
        // The activity is passed as both arguments; the presenter's results come back through the
        // MessageView overrides below.
        presenter = UserAccountPresenter(this, this)
        progressDialog = ProgressAlertDialog(this)

        nameInput = findViewById(R.id.name_input)
        birthDateInput = findViewById(R.id.birth_date_input)
        emailInput = findViewById(R.id.email_input)
        emailConfirmInput = findViewById(R.id.email_confirm_input)
        passwordInput = findViewById(R.id.password_input)
        passwordConfirmInput = findViewById(R.id.password_confirm_input)
        finishButton = findViewById(R.id.finish_button)

        // The birth date is picked with the spinner date picker and kept as the server's yyyy-MM-dd.
        val birthDatePicker = SpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // monthOfYear is zero-based, hence the +1. The job test's picker date (1991,
                    // 2, 5) becomes "1991-03-05". The year is written as the picker gives it.
                    birthDateInput.setText(String.format("%s-%s-%s", year,
                        AppUtils.padTwoDigits(monthOfYear + 1), AppUtils.padTwoDigits(dayOfMonth)))
                }
            })
            .spinnerTheme(R.style.NumberPickerStyle)
            .defaultDate(2000, 0, 1)
            .build()
        birthDateInput.setOnClickListener {
            // Without the isShowing check, a second tap while the picker is open would call show
            // again on the same dialog.
            if (!birthDatePicker.isShowing) birthDatePicker.show()
        }

        finishButton.setOnClickListener {
            // Name, birth date and e-mails are trimmed, but passwords are passed exactly as typed,
            // so spaces in them count.
            presenter?.validateSignUpFields(nameInput.text.toString().trim(), birthDateInput.text.toString().trim(),
                emailInput.text.toString().trim(), emailConfirmInput.text.toString().trim(),
                passwordInput.text.toString(), passwordConfirmInput.text.toString())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The action-bar up arrow behaves like the back button and returns to the username
            // step.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the presenter's pending calls when the screen is destroyed.
        presenter?.cancelCalls()
    }

    /**
     * Every field passed validation, so the account is created.
     */
    override fun onSignUpFieldsValid() {
        // Uses the same trimming as the click handler, so the values sent to createAccount are
        // formed like the ones that were validated.
        presenter?.createAccount(SessionUser(username, nameInput.text.toString().trim(),
            birthDateInput.text.toString().trim(), emailInput.text.toString().trim(), passwordInput.text.toString()))
    }

    override fun showMessageInfo(message: String) {
        showShortToast(this, message)
    }

    override fun showMessageLoading(message: String) {
        // The button stays disabled while a request runs, which blocks a second submission;
        // hideMessageLoading turns it back on.
        finishButton.isEnabled = false
        progressDialog?.setTitle(message)
        progressDialog?.show()
    }

    override fun hideMessageLoading() {
        finishButton.isEnabled = true
        progressDialog?.dismiss()
    }

    /**
     * The account exists now; the user signs in from the welcome screen.
     */
    override fun showMessageSuccess(message: String) {
        showShortToast(this, message)
        val intent = Intent(this, WelcomeActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops this screen and the username step from the back
        // stack, so back cannot return into sign-up.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun showAccountMessage(message: String) {
        showShortToast(this, message)
    }

    override fun showMessageError(message: String) {
        showShortToast(this, message)
    }
}
