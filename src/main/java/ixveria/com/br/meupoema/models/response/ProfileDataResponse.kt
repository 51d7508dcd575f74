/*
 * Wraps a single ProfileData with a message and a validation code, all null until set.
 */
package ixveria.com.br.meupoema.models.response

import androidx.annotation.Keep
import ixveria.com.br.meupoema.models.ProfileData

/**
 * Keep shields the class and its members from removal or renaming during code shrinking.
 */
@Keep
class ProfileDataResponse {
    var message: String? = null
    var validationCode: String? = null
    var data: ProfileData? = null

    override fun toString(): String {
        return "ApiResponse{" +
                "message='" + message + '\''.toString() +
                ", validationCode='" + validationCode + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

}
