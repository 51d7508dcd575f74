package ixveria.com.br.meupoema.callbacks

/**
 * Settings screen contract for the outcome of sending the updated FCM token.
 */
interface SettingsView {
    fun onSendUpdatedFcmTokenFail()
    fun onSendUpdatedFcmTokenSuccess(fcmToken: String)
    fun onSendUpdatedFcmTokenError(message: String)
}
