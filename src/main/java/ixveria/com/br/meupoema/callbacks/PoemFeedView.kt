/*
 * Callbacks for a paged poem feed that extends PagingView; each of its four message callbacks
 * accepts a null message.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.Poem

interface PoemFeedView : PagingView {
    fun onFeedEndReached(recyclerView: RecyclerView)
    fun showFeedPoems(poems: List<Poem>)
    fun appendFeedPoems(poems: List<Poem>)
    fun showFeedError(message: String?)
    fun showFeedWarning(message: String?)
    fun showFeedEmpty(message: String?)
    fun showFeedMessage(message: String?)
}
