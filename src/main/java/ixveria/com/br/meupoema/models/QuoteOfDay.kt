package ixveria.com.br.meupoema.models

/**
 * A quote shown as its own card in the feed.
 */
class QuoteOfDay {
    /**
     * This is null until set. The card has no other field.
     */
    var text: String? = null
}
