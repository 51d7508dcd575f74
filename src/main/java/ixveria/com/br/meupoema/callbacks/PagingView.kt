/*
 * Paging callbacks shared by list contracts: reset paging, and report which page loaded.
 */
package ixveria.com.br.meupoema.callbacks

interface PagingView {
    fun onPagingReset()
    fun onPageLoaded(page: Int)
}
