/*
 * Callback that ComposeOptionsSheet calls when its audio button is tapped, just before the sheet
 * dismisses itself.
 */
package ixveria.com.br.meupoema.bottomsheet

interface ComposeAudioListener {
    fun onAudioSelected()
}
