/*
 * Groups an id with a poem's title, text, category and alignment; the id falls back to -1 and the
 * rest to null.
 */
package ixveria.com.br.meupoema.models.poem

import androidx.annotation.Keep

@Keep
data class EditPoemPostBody (
    val id: Int = -1,
    val title: String? = null,
    val text: String? = null,
    val category: String? = null,
    val textAlignment: String? = null
)
