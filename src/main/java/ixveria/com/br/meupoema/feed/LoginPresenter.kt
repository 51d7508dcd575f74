/*
 * Drives the login screen by checking the form, fetching a Firebase push token, then posting
 * e-mail, password and token through the Retrofit UserService and reporting the outcome to the
 * LoginView. The expected order is validateInput, which calls onLoginInputValid, then
 * fetchPushToken, which disables the login button, then login with the token the view received.
 * Every error path turns the button back on, while success leaves it off and loads the session
 * user for analytics. destroy cancels any pending call and drops the view so late callbacks reach
 * nothing.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.messaging.FirebaseMessaging
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.analytics.EventTracker
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.UserService
import ixveria.com.br.meupoema.callbacks.LoginView
import ixveria.com.br.meupoema.models.response.LoginResponse
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.util.EmailValidator

class LoginPresenter(private val context: Context, private var view: LoginView?) {

    private val apiService: UserService = ApiClient.createService(UserService::class.java)

    /**
     * This is lateinit because it is only assigned in login, and destroy checks isInitialized so
     * calling it before any login does not throw.
     */
    private lateinit var loginCall: Call<LoginResponse>

    fun destroy(){
        if (::loginCall.isInitialized) loginCall.cancel()
        view = null
    }

    fun fetchPushToken(){
        view?.showLoginProgress("Criando Token...")
        view?.setLoginButtonEnabled(false)
        // Success, failure and cancellation all end in onPushTokenFetched, so the view hears back
        // whatever the task's outcome; on failure or cancel it gets an empty token instead of an
        // error.
        FirebaseMessaging.getInstance().token.addOnSuccessListener(OnSuccessListener<String> { notification_token ->

            view?.onPushTokenFetched(notification_token)

        }).addOnFailureListener(OnFailureListener { e ->

            // Erro ao obter token FCM
            view?.onPushTokenFetched("")
        }).addOnCanceledListener(OnCanceledListener {
            // Tarefa abortada para obter token FCM
            view?.onPushTokenFetched("")
        })
    }

    fun login(email: String, password: String, notification_token: String){

        view?.showLoginProgress(context.getString(R.string.entrando))

        val params = HashMap<String, String>()
        params["email"] = email
        params["password"] = password
        params["notification_token"] = notification_token

        loginCall = apiService.login(params)

        loginCall.enqueue(object : Callback<LoginResponse> {

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // resetLoginTitle runs on every response, including errors, before the outcome is
                // known.
                view?.resetLoginTitle()

                // Three failure cases are told apart in the warning: a validation code other than
                // NO_ERROR shows the server message, a missing body shows NULL_BODY, and a non-2xx
                // status shows RESPONSE_UNSUCCESSFUL.
                if (response.isSuccessful) {

                    val responseBody = response.body()

                    if (responseBody != null) {

                        val validationCode = responseBody.validationCode

                        if (validationCode != "NO_ERROR") {

                            view?.setLoginButtonEnabled(true)

                            val message = responseBody.message

                            view?.showLoginWarning(message!!)

                            EventTracker(context).logEvent(null, "login_error", responseBody.message)

                        } else {

                            view?.onLoginSuccess(responseBody)

                            // The session user is built from the response data after
                            // onLoginSuccess and here only serves as the user tagged on the
                            // login_success event.
                            val sessionUser = SessionManager(responseBody.data).loadUser()

                            EventTracker(context).logEvent(sessionUser, "login_success")
                        }

                    } else {
                        view?.setLoginButtonEnabled(true)

                        view?.showLoginWarning(context.getString(R.string.unknow_login_error, "NULL_BODY"))
                    }

                } else {

                    view?.setLoginButtonEnabled(true)

                    view?.showLoginWarning(context.getString(R.string.unknow_login_error, "RESPONSE_UNSUCCESSFUL"))

                    EventTracker(context).logEvent(null, "login_error", response.message())
                }
            }

            // Transport errors and cancelled calls land here, so this branch covers the case where
            // no response arrives at all. The error goes to showLoginMessage rather than
            // showLoginWarning, tagged RESPONSE_FAIL, and the throwable's message is logged.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                view?.setLoginButtonEnabled(true)
                view?.resetLoginTitle()

                view?.showLoginMessage(context.getString(R.string.unknow_login_error, "RESPONSE_FAIL"))

                EventTracker(context).logEvent(null, "login_error", t.message)
            }

        })
    }

    fun validateInput(email: String, password: String){

        val responseMsg: String

        // Checks run in order and only the first failing rule is reported, so an empty e-mail
        // hides any password problem. All messages go to showLoginInputError.
        when {
            email.isEmpty() -> {
                responseMsg = "Digite seu e-mail!"
                view?.showLoginInputError(responseMsg)
            }
            !EmailValidator.isValidEmail(email) -> {
                responseMsg = "E-mail inválido!"
                view?.showLoginInputError(responseMsg)
            }
            password.isEmpty() -> {
                responseMsg = "Digite uma senha!"
                view?.showLoginInputError(responseMsg)
            }
            // For example, a five-character password passes the empty check but fails here, while
            // six or more characters reach onLoginInputValid.
            password.length < 6 -> {
                responseMsg = "Senha deve ter no mínimo 6 digitos!"
                view?.showLoginInputError(responseMsg)
            }
            else -> view?.onLoginInputValid()
        }
    }
}
