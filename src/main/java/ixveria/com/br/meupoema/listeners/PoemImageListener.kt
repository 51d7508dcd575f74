package ixveria.com.br.meupoema.listeners

import android.view.View
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callback for a tap on a poem image, passing the tapped view.
 */
interface PoemImageListener {
    fun onPoemImageTapped(data: ProfileData, imageView: View)
}
