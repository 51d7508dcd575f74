/*
 * Robolectric test that formats "Lua #noite para @ana_b" into a TextView through
 * CommentTextHandler. It checks that the hashtag gets one HashtagSpan and the mention one
 * ForegroundColorSpan. It then clicks the hashtag span and checks that MultiSearchActivity starts
 * with the tag as its search text.
 */
package ixveria.com.br.meupoema.span

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import ixveria.com.br.meupoema.activities.search.MultiSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommentTextHandlerTest {

    @Test
    fun hashtagAndMentionGetTheirSpansAndTheHashtagOpensItsSearch() {
        // setup() gives a started activity whose shadow records any startActivity calls.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val textView = TextView(activity)
        CommentTextHandler.setFormattedText(activity, "Lua #noite para @ana_b", textView)

        val text = textView.text as Spanned
        val hashtag = text.getSpans(0, text.length, HashtagSpan::class.java).single()
        assertEquals("#noite", text.subSequence(text.getSpanStart(hashtag), text.getSpanEnd(hashtag)).toString())
        // single() over the whole text also requires that the hashtag carries no
        // ForegroundColorSpan of its own.
        val mention = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals("@ana_b", text.subSequence(text.getSpanStart(mention), text.getSpanEnd(mention)).toString())

        hashtag.onClick(textView)
        // This pops the intent that the span's click recorded on the shadow.
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(MultiSearchActivity::class.java.name, search.component!!.className)
        // The extra keeps the leading '#'.
        assertEquals("#noite", search.getStringExtra("autoSearch"))
    }
}
