/*
 * Wraps a single AnnualRetrospective with a message and a validation code, all null until set.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep
import ixveria.com.br.meupoema.models.AnnualRetrospective

/**
 * Keep stops code shrinking from removing or renaming the class and its members.
 */
@Keep
class AnnualRetrospectiveResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: AnnualRetrospective? = null

    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
