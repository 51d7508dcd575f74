/*
 * Defines a dialog button listener that does nothing when clicked.
 */
package ixveria.com.br.meupoema.activities

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
