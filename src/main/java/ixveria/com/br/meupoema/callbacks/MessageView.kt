package ixveria.com.br.meupoema.callbacks

/**
 * Only hideMessageLoading must be implemented; the other callbacks default to doing nothing, so
 * implementers override just the ones they need.
 */
interface MessageView {
    fun hideMessageLoading()
    fun showMessageError(message: String) {}

    fun showAccountError(message: String) {}
    fun showAccountWarning(message: String) {}
    fun showMessageInfo(message: String) {}
    fun showMessageSuccess(message: String) {}
    fun showAccountMessage(message: String) {}
    fun showSignUpFailure(message: String) {}
    fun onSignUpFieldsValid() {}
    fun showUsernameTaken(message: String) {}
    fun onUsernameAvailable(message: String) {}
    fun onUsernameValid(username: String) {}
    fun showMessageLoading(message: String) {}
}
