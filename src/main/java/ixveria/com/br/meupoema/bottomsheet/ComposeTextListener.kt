/*
 * Callback that ComposeOptionsSheet calls when its text button is tapped, just before the sheet
 * dismisses itself.
 */
package ixveria.com.br.meupoema.bottomsheet

interface ComposeTextListener {
    fun onTextSelected()
}
