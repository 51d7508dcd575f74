/*
 * Callbacks for a screen showing a profile's data and its poems. It does not extend PagingView,
 * but it has its own end-reached, show and append calls for loading poems page by page. Each
 * follow callback receives both the follow button and the followers count view, so the implementer
 * can redraw the two together after a follow or unfollow outcome.
 */
package ixveria.com.br.meupoema.callbacks

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData

interface PoemInteractionView {
    fun clearInteraction()
    fun showInteractionLoading()
    fun hideInteractionLoading()
    fun onInteractionEndReached(recyclerView: RecyclerView)
    fun showInteractionPoems(poems: List<Poem>)
    fun appendInteractionPoems(poems: List<Poem>)
    fun showPoemInteraction(data: ProfileData)
    fun showFollowState(follow: Button, count: TextView)
    fun showUnfollowState(follow: Button, count: TextView)
    fun showFollowFailure(message: String, follow: Button, count: TextView)
    fun showFollowError(message: String, follow: Button, count: TextView)
    fun showUnfollowed(message: String, follow: Button, count: TextView)
    fun showFollowed(message: String, follow: Button, count: TextView)
    fun showInteractionMessage(message: String)
    fun showInteractionWarning(message: String)
    fun showInteractionError(message: String)
    fun showInteractionLoadError(message: String)
    fun showInteractionLoadFailure()
    fun showInteractionEmpty()
}
