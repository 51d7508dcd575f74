/*
 * Implementers receive one callback per message severity, from hint to field error, plus clear and
 * hide calls.
 */
package ixveria.com.br.meupoema.callbacks

/**
 * Account settings contract: subscription changes, deactivation, and messages of each severity.
 */
interface ValidationView {
    /**
     * Both subscription callbacks receive the notification setting as an Int rather than a
     * Boolean.
     */
    fun onUnsubscribed(receiveNotifications: Int)
    fun onSubscribed(receiveNotifications: Int)
    fun onAccountDeactivated(message: String)
    fun showValidationHint(message: String)
    fun showValidationNotice(message: String)
    fun showValidationInfo(message: String)
    fun showValidationSuccess(message: String)
    fun showValidationWarning(message: String)
    fun showValidationError(message: String)
    fun showValidationFieldError(message: String)
    fun clearValidation()
    fun hideValidation()
}
