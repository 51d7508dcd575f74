/*
 * Click listener that ignores every click; the credits button on the achievements screen uses it.
 */
package ixveria.com.br.meupoema.activities

import android.view.View

internal class NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
