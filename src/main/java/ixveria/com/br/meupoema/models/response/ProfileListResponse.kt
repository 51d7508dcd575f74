/*
 * Wraps a list of ProfileData with a message and a validation code; the list starts null rather
 * than empty.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep
import ixveria.com.br.meupoema.models.ProfileData

@Keep
class ProfileListResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: List<ProfileData>? = null

    /**
     * The output starts with ApiResponse and quotes each value, including the whole list.
     */
    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
