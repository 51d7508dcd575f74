/*
 * Generic callbacks for a request outcome: the raw ReturnObject, which may be null, messages of
 * several kinds, a photo update notice and loading states.
 */
package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.response.ReturnObject

interface ResponseView {
    fun onResponseReceived(response: ReturnObject?)
    fun showResponseMessage(message: String)
    fun showResponseError(message: String)
    fun showResponseWarning(message: String)
    fun showResponseFailure(message: String)
    fun showPhotoUpdated(message: String)
    fun hideResponseLoading()
    fun showResponseEmpty(message: String)
    fun showResponseLoading(message: String)
}
