/*
 * Ignores repeat taps: once a click reaches onDebouncedClick, later clicks are dropped until a
 * main-looper timer re-enables them one second later.
 */
package ixveria.com.br.meupoema.listeners

import android.os.Handler
import android.os.Looper
import android.view.View

abstract class DebouncedClickListener : View.OnClickListener{
    private var clickEnabled = true

    abstract fun onDebouncedClick(v: View)

    fun enableClick() {
        clickEnabled = true
    }

    override fun onClick(v: View) {
        if(clickEnabled){
            // Cleared before the callback runs, so a second tap during it is dropped.
            clickEnabled = false
            onDebouncedClick(v)
            //Timer to enable click again in 1 second
            Handler(Looper.getMainLooper()).postDelayed({
                enableClick()
            }, 1000)
        }
    }
}
