package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError

/**
 * Paged poem contract; lists hold mixed item types with extras, and failures report the raw
 * request error, with the page number when a single page failed.
 */
interface PoemsPagerView {
    fun onPoemsPageChanged(page: Int)
    fun showPoemsPageLoading()
    fun hidePoemsPageLoading()
    fun showPoemsPage(poems: List<Any>, extras: ArrayList<Any>)
    fun appendPoemsPage(poems: List<Any>, extras: ArrayList<Any>)
    fun showPoemsPagerError(message: String)
    fun setPoemsPagerAdapter(adapter: RecyclerView)
    fun clearPoemsPager()
    fun showPoemsPageError(message: String, page: Int)
    fun onPoemsLoadFailed(error: VolleyError)
    fun onPoemsPageLoadFailed(error: VolleyError, page: Int)
}
