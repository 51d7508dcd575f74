/*
 * Shared show listener that forces the compose options bottom sheet into the expanded state.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ixveria.com.br.meupoema.R

// Opens the compose options sheet fully expanded once its dialog is shown
internal class ComposeSheetExpander : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        val d = dialog as BottomSheetDialog

        // design_bottom_sheet is the Material library's id for the sheet container inside a
        // BottomSheetDialog; the behavior is attached to that view.
        val bottomSheetInternal: View? = d.findViewById(R.id.design_bottom_sheet)

        val behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    companion object {
        /**
         * One shared instance serves every sheet, because the class keeps no state.
         */
        val instance = ComposeSheetExpander()
    }
}
