package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.BlueHeartStatus

/**
 * Screen contract for blue heart status: loading, empty, error, and showing or updating the
 * status.
 */
interface BlueHeartView {
    fun showBlueHeartMessage(message: String?)
    fun showBlueHeartError(message: String?)
    fun showBlueHeartLoadError(message: String?)
    fun showBlueHeartStatus(status: BlueHeartStatus?)
    fun updateBlueHeartStatus(status: BlueHeartStatus?)
    fun hideBlueHeartLoading()
    fun showBlueHeartLoading()
    fun showBlueHeartEmpty(message: String?)
}
