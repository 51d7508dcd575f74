/*
 * Shows the likes list for one poem by packing a localized title and the poem into the arguments
 * of a new ProfileListBottomSheet.
 */
package ixveria.com.br.meupoema.util

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.bottomsheet.ProfileListBottomSheet
import ixveria.com.br.meupoema.models.Poem

/**
 * Opens the bottom sheet listing the people who liked a poem.
 */
object LikesSheetLauncher {

    /**
     * Each call creates a fresh sheet, and the tag "ViewLikesBottomSheet" lets fragmentManager
     * find it later.
     */
    fun showLikesSheet(context: Context, fragmentManager: FragmentManager, poemObject: Poem) {
        val bundle = Bundle().apply {
            putString("title", context.resources.getString(R.string.pessoas_quer_curtiram_este_poema))
            putParcelable("poemObject", poemObject)
        }

        ProfileListBottomSheet().apply {
            arguments = bundle
        }.show(fragmentManager, "ViewLikesBottomSheet")
    }
}
