package ixveria.com.br.meupoema.callbacks

/**
 * Account detail contract; the empty state may receive a null message.
 */
interface AccountView {
    fun hideAccountDetailLoading()
    fun showAccountDetailEmpty(message: String?)
    fun showAccountDetailError(message: String)
    fun showAccountDetailSuccess(message: String)
    fun showAccountDetailMessage(message: String)
    fun showAccountDetailWarning(message: String)
}
