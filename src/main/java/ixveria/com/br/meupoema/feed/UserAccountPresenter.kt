/*
 * Drives sign-up: local checks of the form fields and username format, a remote check of nickname
 * availability, and account creation, with each result reported through a MessageView. Each
 * network method stores its latest Call in its own field and enqueues it. cancelCalls cancels both
 * and clears the view, so callbacks that arrive later do nothing. The two validate methods run
 * synchronously, send no request, and only tell the view which rule failed or that the input
 * passed.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.UserService
import ixveria.com.br.meupoema.callbacks.MessageView
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.util.EmailValidator
import ixveria.com.br.meupoema.util.ValidationPatterns

class UserAccountPresenter constructor(context: Context, view: MessageView?) {
    private val context: Context
    private var view: MessageView?
    private val userService: UserService
    /**
     * There is one field per kind of call, and a repeated call overwrites the earlier one, so only
     * the newest can be cancelled.
     */
    private var checkUserNameCall: Call<ReturnObject>? = null
    private var createAccountCall: Call<ReturnObject>? = null
    /**
     * Used as the log tag for the warnings written by createAccount.
     */
    private val Tag: String = UserAccountPresenter::class.java.simpleName

    fun cancelCalls() {
        checkUserNameCall?.cancel()
        createAccountCall?.cancel()
        // Clearing the view after cancelling turns any callback still pending into a no-op.
        view = null
    }

    fun checkUserName(username: String) {
        view?.showMessageLoading(context.getString(R.string.checking))
        // The username is sent as given. Any filtering by validateUsernameFormat happens only if
        // the caller passes the filtered value.
        val checkUserNameCall = userService.checkNickname(username)
        this.checkUserNameCall = checkUserNameCall
        checkUserNameCall.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                view?.hideMessageLoading()
                if (response.isSuccessful) {
                    val returnObject = response.body()
                    if (returnObject != null) {
                        when (returnObject.getValidationCode()) {
                            "NO_ERROR" -> {
                                // The data field holds text: "true" routes to showUsernameTaken
                                // and "false" to onUsernameAvailable. With null or any other
                                // string the view gets no result, although loading is already
                                // hidden.
                                val disponibility: String? = returnObject.getData()
                                if (disponibility != null) {
                                    when (disponibility) {
                                        "true" -> view?.showUsernameTaken(returnObject.getMessage())
                                        "false" -> view?.onUsernameAvailable(returnObject.getMessage())
                                    }
                                }
                            }
                            else -> view?.showAccountError(returnObject.getMessage())
                        }
                    } else {
                        view?.showAccountError(context.getString(R.string.unknow_error_when_check_user_name_disponibility, "NULL_BODY"))
                    }
                } else {
                    view?.showAccountError(context.getString(R.string.unknow_error_when_check_user_name_disponibility, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                view?.hideMessageLoading()
                // A transport failure goes to showSignUpFailure, while server and status errors
                // above go to showAccountError.
                view?.showSignUpFailure(context.getString(R.string.unknow_error_when_check_user_name_disponibility, "RESPONSE_FAIL"))
            }
        })
    }

    fun createAccount(user: SessionUser) {
        view?.showMessageLoading(context.getString(R.string.sending_info_text))
        // The map allows null values, so each getter's result goes in unchanged.
        val params: MutableMap<String, String?> = HashMap()
        params["nickname"] = user.getNickname()
        params["name"] = user.getName()
        params["email"] = user.getEmail()
        params["password"] = user.getPassword()
        params["birtday"] = user.getBirthday()
        val createAccountCall = userService.createUser(params)
        this.createAccountCall = createAccountCall
        createAccountCall.enqueue(object : Callback<ReturnObject> {
            override fun onResponse(call: Call<ReturnObject>, response: Response<ReturnObject>) {
                // Logs the whole response at warn level before it is handled.
                Log.w(Tag, response.toString())
                view?.hideMessageLoading()
                if (response.isSuccessful) {
                    val returnObject = response.body()
                    if (returnObject != null) {
                        when (returnObject.getValidationCode()) {
                            "NO_ERROR" -> view?.showMessageSuccess(returnObject.getMessage())
                            else -> view?.showAccountMessage(returnObject.getMessage())
                        }
                    } else {
                        view?.showAccountMessage(context.getString(R.string.unknow_error_when_create_account, "NULL_BODY"))
                    }
                } else {
                    // The format argument tags the stage, as in checkUserName: null body,
                    // unsuccessful status, or failure.
                    view?.showAccountMessage(context.getString(R.string.unknow_error_when_create_account, "RESPONSE_UNSUCCESSFUL"))
                }
            }

            override fun onFailure(call: Call<ReturnObject>, t: Throwable) {
                // If the throwable has no message, toString logs the text "null".
                Log.w(Tag, t.message.toString())
                view?.hideMessageLoading()
                view?.showMessageError(context.getString(R.string.unknow_error_when_create_account, "RESPONSE_FAIL"))
            }
        })
    }

    fun validateSignUpFields(name: String, birthDate: String, email: String, email_confirm: String,
                             password: String, password_confirm: String) {
        when {
            name.isNullOrEmpty() -> view?.showMessageInfo(context.getString(R.string.type_your_name))
            name.length < 3 -> view?.showMessageInfo(context.getString(R.string.type_valid_name))
            email.isNullOrEmpty() -> view?.showMessageInfo(context.getString(R.string.type_your_email))
            !EmailValidator.isValidEmail(email) -> view?.showMessageInfo(context.getString(R.string.invalid_email))
            email_confirm.isNullOrEmpty() -> view?.showMessageInfo(context.getString(R.string.type_email_confirmation))
            !EmailValidator.isValidEmail(email_confirm) -> view?.showMessageInfo(context.getString(R.string.invalid_email_confirmation))
            email.equals(email_confirm).not() -> view?.showMessageInfo(context.getString(R.string.emails_do_not_match))
            password.isNullOrEmpty() -> view?.showMessageInfo(context.getString(R.string.type_your_password))
            password.length < 6 -> view?.showMessageInfo(context.getString(R.string.password_must_be_at_least_six_digits))
            birthDate.isNullOrEmpty() -> view?.showMessageInfo(context.getString(R.string.choose_birth_date))
            else -> view?.onSignUpFieldsValid()
        }
    }

    fun validateUsernameFormat(username: String) {
        // matches requires the whole string to fit usernamePattern, not just a part of it.
        if (username.matches(ValidationPatterns.usernamePattern.toRegex())) {
            // On success, every run matching nonWordPattern is removed, so onUsernameValid may
            // receive a shorter string than was typed.
            val filtered = username.replace(ValidationPatterns.nonWordPattern.toRegex(), "")
            view?.onUsernameValid(filtered)
        } else {
            view?.showAccountWarning(context.getString(R.string.invalid_user_name))
        }

    }

    init {
        this.context = context
        this.view = view
        // Properties without initializers are assigned here, and the service is created once per
        // presenter.
        userService = ApiClient.createService(UserService::class.java)
    }
}
