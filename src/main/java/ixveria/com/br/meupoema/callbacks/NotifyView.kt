/*
 * Callbacks that report a notification action's error or plain message.
 */
package ixveria.com.br.meupoema.callbacks

interface NotifyView {
    fun showNotifyError(message: String)
    fun showNotifyMessage(message: String)
}
