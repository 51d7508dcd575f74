package ixveria.com.br.meupoema.listeners

import android.widget.ImageView
import ixveria.com.br.meupoema.models.AdSuggestion

/**
 * Callbacks for a loaded profile suggestion and a tap on its avatar.
 */
interface ProfileLoadListener {
    fun onProfileLoaded(profile: AdSuggestion)
    fun onAvatarClicked(poemImage: ImageView)
}
