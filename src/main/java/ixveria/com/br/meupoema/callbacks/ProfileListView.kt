/*
 * Callbacks for a paged list of profiles. Both show and append take the whole ProfileListResponse,
 * with end-reached, empty and message states.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.response.ProfileListResponse

interface ProfileListView : PagingView {
    fun onProfileListEndReached(recyclerView: RecyclerView)
    fun appendProfileList(response: ProfileListResponse)
    fun showProfileList(response: ProfileListResponse)
    fun showProfileListEmpty(message: String)
    fun showProfileListError(message: String)
    fun showProfileListWarning(message: String)
    fun showProfileListMessage(message: String)
}
