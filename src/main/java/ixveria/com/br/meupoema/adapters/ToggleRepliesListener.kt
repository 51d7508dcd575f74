/*
 * Hides the header's replies button and switches the poem card between shown and gone.
 * ShowRepliesListener makes the button visible again.
 */
package ixveria.com.br.meupoema.adapters

import android.view.View

class ToggleRepliesListener(holder: CommentAdapter.TopBarHolder) : View.OnClickListener {

    private val holder: CommentAdapter.TopBarHolder = holder

    override fun onClick(v: View) {
        holder.repliesButton.setVisibility(View.GONE)
        holder.cardContainer.setVisibility(
            if (holder.cardContainer.getVisibility() == View.GONE) View.VISIBLE else View.GONE
        )
    }
}
