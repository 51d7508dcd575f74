/*
 * Holds an owner's blue heart amount, total amount and last update text as a Serializable object,
 * with a toString that prints all five fields.
 */
package ixveria.com.br.meupoema.models

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class BlueHeartStatus : Serializable {
    var id = 0
    var ownerId = 0
    var amount = 0
    var totalAmount = 0
    var lastUpdate: String? = null

    override fun toString(): String {
        return ("BlueHeartStatus{id=" + id + ", ownerId=" + ownerId + ", amount=" + amount + ", totalAmount="
                + totalAmount + ", lastUpdate='" + lastUpdate + '\'' + '}')
    }
}
