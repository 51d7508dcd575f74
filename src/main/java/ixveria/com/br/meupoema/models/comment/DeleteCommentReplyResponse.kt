/*
 * Holds a message, a validation code and a payload of any type, each null until assigned.
 */
package ixveria.com.br.meupoema.models.comment

import androidx.annotation.Keep

@Keep
class DeleteCommentReplyResponse {
    var message: String? = null
    var validationCode: String? = null
    /**
     * Typed Any?, so callers must check or cast it before using it as a specific type.
     */
    var data: Any? = null

    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
