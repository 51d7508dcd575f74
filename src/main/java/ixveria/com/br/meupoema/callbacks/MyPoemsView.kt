/*
 * Callbacks for a paged list of the user's own poems. Both show and append take the whole
 * response, and the list adds end-reached, empty and message states.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.response.PoemListResponse

interface MyPoemsView : PagingView {
    fun onMyPoemsEndReached(recyclerView: RecyclerView)
    fun showMyPoems(response: PoemListResponse)
    fun appendMyPoems(response: PoemListResponse)
    fun showMyPoemsEmpty(message: String)
    fun showMyPoemsError(message: String)
    fun showMyPoemsWarning(message: String)
    fun showMyPoemsMessage(message: String)
}
