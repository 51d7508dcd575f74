/*
 * Callbacks for a paged favorite poems list. showFavoritePoems takes the response for the whole
 * list and appendFavoritePoems the response for the next page, with end-reached, empty and message
 * states.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.response.PoemListResponse

interface FavoritePoemsView : PagingView {
    fun onFavoritePoemsEndReached(recyclerView: RecyclerView)
    fun appendFavoritePoems(response: PoemListResponse)
    fun showFavoritePoems(response: PoemListResponse)
    fun showFavoritesEmpty(message: String)
    fun showFavoritesError(message: String)
    fun showFavoritesWarning(message: String)
    fun showFavoritesMessage(message: String)
}
