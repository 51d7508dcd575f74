/*
 * Abbreviates an integer count as a locale-formatted, truncated number followed by a space and a
 * unit suffix; for example, 12345 gives "12 Mil" and 2500000 gives "2 Mi".
 */
package ixveria.com.br.meupoema.util

import java.text.NumberFormat

object NumberAbbreviator {

    fun abbreviate(value: Int): String {
        var number = value
        var suffix = ""

        // Values 0..999 skip this block and keep an empty suffix, so 999 gives "999 "; negative
        // values reach the final else and become 0.
        if (number < 0 || 999 < number) {
            if (1000 <= number && 999999 >= number) {
                suffix = "Mil"
                number /= 1000
            } else if (1000000 <= number && 999999999 >= number) {
                suffix = "Mi"
                number /= 1000000
            } else {
                val longNumber = number.toLong()
                if (1000000000 <= longNumber && 999999999999L >= longNumber) {
                    suffix = "Bi"
                    number /= 1000000000
                } else if (longNumber >= 1000000000000L) {
                    suffix = "T"
                    number /= 1000000000000L.toInt()
                } else {
                    number = 0
                }
            }
        }

        val result = "${NumberFormat.getIntegerInstance().format(number)} $suffix"
        return result.ifEmpty { "0" }
    }
}
