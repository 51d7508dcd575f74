package ixveria.com.br.meupoema.listeners

import android.view.View
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callbacks for the comment and share actions on a poem.
 */
interface PoemActionListener {
    fun onPoemCommentsClicked(data: ProfileData, position: Int)
    fun onPoemShareClicked(data: ProfileData, view: View)
}
