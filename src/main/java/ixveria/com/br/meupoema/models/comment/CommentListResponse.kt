/*
 * Holds a message, a validation code and a list of Comment items, and every field starts null.
 */
package ixveria.com.br.meupoema.models.comment

import androidx.annotation.Keep

@Keep
class CommentListResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: List<Comment>? = null

    /**
     * The label reads ApiResponse whatever the class is, and a null field prints as the text null.
     */
    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
