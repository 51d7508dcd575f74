/*
 * Holds a message, a validation code and a string payload, each null until assigned.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep

@Keep
class FcmTokenResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: String? = null

    /**
     * Null values appear as the text null, because concatenation converts them.
     */
    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
