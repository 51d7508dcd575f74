/*
 * Callbacks for a poem detail screen: the poem, a count, errors, messages and hiding its loader.
 */
package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.Poem

interface PoemDetailView {
    fun showPoemDetail(poem: Poem)
    fun showPoemCount(amount: Int)
    fun showPoemDetailError(message: String)
    fun showPoemDetailMessage(message: String)
    fun hidePoemDetailLoading()
}
