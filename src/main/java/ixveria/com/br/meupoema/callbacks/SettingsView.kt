package ixveria.com.br.meupoema.callbacks

/**
 * Settings screen contract for loading, message and error states.
 */
interface SettingsView {
    fun showSettingsLoading()
    fun showSettingsMessage(message: String)
    fun showSettingsError(message: String)
}
