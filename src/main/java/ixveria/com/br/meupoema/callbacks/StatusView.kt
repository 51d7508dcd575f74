package ixveria.com.br.meupoema.callbacks

/**
 * Generic contract for loading, empty, error and message states.
 */
interface StatusView {
    fun showStatusLoading()
    fun hideStatusLoading()
    fun showStatusError(message: String)
    fun showStatusEmpty()
    fun showStatusMessage(message: String)
}
