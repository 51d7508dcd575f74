package ixveria.com.br.meupoema.listeners

import ixveria.com.br.meupoema.models.MediaFile

/**
 * Callback raised when delete is chosen in a media file's options menu.
 */
interface ProfileSelectListener {
    fun onFileDeleteClicked(file: MediaFile)
}
