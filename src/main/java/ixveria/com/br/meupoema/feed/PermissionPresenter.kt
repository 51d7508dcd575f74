/*
 * Shows the LoadingView's loading dialog when NetworkChecker reports a network for the activity,
 * and hides it otherwise; after detach, checks reach no view.
 */
package ixveria.com.br.meupoema.feed

import ixveria.com.br.meupoema.callbacks.LoadingView
import ixveria.com.br.meupoema.util.NetworkChecker

class PermissionPresenter(
    private val activity: androidx.appcompat.app.AppCompatActivity,
    private var view: LoadingView?
    ) {

    fun checkNetwork() {
        if(NetworkChecker.getInstance().isNetworkAvailable(activity)) {
            view?.showLoadingDialog()
        } else {
            view?.hideLoadingDialog()
        }
    }

    fun detach() {
        view = null
    }
}
