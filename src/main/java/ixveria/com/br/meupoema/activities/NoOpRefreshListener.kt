/*
 * Swipe-to-refresh listener whose refresh does nothing; the community list uses it.
 */
package ixveria.com.br.meupoema.activities

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class NoOpRefreshListener : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {}
}
