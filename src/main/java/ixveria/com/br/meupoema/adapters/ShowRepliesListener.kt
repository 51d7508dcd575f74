/*
 * Hides the header's poem card and shows its replies button, so the card can come back through
 * that button.
 */
package ixveria.com.br.meupoema.adapters

import android.view.View

class ShowRepliesListener(holder: CommentAdapter.TopBarHolder) : View.OnClickListener {

    private val holder: CommentAdapter.TopBarHolder = holder

    override fun onClick(v: View) {
        holder.repliesButton.setVisibility(View.VISIBLE)
        holder.cardContainer.setVisibility(View.GONE)
    }
}
