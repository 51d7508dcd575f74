/*
 * Wraps one BlueHeartStatus together with a message and a validation code, and each starts null.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep
import ixveria.com.br.meupoema.models.BlueHeartStatus

@Keep
class BlueHeartStatusResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: BlueHeartStatus? = null

    /**
     * Uses the ApiResponse label and quotes each value, printing null for any that are unset.
     */
    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
