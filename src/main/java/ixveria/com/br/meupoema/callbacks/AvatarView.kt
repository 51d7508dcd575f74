/*
 * Callback that hands a decoded avatar Bitmap to the screen showing it.
 */
package ixveria.com.br.meupoema.callbacks

import android.graphics.Bitmap

interface AvatarView {
    fun showAvatar(bitmap: Bitmap)
}
