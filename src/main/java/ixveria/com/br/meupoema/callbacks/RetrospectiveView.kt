/*
 * Callbacks for an annual retrospective result; the data and both messages may be null.
 */
package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.AnnualRetrospective

interface RetrospectiveView {
    fun showRetrospectiveMessage(message: String?)
    fun showRetrospectiveError(message: String?)
    fun showRetrospective(retrospective: AnnualRetrospective?)
}
