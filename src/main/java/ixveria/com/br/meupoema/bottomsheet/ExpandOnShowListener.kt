/*
 * Expands a BottomSheetDialog fully when it is shown, by finding the sheet's container view and
 * setting its BottomSheetBehavior state. Being a stateless object, one instance can serve any
 * number of dialogs.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ixveria.com.br.meupoema.R

internal object ExpandOnShowListener : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        // Retrieve the bottom sheet view of the dialog
        val parentView = (dialogInterface as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
        // The cast above and this !! throw unless the dialog is a BottomSheetDialog whose layout
        // has a design_bottom_sheet view.
        val bottomSheetBehavior = BottomSheetBehavior.from<View>(parentView!!)
        // Expand the view by default
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

}
