/*
 * Makes a BottomSheetDialog open fully expanded: when the dialog is shown, it finds the Material
 * sheet container view, takes its BottomSheetBehavior and sets the expanded state.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ixveria.com.br.meupoema.R

internal object ProfileExpandOnShowListener : DialogInterface.OnShowListener {
    //open dialog at expand state
    override fun onShow(dialog: DialogInterface?) {
        // The cast throws if this listener is attached to a dialog that is not a
        // BottomSheetDialog.
        val bottomSheet =
            (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
