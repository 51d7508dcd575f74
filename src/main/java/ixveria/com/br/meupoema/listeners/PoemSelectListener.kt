package ixveria.com.br.meupoema.listeners

import ixveria.com.br.meupoema.models.ProfileData

/**
 * Callback raised when a mentioned profile is tapped in the mention list.
 */
interface PoemSelectListener {
    fun onMentionClicked(profile: ProfileData)
}
