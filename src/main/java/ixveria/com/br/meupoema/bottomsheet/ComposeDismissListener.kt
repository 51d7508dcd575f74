/*
 * Callback that ComposeOptionsSheet calls from onDismiss after any dismissal of its dialog.
 */
package ixveria.com.br.meupoema.bottomsheet

interface ComposeDismissListener {
    fun onDismissed()
}
