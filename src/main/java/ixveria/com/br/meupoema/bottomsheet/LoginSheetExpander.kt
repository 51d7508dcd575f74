/*
 * Shared show listener that forces the login bottom sheet into the expanded state.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ixveria.com.br.meupoema.R

// Opens the login sheet fully expanded once its dialog is shown
internal class LoginSheetExpander : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        val d = dialog as BottomSheetDialog
        // design_bottom_sheet is the Material id of the sheet container inside a
        // BottomSheetDialog.
        val bottomSheetInternal: View? = d.findViewById(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    companion object {
        /**
         * A single stateless instance is shared by every LoginSheet.
         */
        val instance = LoginSheetExpander()
    }
}
