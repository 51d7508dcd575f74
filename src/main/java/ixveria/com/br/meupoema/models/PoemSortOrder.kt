/*
 * Lists the two poem sort orders, recent and old.
 */
package ixveria.com.br.meupoema.models

enum class PoemSortOrder {
    ORDER_RECENT, ORDER_OLD
}
