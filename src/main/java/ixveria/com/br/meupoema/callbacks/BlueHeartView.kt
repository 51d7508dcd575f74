package ixveria.com.br.meupoema.callbacks

import ixveria.com.br.meupoema.models.BlueHeartStatus

/**
 * Screen contract for blue heart status: loading, errors, and showing the loaded status or
 * updating it.
 */
interface BlueHeartView {
    fun showBlueHeartMessage(message: String?)
    fun showBlueHeartError(message: String?)
    fun showBlueHeartLoadError(message: String?)
    fun updateBlueHeartStatus(status: BlueHeartStatus?)
    fun showBlueHeartStatus(status: BlueHeartStatus?)
    fun hideBlueHeartLoading()
    fun showBlueHeartLoading()
    fun showBlueHeartUpdateError(message: String?)
}
