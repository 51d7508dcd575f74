package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Poem list contract; show and append receive mixed item types with extras and the latest poem id,
 * and failures pass the raw request error.
 */
interface PoemListView {
    fun onPoemListEndReached(recyclerView: RecyclerView)
    fun clearPoemList()
    fun showPoemListLoading()
    fun onPoemListSessionExpired()
    fun showPoemList(poems: List<ProfileData>)
    fun showPoemListPage(poems: List<Any>, extras: ArrayList<Any>, latestPoemId: Int)
    fun onPoemListPageChanged(page: Int)
    fun showPoemListMessage(message: String)
    fun showPoemListError(message: String)
    fun onPoemListFailed(error: VolleyError)
    fun onPoemListRequestFailed(error: VolleyError)
    fun appendPoemListPage(poems: List<Any>, extras: ArrayList<Any>, latestPoemId: Int)
}
