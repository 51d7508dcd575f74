package ixveria.com.br.meupoema.callbacks

/**
 * Validation flow contract: step changes, code display, and messages of each severity.
 */
interface ValidationView {
    fun onValidationStep(step: Int)
    fun showValidationCode(code: Int)
    fun showValidationMessage(message: String)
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
