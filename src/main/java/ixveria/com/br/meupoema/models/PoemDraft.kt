/*
 * Mutable draft; make overwrites id and text and returns this same instance.
 */
package ixveria.com.br.meupoema.models

class PoemDraft {
    var id: Int = -1
    var text: String = ""

    fun make(id: Int, text: String): PoemDraft {
        this.id = id
        this.text = text
        return this
    }
}
