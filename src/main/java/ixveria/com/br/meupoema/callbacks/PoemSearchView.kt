/*
 * Callbacks for paged poem search results. showPoemSearchResults receives the page number along
 * with the response, while appendPoemSearchResults takes only the response.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.response.PoemListResponse

interface PoemSearchView : PagingView {
    fun onPoemSearchEndReached(recyclerView: RecyclerView)
    fun showPoemSearchResults(response: PoemListResponse, page: Int)
    fun appendPoemSearchResults(response: PoemListResponse)
    fun showPoemSearchEmpty(message: String)
    fun showPoemSearchError(message: String)
    fun showPoemSearchWarning(message: String)
    fun showPoemSearchMessage(message: String)
}
