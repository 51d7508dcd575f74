package ixveria.com.br.meupoema.callbacks

/**
 * Poem send and edit contract; each outcome has its own callback.
 */
interface ProfileSettingsView {
    fun showSettingsSaveError(message: String)
    fun showPoemUpdated(message: String)
    fun showUsernameError(message: String)
    fun showBioError(message: String)
    fun showAvatarError(message: String)
    fun showProfileEditLoading()
    fun hideProfileEditLoading()
    fun showProfileEditMessage(message: String)
    fun showProfileEditWarning(message: String)
    fun showPoemSent(message: String)
    fun showAudioPoemSent(message: String)
}
