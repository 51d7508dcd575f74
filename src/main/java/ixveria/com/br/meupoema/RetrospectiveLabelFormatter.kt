/*
 * Turns a retrospective label into display text, currently returning the label unchanged.
 */
package ixveria.com.br.meupoema

internal object RetrospectiveLabelFormatter {

    fun formatLabel(label: String): CharSequence = label
}
