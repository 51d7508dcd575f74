package ixveria.com.br.meupoema.listeners

import android.view.View
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callback for a tap on a profile in a list, passing the tapped view.
 */
interface PoemImageListener {
    fun onProfileClicked(data: ProfileData, view: View)
}
