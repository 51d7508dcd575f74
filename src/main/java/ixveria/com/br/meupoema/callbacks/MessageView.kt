package ixveria.com.br.meupoema.callbacks

/**
 * Only loading and error must be implemented; the session callbacks default to doing nothing, so
 * implementers override just the ones they need.
 */
interface MessageView {
    fun showMessageLoading()
    fun showMessageError(message: String)

    fun showSessionError(message: String) {}
    fun showSessionWarning(message: String) {}
    fun showSessionInfo(message: String) {}
    fun showSessionSuccess(message: String) {}
    fun showSessionMessage(message: String) {}
    fun showSessionFailure(message: String) {}
    fun hideSessionLoading() {}
    fun showSessionEmpty(message: String) {}
    fun showSessionLoadError(message: String) {}
    fun showSessionUsername(username: String) {}
    fun showSessionNotice(message: String) {}
}
