package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError

/**
 * Paged poem contract; lists hold mixed item types with extras, and failures report the raw
 * request error, with the paging offset when a first or refreshed page failed.
 */
interface PoemsPagerView {
    fun onPoemsPageChanged(page: Int)
    fun showPoemsPageLoading()
    fun hidePoemsPageLoading()
    fun appendPoemsPage(poems: List<Any>, extras: ArrayList<Any>)
    fun showPoemsPage(poems: List<Any>, extras: ArrayList<Any>)
    fun showPoemsPagerError(message: String)
    fun onPoemsPagerEndReached(recyclerView: RecyclerView)
    fun clearPoemsPager()
    fun showPoemsPageError(message: String, offset: Int)
    fun onPoemsLoadFailed(error: VolleyError)
    fun onPoemsPageLoadFailed(error: VolleyError, offset: Int)
}
