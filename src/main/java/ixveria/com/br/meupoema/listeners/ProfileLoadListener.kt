package ixveria.com.br.meupoema.listeners

import android.widget.ImageView
import ixveria.com.br.meupoema.models.AdSuggestion

/**
 * Callbacks for taps on an ad card: its product button and its options menu button.
 */
interface ProfileLoadListener {
    fun onAdProductClicked(ad: AdSuggestion)
    fun onAdOptionsClicked(button: ImageView)
}
