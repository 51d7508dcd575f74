package ixveria.com.br.meupoema.listeners

import ixveria.com.br.meupoema.models.MediaFile

/**
 * Callback raised when a media file is chosen as profile content.
 */
interface ProfileSelectListener {
    fun onProfileSelected(media: MediaFile)
}
