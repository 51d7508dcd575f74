/*
 * Click callbacks for a poem row. The like call passes the counter icon and text views so the
 * implementer can update them in place, and several calls pass the row position.
 */
package ixveria.com.br.meupoema.listeners

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData

interface PoemItemListener {
    fun onPoemCommentsClicked(poem: Poem)
    fun onPoemLikeClicked(poem: Poem, position: Int, counterIcon: ImageView, counterText: TextView)
    fun onPoemOptionsClicked(optionsButton: ImageView, poem: Poem, position: Int)
    fun onPoemAvatarClicked(data: ProfileData, view: View)
    fun onAudioPoemClicked(poem: Poem, position: Int)
}
