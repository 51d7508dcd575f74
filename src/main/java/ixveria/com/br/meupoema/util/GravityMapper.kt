/*
 * Maps an alignment code to a top-anchored Android gravity; "AL" starts, "AR" ends, anything else
 * including null centers horizontally.
 */
package ixveria.com.br.meupoema.util

import android.view.Gravity

object GravityMapper {

    fun toGravity(alignmentCode: String?): Int {
        return when (alignmentCode) {
            "AC" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "AL" -> Gravity.TOP or Gravity.START
            "AR" -> Gravity.TOP or Gravity.END
            else -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
    }
}
