/*
 * Wraps one Poem with a message and a validation code, each null until a value is assigned.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep
import ixveria.com.br.meupoema.models.Poem

@Keep
class PoemResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: Poem? = null

    /**
     * A null Poem shows as 'null' in the output.
     */
    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
