/*
 * Holds a message, a validation code and a list of CommentReply items, all null until assigned.
 */
package ixveria.com.br.meupoema.models.comment

import androidx.annotation.Keep

@Keep
class CommentReplyListResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: List<CommentReply>? = null

    /**
     * Builds the text by plain concatenation, so an unset field shows as null inside the quotes.
     */
    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
