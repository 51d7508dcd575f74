/*
 * Wraps one SessionUser with a message and a validation code, each null until assigned.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep
import ixveria.com.br.meupoema.models.SessionUser

@Keep
class SessionDataResponse {
    var message: String? = null
    var validationCode: String? = null
    /**
     * This field is nullable, so readers must handle a response where it was never set.
     */
    var data: SessionUser? = null

    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
