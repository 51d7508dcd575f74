/*
 * Groups a poem's title, text, category and text alignment, and any field left out stays null.
 */
package ixveria.com.br.meupoema.models.poem

import androidx.annotation.Keep

@Keep
data class ComposePoemPostBody (
    val title: String? = null,
    val text: String? = null,
    val category: String? = null,
    val textAlignment: String? = null
)
