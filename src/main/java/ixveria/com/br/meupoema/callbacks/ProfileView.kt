/*
 * Callbacks for a profile's poem list. It does not extend PagingView and instead has its own
 * end-reached, append, show and clear calls.
 */
package ixveria.com.br.meupoema.callbacks

import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.Poem

interface ProfileView {
    fun onProfileEndReached(recyclerView: RecyclerView)
    fun appendProfilePoems(poems: List<Poem>)
    fun showProfilePoems(poems: List<Poem>)
    fun showProfileError(message: String)
    fun showProfileWarning(message: String)
    fun showProfileMessage(message: String)
    fun showProfileLoadError(message: String)
    fun hideProfileLoading()
    fun clearProfile()
}
