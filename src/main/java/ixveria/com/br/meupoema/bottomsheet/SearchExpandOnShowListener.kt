/*
 * Makes the search filter BottomSheetDialog open fully expanded on show by setting its container's
 * BottomSheetBehavior state to expanded.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ixveria.com.br.meupoema.R

internal object SearchExpandOnShowListener : DialogInterface.OnShowListener {
    //open dialog at expand state
    override fun onShow(dialog: DialogInterface?) {
        // The cast throws for any dialog other than a BottomSheetDialog, and the !! throws if the
        // container view is absent.
        val bottomSheet =
            (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
