/*
 * Makes a hashtag in a TextView clickable: a click opens the hashtag search for the tagged word,
 * and the text is drawn in a link color.
 */
package ixveria.com.br.meupoema.span;

import android.content.Context;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.searchlauncher.SearchLauncher;

class HashtagSpan extends ClickableSpan {

  private final Context context;

  HashtagSpan(Context context) {
    this.context = context;
  }

  @Override
  public void onClick(View widget) {
    // The clicked widget must be a TextView holding Spanned text, or the casts fail.
    Spanned spanned = (Spanned) ((TextView) widget).getText();
    String spannedText =
        spanned.subSequence(spanned.getSpanStart(this) + 1, spanned.getSpanEnd(this)).toString();
    SearchLauncher.getInstance().openHashTagSearch(context, "#" + spannedText);
  }

  /**
   * Does not call super, so ClickableSpan's default underline is not applied.
   */
  @Override
  public void updateDrawState(TextPaint ds) {
    // link color
    ds.setColor(context.getResources().getColor(R.color.colorAccent));
    ds.setARGB(255, 0, 145, 234);
  }
}
