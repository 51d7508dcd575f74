package ixveria.com.br.meupoema.span;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the #hashtags of a text with a clickable HashtagSpan (which opens the hashtag search) and
 * the @mentions with the same link colour, either in place on an Editable being typed or on the
 * text set into a TextView.
 */
public final class CommentTextHandler {

    /**
     * \p{L} and \p{N} accept letters and digits of any script, so an accented word is fully
     * marked. A hashtag ends at any space or punctuation except the underscore.
     */
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");
    /**
     * Mentions take only ASCII letters, digits, underscore and dot. A non-ASCII letter ends the
     * match, so only the part before it is coloured.
     */
    private static final Pattern MENTION = Pattern.compile("@[A-Za-z0-9_.]+");
    /**
     * This is an ARGB colour int with full alpha.
     */
    private static final int MENTION_COLOR = 0xFF0091EA;

    private CommentTextHandler() {
    }

    /** Re-applies the spans to text that is being edited. */
    public static void parseSpan(Context context, String text, Spannable editable) {
        if (context == null || text == null || editable == null) return;
        // Old spans are removed first, so parsing the same text again does not stack them. Every
        // ForegroundColorSpan goes, including ones this class did not set.
        for (Object span : editable.getSpans(0, editable.length(), HashtagSpan.class)) editable.removeSpan(span);
        for (Object span : editable.getSpans(0, editable.length(), ForegroundColorSpan.class)) editable.removeSpan(span);
        Matcher hashtags = HASHTAG.matcher(text);
        // Matches are found in text but applied to editable. The loop stops at the first match
        // that ends past editable's length, so later matches are skipped too.
        while (hashtags.find() && hashtags.end() <= editable.length()) {
            editable.setSpan(new HashtagSpan(context), hashtags.start(), hashtags.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Matcher mentions = MENTION.matcher(text);
        while (mentions.find() && mentions.end() <= editable.length()) {
            editable.setSpan(new ForegroundColorSpan(MENTION_COLOR), mentions.start(), mentions.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Sets the text into the TextView with its hashtags clickable. */
    public static void setFormattedText(Context context, String text, TextView textView) {
        SpannableString spannable = new SpannableString(text);
        parseSpan(context, text, spannable);
        textView.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass taps to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
