package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.response.LoginResponse

/**
 * Login screen contract; the push token step, the progress title and each message kind have their
 * own callback.
 */
interface LoginView {
    fun resetLoginTitle()
    fun onLoginInputValid()
    fun onLoginSuccess(response: LoginResponse)
    fun showLoginMessage(message: String)
    fun onPushTokenFetched(token: String)
    fun showLoginWarning(message: String)
    fun showLoginInputError(message: String)
    fun showLoginProgress(message: String)
    fun setLoginButtonEnabled(enabled: Boolean)
}
