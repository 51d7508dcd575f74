/*
 * Serializable holder of mday, mon, month and year values, which stay 0 or null until assigned.
 */
package ixveria.com.br.meupoema.models

import java.io.Serializable

class ServerDate : Serializable {
    var mday: Int = 0
    var mon: Int = 0
    var month: String? = null
    var year: Int = 0

    override fun toString(): String {
        return "ServerDate(mday=" + mday + ", mon=" + mon + ", month=" + month + ", year=" + year + ")"
    }
}
