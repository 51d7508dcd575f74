package ixveria.com.br.meupoema.listeners

import android.widget.Button
import android.widget.TextView

/**
 * Follow button and followers count callbacks; the button and counter views are passed so the
 * row can be redrawn.
 */
interface FollowButtonListener {
    fun onUnfollowClicked(button: Button, followersCount: TextView)
    fun onFollowersClicked()
    fun onFollowClicked(button: Button, followersCount: TextView)
}
