package ixveria.com.br.meupoema.compose

import android.view.View
import android.widget.ImageView

/**
 * A simple [View.OnClickListener] object
 * for update the align property at payload
 * (just [Bundle], not persistence database)
 *
 */
internal class AlignButtonClickListener(
    private val ivBtnAlign: ImageView,
    private val composeStepTwoFragment: ComposeStepTwoFragment
) : View.OnClickListener {

    /**
     * Toggle first so the draft update sends the new alignment code.
     */
    override fun onClick(v: View?) {
        composeStepTwoFragment.toggleAlignment(ivBtnAlign)
        composeStepTwoFragment.notifyPoemChanged()
    }

}
