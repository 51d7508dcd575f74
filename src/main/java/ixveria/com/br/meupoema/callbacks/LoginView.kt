package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.response.LoginResponse

/**
 * Login screen contract; email and password errors are separate so each can be shown on its own
 * field.
 */
interface LoginView {
    fun showLoginLoading()
    fun hideLoginLoading()
    fun onLoginSuccess(response: LoginResponse)
    fun showLoginMessage(message: String)
    fun showLoginError(message: String)
    fun showLoginWarning(message: String)
    fun showLoginEmailError(message: String)
    fun showLoginPasswordError(message: String)
    fun setLoginButtonEnabled(enabled: Boolean)
}
