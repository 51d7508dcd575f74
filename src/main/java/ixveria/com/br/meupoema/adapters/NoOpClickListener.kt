/*
 * A click listener that does nothing, shared through one NO_OP instance.
 */
package ixveria.com.br.meupoema.adapters

import android.view.View

class NoOpClickListener : View.OnClickListener {
    companion object {
        val NO_OP = NoOpClickListener()
    }

    override fun onClick(v: View) {
    }
}
