package ixveria.com.br.meupoema.callbacks

/**
 * Contract for the audio poem check: its result, and loading, empty, error and message states.
 */
interface StatusView {
    fun onAudioPoemAvailable()
    fun hideStatusLoading()
    fun showStatusError(message: String)
    fun showStatusEmpty()
    fun showStatusMessage(message: String)
}
