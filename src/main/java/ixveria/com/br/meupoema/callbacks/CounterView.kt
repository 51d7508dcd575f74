/*
 * Callbacks that show a message by severity together with a counter value.
 */
package ixveria.com.br.meupoema.callbacks

interface CounterView {
    fun showCounterMessage(message: String, counter: Int)
    fun showCounterError(message: String, counter: Int)
    fun showCounterWarning(message: String, counter: Int)
}
