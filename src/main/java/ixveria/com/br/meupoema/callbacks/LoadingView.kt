/*
 * Callback pair that shows and hides a loading dialog.
 */
package ixveria.com.br.meupoema.callbacks

interface LoadingView {
    fun showLoadingDialog()
    fun hideLoadingDialog()
}
