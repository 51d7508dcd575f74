package ixveria.com.br.meupoema.listeners

import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callback raised when a poem entry is chosen from a list.
 */
interface PoemSelectListener {
    fun onPoemSelected(profile: ProfileData)
}
