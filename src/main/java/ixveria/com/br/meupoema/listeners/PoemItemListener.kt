package ixveria.com.br.meupoema.listeners

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callbacks for a poem row; position identifies the row, and the counter views let the implementer
 * refresh the stats in place.
 */
interface PoemItemListener {
    fun onPoemLiked(poem: Poem)
    fun onPoemStatsClicked(poem: Poem, position: Int, counterIcon: ImageView, counterText: TextView)
    fun onPoemImageClicked(poemImage: ImageView, poem: Poem, position: Int)
    fun onPoemActionClicked(data: ProfileData, view: View)
    fun onPoemMenuClicked(poem: Poem, position: Int)
}
