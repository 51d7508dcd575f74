package ixveria.com.br.meupoema.listeners

import android.view.View
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callbacks for the follow button and the avatar on a profile suggestion card.
 */
interface PoemActionListener {
    fun onSuggestionFollowClicked(data: ProfileData, position: Int)
    fun onSuggestionAvatarClicked(data: ProfileData, view: View)
}
