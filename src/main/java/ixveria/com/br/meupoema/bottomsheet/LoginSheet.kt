/*
 * A bottom sheet login form that works as the view half of a presenter pair. A login tap locks the
 * sheet against cancelling and asks the presenter to validate the fields. A valid input goes on to
 * fetch a push token. The token then triggers the actual login, with the email and password read
 * again from the fields. The presenter reports back through the LoginView methods. Each error path
 * makes the sheet cancelable again. Success saves the user session and replaces the task with
 * HomeActivity. The presenter is created in onCreate from the context stored in onAttach, and it
 * is destroyed on both dismiss and destroy.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.ResetPasswordActivity
import ixveria.com.br.meupoema.callbacks.LoginView
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.feed.LoginPresenter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.response.LoginResponse
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

class LoginSheet : BottomSheetDialogFragment(), LoginView {

    /**
     * Set in onAttach and read with !! afterwards, so any use before attach throws.
     */
    private var context: Context? = null
    /**
     * Built in onCreate; every call goes through ?. so nothing happens while it is null.
     */
    private var presenter: LoginPresenter? = null

    companion object {
        fun create(): LoginSheet {
            return LoginSheet()
        }
    }

    private fun hasBackStackEntry(fragmentManager: FragmentManager, tag: String): Boolean {
        // An empty back stack gives the empty range 0..-1, so the result is false.
        for (entry in 0..fragmentManager.backStackEntryCount - 1) {
            val fragmentTag = fragmentManager.getBackStackEntryAt(entry).name
            if (tag == fragmentTag) {
                return true
            }
        }
        return false
    }

    private fun startResetPasswordActivity() {
        val intent = Intent(context!!, ResetPasswordActivity::class.java)
        // SINGLE_TOP reuses ResetPasswordActivity if it is already on top instead of stacking a
        // second copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun startHomeActivity() {
        // The host activity is finished, and NEW_TASK together with CLEAR_TASK clears the whole
        // task, so HomeActivity becomes its root and Back cannot return to the login screen.
        activity?.finish()
        val intent = Intent(context!!, HomeActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        startActivity(intent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val closeView = requireView().findViewById<ImageView>(ViewIds.close_button)
        closeView.setOnClickListener {
            this.dismissAllowingStateLoss()
        }

        val button = requireView().findViewById<Button>(ViewIds.login_button)
        button.setOnClickListener {
            // The sheet stays non-cancelable while the request runs. showLoginMessage,
            // showLoginWarning, showLoginInputError and both failure branches of onLoginSuccess
            // set it back to true. Success leaves it false because the activity is replaced.
            this.isCancelable = false
            this.presenter?.let {
                val email =
                    requireView()
                        .findViewById<TextInputEditText>(ViewIds.email_input).text.toString()
                val password =
                    requireView()
                        .findViewById<TextInputEditText>(ViewIds.password_input).text.toString()
                // The presenter answers through onLoginInputValid, or through showLoginInputError
                // when the input is rejected.
                it.validateInput(email, password)
            }
        }

        val resetPasswordButton = requireView().findViewById<Button>(ViewIds.reset_password_button)
        resetPasswordButton.setOnClickListener {
            startResetPasswordActivity()
        }
    }

    /**
     * This is the step that carries on to the actual login, using the token it
     * is given together with the current field values.
     */
    override fun onPushTokenFetched(token: String) {
        this.presenter?.let {
            val email =
                requireView().findViewById<TextInputEditText>(ViewIds.email_input).text.toString()
            val password =
                requireView().findViewById<TextInputEditText>(ViewIds.password_input).text.toString()
            it.login(email, password, token)
        }
    }

    override fun onLoginSuccess(data: LoginResponse) {
        // The session manager is built from the response's data field, and loadUser returns the
        // user it holds, or null when there is none.
        val sessionManager = SessionManager(data.data)
        val user = sessionManager.loadUser()

        if (user != null) {
            try {
                // The token is put on the user before it is saved, so the stored session includes
                // it.
                user.jwtToken = data.data
                UserSession.getInstance().saveLoggedUser(user, context!!)

                // Only a receiveNotifications value of 1 turns follower notifications on; any
                // other value turns them off.
                AppUtils.setFollowersNotificationEnabled(
                    user.receiveNotifications == 1,
                    activity
                )

                startHomeActivity()

            } catch (ex: Exception) {
                showLongToast(
                    this,
                    getString(
                        R.string.unknow_error_when_save_jwt_login,
                        "LOGIN_DATA_COULD_NOT_SAVED"
                    )
                )

                this.isCancelable = true
                ex.printStackTrace()
            }
        } else {
            // No user could be loaded from the response, so this reports a different error code
            // and unlocks the sheet.
            showLongToast(
                this,
                getString(
                    R.string.unknow_error_when_save_jwt_login,
                    "LOGIN_DATA_IS_NULL"
                )
            )
            this.isCancelable = true
        }
    }

    /**
     * Does nothing if the fragment is already added or visible; manager and tag must be non-null.
     */
    fun showSheet(manager: FragmentManager?, tag: String?) {
        if (isAdded || isVisible)
            return

        if (hasBackStackEntry(manager!!, tag!!))
            // Flag 0 pops the entries above the named one and keeps that entry itself.
            manager.popBackStack(tag, 0)
        else
            // Committed at once, so a quick second tap finds the sheet already added.
            showNow(manager, tag)
    }

    override fun showLoginMessage(message: String) {
        showLongToast(this, message)
        isCancelable = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun showLoginWarning(message: String) {
        // requireActivity throws if the sheet is no longer attached to an activity.
        val dialog = MessageDialog.create(requireActivity())
        dialog.setCancelable(true)
        dialog.setTitle("Ops")
        dialog.setMessage(message)
        dialog.show()

        isCancelable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs context, which onAttach already set, because attach runs before create.
        presenter = LoginPresenter(this.context!!, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_login, container, false)
        onCancel(dialog!!)
        // The shared stateless expander opens the dialog fully expanded once it is shown.
        dialog?.setOnShowListener(LoginSheetExpander.instance)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDismiss also calls destroy, so destroy may run a second time here when a dismissal is
        // followed by destruction.
        this.presenter?.destroy()
    }

    /**
     * Fetching the push token is what goes on to the login itself, through onPushTokenFetched.
     */
    override fun onLoginInputValid() {
        this.presenter?.fetchPushToken()
    }

    override fun showLoginInputError(message: String) {
        showShortToast(this, message)
        isCancelable = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.presenter?.destroy()
    }

    override fun resetLoginTitle() {
        val textView = requireView().findViewById<TextView>(ViewIds.title_tv)
        textView.setText(getString(R.string.efetuar_login))
    }

    override fun showLoginProgress(message: String) {
        val textView = requireView().findViewById<TextView>(ViewIds.title_tv)
        // Writes the fixed progress string into the same title view that resetLoginTitle restores.
        textView.setText(getString(R.string.logando))
    }

    override fun setLoginButtonEnabled(enabled: Boolean) {
        // Toggles all five form controls, not only the login button, so the whole form is locked
        // or unlocked at once.
        requireView().findViewById<ImageView>(ViewIds.close_button).isEnabled = enabled
        requireView().findViewById<TextInputEditText>(ViewIds.email_input).isEnabled = enabled
        requireView().findViewById<TextInputEditText>(ViewIds.password_input).isEnabled = enabled
        requireView().findViewById<Button>(ViewIds.reset_password_button).isEnabled = enabled
        requireView().findViewById<Button>(ViewIds.login_button).isEnabled = enabled
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
