package ixveria.com.br.meupoema.models

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Kept from shrinking so its field names survive serialization.
 */
@Keep
class AnnualRetrospective : Serializable {
    /** Data enviada pelo servidor.  */
    var serverDate: ServerDate? = null

    /** Total de poemas enviados pela conta do usuário. */
    var totalSentPoems = 0

    /** Total de poemas curtidos.  */
    var totalLikedPoems = 0

    /** Total de comentários enviados da conta do usuário.  */
    var totalSentComments = 0

    /** Todos os seguidores que já obteve na vida.  */
    var allTimeFollowers = 0

    /** Lista dos labels mais curtidos. */
    var mostLikedLabels: List<String> = emptyList()

    /**
     * Lists totalSentPoems before totalLikedPoems, unlike the field order.
     */
    override fun toString(): String {
        return ("AnnualRetrospective(totalSentPoems=" + totalSentPoems + ", totalSentComments=" + totalSentComments
                + ", mostLikedLabels=" + mostLikedLabels + ", totalLikedPoems=" + totalLikedPoems
                + ", allTimeFollowers=" + allTimeFollowers + ", serverDate=" + serverDate + ")")
    }
}
