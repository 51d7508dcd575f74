package ixveria.com.br.meupoema.callbacks

/**
 * Profile edit contract; per-field errors let each message be shown beside its field.
 */
interface ProfileSettingsView {
    fun showSettingsSaveError(message: String)
    fun showNameError(message: String)
    fun showUsernameError(message: String)
    fun showBioError(message: String)
    fun showAvatarError(message: String)
    fun showProfileEditLoading()
    fun hideProfileEditLoading()
    fun showProfileEditMessage(message: String)
    fun showProfileEditWarning(message: String)
    fun showProfileEditError(message: String)
    fun showProfileEditSuccess(message: String)
}
