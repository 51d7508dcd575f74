/*
 * Decides whether the retrospective is due: DateHelper must report more than zero years since the
 * logged user's cadDate year, and the current month must be 12.
 */
package ixveria.com.br.meupoema.util

import android.content.Context
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser

class RetrospectiveGate(private val context: Context) {
    private val sessionUserData: SessionUser? = UserSession.getInstance().getLoggedUser(context)

    val isRetrospectiveDue: Boolean
        get() = RetrospectiveGate(context).hasPastCadDate() && DateHelper().currentMonth() == 12

    fun hasPastCadDate(): Boolean {
        val dateHelper = DateHelper()
        // Requires a logged user; with none, !! throws NullPointerException.
        val cadDate = sessionUserData!!.getCadDate()
        // O ano é a terceira parte da data reformatada
        val cadDateYear = dateHelper.reformatDate(cadDate).split("/")[2].toInt()

        return DateHelper().yearsSince(cadDateYear) > 0
    }
}
