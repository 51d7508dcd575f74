/*
 * Creates poems, comments and replies through Backend calls, then drives the comment screens under
 * Robolectric and checks both what they show and what the server returns afterwards. Each test
 * follows one path: write data as the owner or reader account, call openFromCard to log the reader
 * in and tap a profile card, pass the recorded intent to start, then act on rows fetched with row.
 * Every wait goes through settle, which runs the app's requests and the main looper until a
 * condition holds. Editor and reply screens return their outcome only when deliverResult hands
 * their result back to the screen that opened them.
 */
package ixveria.com.br.meupoema.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.EditCommentActivity
import ixveria.com.br.meupoema.activities.EditCommentReplyActivity
import ixveria.com.br.meupoema.activities.ViewAudioPoemActivity
import ixveria.com.br.meupoema.activities.ViewCommentRepliesActivity
import ixveria.com.br.meupoema.activities.ViewCommentsActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.models.Poem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Issue 10: comments and replies (J23, J26–J30), driven from the poem cards of a profile. */
@RunWith(RobolectricTestRunner::class)
class CommentJobsTest {

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets two new accounts. The
     * owner writes the poems, and the reader is the account logged into the app.
     */
    private val owner = Backend.newAccount("Dona Poema")
    private val reader = Backend.newAccount("Leitor Atento")

    // ------------------------------------------------------------------ data through the server

    private fun newPoem(): Int =
        Backend.call("poems/add.php", mapOf("session_user_id" to owner.id, "poem_title" to "Titulo", "poem_text" to "Um poema de teste com versos suficientes.", "poem_category" to "Amor"), owner.jwt)
            .get("data").asString.toInt()

    /** Uploads an audio poem as the compose screen does (multipart); returns its id and audio URL. */
    private fun newAudioPoem(): Pair<Int, String> {
        // Parts are separated by "--" plus this boundary, so it must not occur inside any field
        // value or in the file content.
        val boundary = "b0undary"
        // The request is built by hand because the upload is multipart. The owner's JWT goes in
        // the Token header, the same token the other helpers pass to Backend.call.
        val connection = URL(Backend.BASE + "poems/add_audio.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Token", owner.jwt)
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val fields = mapOf("session_user_id" to owner.id, "poem_title" to "Voz da noite", "poem_category" to "Amor")
        // Each form field becomes its own part. The audio_file part carries the five bytes "AUDIO"
        // typed as audio/mp4, and the closing "--boundary--" ends the body.
        val body = fields.entries.joinToString("") { "--$boundary\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n" } +
            "--$boundary\r\nContent-Disposition: form-data; name=\"audio_file\"; filename=\"p.m4a\"\r\nContent-Type: audio/mp4\r\n\r\nAUDIO\r\n--$boundary--\r\n"
        // The body is written and the stream closed before inputStream is read, because the
        // response is only available once the request has been sent.
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The response's data field holds the new poem id as a string.
        val id = connection.inputStream.use { JsonParser.parseReader(it.reader()).asJsonObject }.get("data").asString
        // A second GET to read-one returns the audio URL the server stored. The test needs that
        // exact URL to register media info for the player.
        return id.toInt() to Backend.call("poems/read-one.php", mapOf("poem_id" to id, "session_user_id" to owner.id), owner.jwt, post = false)
            .getAsJsonObject("data").get("audioUrl").asString
    }

    /**
     * The data field of add.php is itself a JSON string holding an object, so it is parsed a
     * second time to get the comment id.
     */
    private fun comment(by: Backend.Account, poemId: Int, text: String): Int =
        JsonParser.parseString(Backend.call("comments/add.php", mapOf("text" to text, "poem_id" to poemId, "session_user_id" to by.id), by.jwt).get("data").asString)
            .asJsonObject.get("id").asInt

    /**
     * The response is returned as it is. Every caller ignores it and later reads the replies back
     * through serverReplies.
     */
    private fun reply(by: Backend.Account, commentId: Int, text: String) =
        Backend.call("comment-replies/add.php", mapOf("text" to text, "comment_id" to commentId, "session_user_id" to by.id), by.jwt)

    /**
     * Reads up to 100 comments as the reader, starting at offset 0, and keeps the server's order.
     * j26 relies on the newest comment coming last.
     */
    private fun serverComments(poemId: Int): List<String> =
        Backend.call("comments/read.php", mapOf("poem_id" to poemId, "session_user_id" to reader.id, "start_paging" to 0, "limit_paging" to 100), reader.jwt, post = false)
            .getAsJsonArray("data").map { it.asJsonObject.get("text").asString }

    /**
     * Same paging as serverComments, but for one comment's replies. The tests expect them oldest
     * first.
     */
    private fun serverReplies(commentId: Int): List<String> =
        Backend.call("comment-replies/read.php", mapOf("comment_id" to commentId, "session_user_id" to reader.id, "start_paging" to 0, "limit_paging" to 100), reader.jwt, post = false)
            .getAsJsonArray("data").map { it.asJsonObject.get("text").asString }

    // ------------------------------------------------------------------ driving the screens

    /** Runs the app's requests and lets frames (layout passes) and short delays happen too. */
    private fun settle(done: () -> Boolean) = Backend.settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /**
     * Only the most recent toast is read. A check made straight after an action sees an earlier
     * message if that action raised none.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Walks the view tree depth first and collects every TextView's text, including EditText
     * because it is a TextView. Views that are neither TextView nor ViewGroup add nothing, so a
     * row with a name and a comment yields two strings.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The row at [position], scrolled into view. */
    private fun row(list: RecyclerView, position: Int): View {
        // Scrolling only requests a layout. The holder exists after a later layout pass, which is
        // why settle lets frames run.
        list.scrollToPosition(position)
        settle { list.findViewHolderForAdapterPosition(position) != null }
        // If settle stops before the holder appears, the !! throws here and the test fails at the
        // row it wanted.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Logs the reader in, opens the owner's profile and taps the comment button of the newest poem's card. */
    private fun openFromCard(): Intent {
        // The reader logs in before the profile is built, so the screen starts with the session in
        // place.
        Backend.logIn(reader)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, Intent().putExtra("profileId", owner.id)).setup().get()
        val list = profile.findViewById<RecyclerView>(R.id.profileRecyclerView)
        // Position 0 is not a poem card here, so at least two items must be present before row 1
        // can be tapped.
        settle { (list.adapter?.itemCount ?: 0) > 1 }
        row(list, 1).findViewById<View>(R.id.card_comment_button).performClick()
        // Robolectric only records the started intent and does not launch it. The caller decides
        // which activity to build from it.
        return shadowOf(profile).nextStartedActivity
    }

    private fun <T : Activity> start(intent: Intent, type: Class<T>): T {
        // A wrong target fails here with both class names, instead of failing later on a missing
        // view.
        assertEquals(type.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume, so its views and first
        // requests are in place on return.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Types into the comment box and taps send (waiting out the send button's one-second debounce first). */
    private fun send(activity: Activity, text: String) {
        // Advancing the looper clock a full second before every tap lets several sends in one test
        // each pass the debounce. j27 sends three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<EditText>(R.id.edit_text_comment).setText(text)
        activity.findViewById<View>(R.id.send_button).performClick()
        // idle() runs only the work already posted. The server's answer may need a settle
        // afterwards, which is why callers wait on the toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into an editor screen and taps its send menu item. */
    private fun sendEdit(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.commentEditText).setText(text)
        // The send action is an options-menu item, so it is clicked through the activity's shadow
        // rather than through a view.
        shadowOf(activity).clickMenuItem(R.id.action_send)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row's option menu and then the given popup item. */
    private fun menu(row: View, itemId: Int) {
        // The popup opened by this click lives in its own window, outside the activity's view
        // tree.
        row.findViewById<View>(R.id.option_menu).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val global = Class.forName("android.view.WindowManagerGlobal")
        // Reflection reads the private mViews list of WindowManagerGlobal, which holds the root
        // view of every window added so far.
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The list is searched from the newest window backwards, so the popup just opened is found
        // before any older window that contains a ListView.
        val popup = views.asReversed().firstNotNullOf { find(it as View) }
        // The item is matched by id, not by position, so reordering the menu does not change which
        // action runs. first() throws if the id is absent.
        val position = (0 until popup.adapter.count).first { (popup.adapter.getItem(it) as MenuItem).itemId == itemId }
        // A null view with the matched position is enough to fire the popup's item click listener.
        popup.performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun swipeUp(v: View) {
        // The drag runs down the middle of the view, from 90% to 10% of its height. For a height
        // of 1000 that is y 900 to y 100, in ten moves of 80 px.
        val x = v.width / 2f
        val y0 = v.height * 0.9f
        val y1 = v.height * 0.1f
        val t = SystemClock.uptimeMillis()
        // All events share one down time t. The moves come 10 ms apart and the up event at t+110,
        // giving a steady upward drag that scrolls the list towards its end.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
        for (i in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y1, 0))
    }

    /** Hands a finished editor's result back to the screen that opened it. */
    private fun deliverResult(caller: Activity, editor: Activity) {
        // nextStartedActivityForResult takes the recorded start off the queue, so the editor must
        // have been opened with peekNextStartedActivity.
        val started = shadowOf(caller).nextStartedActivityForResult
        // receiveResult calls the caller's onActivityResult with the request code of that start
        // and the editor's own result code and data.
        shadowOf(caller).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ------------------------------------------------------------------ J26

    @Test
    fun j26_textPoemCommentsPageAndANewCommentIsSaved() {
        // The poem is new, so its only comments are the 13 written below.
        val poemId = newPoem()
        // %02d pads the number, giving texts "01" to "13" in creation order.
        repeat(13) { comment(owner, poemId, "Comentário número %02d da lista".format(it + 1)) }
        val screen = start(openFromCard(), ViewCommentsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The header plus a first page of 12 comments makes 13 items, which leaves comment 13 for
        // the second page.
        settle { list.adapter!!.itemCount == 13 } // the poem header and the first page of 12
        assertTrue(texts(row(list, 0)).containsAll(listOf("Titulo", "Um poema de teste com versos suficientes.")))
        assertTrue(texts(row(list, 1)).contains("Comentário número 01 da lista"))

        // Up to six swipes are tried. Each one runs only while the second page is missing, so
        // swiping stops once it loads and the item count reaches 14.
        repeat(6) { if (list.adapter!!.itemCount < 14) { swipeUp(list); settle { list.adapter!!.itemCount == 14 } } }
        assertTrue(texts(row(list, 13)).contains("Comentário número 13 da lista"))

        // The spaces around the text test trimming: the row and the server both hold the text
        // without them.
        send(screen, "  Que poema bonito, gostei!  ")
        settle { toast() == screen.getString(R.string.sended_comment_alert) }
        // The new comment appears at position 1, right under the header, while serverComments
        // lists it last.
        assertTrue(texts(row(list, 1)).containsAll(listOf("Leitor Atento ( ${reader.nickname} )", "Que poema bonito, gostei!")))
        assertEquals("", screen.findViewById<EditText>(R.id.edit_text_comment).text.toString())
        assertEquals("Que poema bonito, gostei!", serverComments(poemId).last())
    }

    // ------------------------------------------------------------------ J23

    /** Makes an audio poem with one comment by [commenter] and opens it from its card, playing. */
    private fun openAudioPoem(commenter: Backend.Account, text: String): Pair<Int, ActivityController<ViewAudioPoemActivity>> {
        val (poemId, audioUrl) = newAudioPoem()
        // ShadowMediaPlayer's MediaInfo takes a duration of 95400 ms and a preparation delay of 0,
        // which is what the player reports for this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), ShadowMediaPlayer.MediaInfo(95400, 0))
        // The comment is written before the screen opens, so the first load shows exactly one row.
        comment(commenter, poemId, text)
        val intent = openFromCard()
        assertEquals(ViewAudioPoemActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(ViewAudioPoemActivity::class.java, intent).setup()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Playback is ready once the play button is visible, and the comment thread has loaded
        // once it shows its single row.
        settle { screen.findViewById<View>(R.id.play_pause_button).visibility == View.VISIBLE && list.adapter!!.itemCount == 1 }
        return poemId to controller
    }

    @Test
    fun j23_audioPoemPlaysWithItsCommentThread() {
        // Android creates the manifest's content providers when the process starts; Robolectric leaves that to the test.
        val app = RuntimeEnvironment.getApplication()
        // Each provider is built and created with its own manifest ProviderInfo, so the app finds
        // it under the declared authority.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val (poemId, controller) = openAudioPoem(owner, "Gravei este poema numa noite fria.")
        val screen = controller.get()
        // Three seconds of playback pass on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Voz da noite", screen.title)
        assertEquals("Dona Poema ( ${owner.nickname} )", screen.findViewById<TextView>(R.id.card_user_name).text.toString())
        val seek = screen.findViewById<SeekBar>(R.id.timeline_seek_bar)
        assertTrue(seek.isEnabled)
        // A duration of 95400 ms gives a maximum of 95, so the bar counts whole seconds. After
        // three seconds the progress is at least 2.
        assertEquals(95, seek.max)
        assertTrue(seek.progress >= 2)
        assertTrue(texts(row(screen.findViewById(R.id.recycler_view), 0)).contains("Gravei este poema numa noite fria."))

        // The listener leaves without closing the screen: the playback notification leads back to it.
        controller.pause().stop()
        val manager = shadowOf(screen.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is looked up by the id the app posts it under. It may appear only after
        // queued work has run.
        settle { manager.getNotification(230218) != null }
        val posted = manager.getNotification(230218)!!
        assertEquals("audio_poem_listening", posted.channelId)
        assertEquals("Ouvindo: Voz da noite", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Dona Poema", posted.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the intent wrapped in the notification's PendingIntent, the one a tap
        // would send.
        val back = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ViewAudioPoemActivity::class.java.name, back.component!!.className)
        // The notification's intent reaches the existing activity, which then comes back to the
        // foreground.
        controller.newIntent(back).restart().resume()
        // The screen's intent now carries the poem object, and its id must match the poem that was
        // opened.
        assertEquals(poemId, screen.intent.getParcelableExtra<Poem>("poemObject")!!.id)
        assertFalse(screen.isFinishing)
        // Returning to the screen clears the playback notification.
        assertEquals(null, manager.getNotification(230218))
    }

    @Test
    fun j23_commentsRemovedElsewhereLeaveTheAudioPoemListOnRefresh() {
        val (poemId, controller) = openAudioPoem(reader, "Primeiro comentário da lista")
        // A page of size 1 returns the oldest comment. The element is serialised and parsed again
        // to read its id.
        val first = JsonParser.parseString(Backend.call("comments/read.php", mapOf("poem_id" to poemId, "session_user_id" to reader.id, "start_paging" to 0, "limit_paging" to 1), reader.jwt, post = false)
            .getAsJsonArray("data")[0].toString()).asJsonObject.get("id").asInt
        // The second comment is added after the screen loaded, so the list shows it only after a
        // refresh.
        val second = comment(reader, poemId, "Segundo comentário da lista")
        fun remove(commentId: Int) = Backend.call("comments/remove.php", mapOf("session_user_id" to reader.id, "poem_id" to poemId, "comment_id" to commentId), reader.jwt)
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        Backend.pullToRefresh(screen.findViewById(R.id.view_comments_swipe_to_refresh_layout))
        settle { list.adapter!!.itemCount == 2 }

        // the second comment's replies are open while it is deleted elsewhere; their count comes back for a row now gone
        row(list, 1).findViewById<View>(R.id.btnViewCommentReplies).performClick()
        val replies = shadowOf(screen).nextStartedActivityForResult
        remove(second)
        Backend.pullToRefresh(screen.findViewById(R.id.view_comments_swipe_to_refresh_layout))
        settle { list.adapter!!.itemCount == 1 }
        // The result arrives for a row the refresh already dropped, and the screen must stay open.
        shadowOf(screen).receiveResult(replies.intent, Activity.RESULT_OK, Intent().putExtra("replyCountUpdated", 1))
        assertFalse(screen.isFinishing)

        // the last comment goes too: the refreshed list is empty under the no-result text
        remove(first)
        Backend.pullToRefresh(screen.findViewById(R.id.view_comments_swipe_to_refresh_layout))
        settle { list.adapter!!.itemCount == 0 }
        // With no comments left, the list empties and the no-result text is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_result_text_view).visibility)
    }

    @Test
    fun j23_noConnectionOrMissingAudioClosesWithItsMessage() {
        val (poem, audioUrl) = newAudioPoem()
        val intent = openFromCard()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is saved so the second half of the test can run online again.
        val network = connectivity.activeNetworkInfo
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = start(intent, ViewAudioPoemActivity::class.java)
        // The offline check runs during setup: the toast is already shown and the screen is
        // finishing when start returns.
        assertEquals(offline.getString(R.string.audio_poem_no_conection_alert), toast())
        assertTrue(offline.isFinishing)
        shadowOf(connectivity).setActiveNetworkInfo(network)

        // Removing the poem and its audio leaves the intent from the earlier card tap pointing at
        // a poem that no longer exists.
        Backend.call("poems/remove.php", mapOf("session_user_id" to owner.id, "poem_id" to poem, "audio_url" to audioUrl), owner.jwt)
        val gone = start(intent, ViewAudioPoemActivity::class.java)
        // This refusal needs a server round trip, so the test waits for the screen to finish.
        settle { gone.isFinishing }
        assertEquals(gone.getString(R.string.audio_poem_dosent_exist_alert), toast())
    }

    // ------------------------------------------------------------------ J27

    @Test
    fun j27_commentOnAudioPoemShortOnesRefusedOwnOneDeleted() {
        val (poemId, controller) = openAudioPoem(reader, "Meu comentário que vou apagar")
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)

        // A text made only of spaces counts as empty.
        send(screen, "   ")
        assertEquals(screen.getString(R.string.write_a_comment_first_alert), toast())
        // A ten-character text is refused as too short.
        send(screen, "Muito bom!") // 10 characters
        assertEquals(screen.getString(R.string.write_a_larger_comment_alert), toast())
        send(screen, "Que leitura emocionante!")
        settle { toast() == screen.getString(R.string.sended_comment_alert) }
        // The audio screen has no header, so the new comment takes position 0 and the reader's
        // older comment moves to row 1.
        assertTrue(texts(row(list, 0)).contains("Que leitura emocionante!"))

        menu(row(list, 1), R.id.act_delete)
        confirmDialog()
        settle { list.adapter!!.itemCount == 1 }
        // This toast is checked against a literal text, not a resource.
        assertEquals("Comentário removido.", toast())
        assertEquals(listOf("Que leitura emocionante!"), serverComments(poemId))
    }

    // ------------------------------------------------------------------ J28

    @Test
    fun j28_ownCommentIsEditedOnServerAndList() {
        val poemId = newPoem()
        comment(reader, poemId, "Comentário antes da edição")
        val screen = start(openFromCard(), ViewCommentsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Two items means the header plus the reader's single comment.
        settle { list.adapter!!.itemCount == 2 }

        menu(row(list, 1), R.id.act_edit)
        // peekNextStartedActivity leaves the start recorded, so deliverResult can take it later
        // with its request code.
        val editor = start(shadowOf(screen).peekNextStartedActivity(), EditCommentActivity::class.java)
        assertEquals("Comentário antes da edição", editor.findViewById<EditText>(R.id.commentEditText).text.toString())
        sendEdit(editor, "  ")
        assertEquals(editor.getString(R.string.write_a_comment_first_alert), toast())
        sendEdit(editor, "Muito bom!")
        assertEquals(editor.getString(R.string.write_a_larger_comment_alert), toast())
        // A refused text keeps the editor open.
        assertFalse(editor.isFinishing)

        sendEdit(editor, "Comentário depois da edição")
        // The editor finishes only after the server accepts the edit.
        settle { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        deliverResult(screen, editor)
        assertTrue(texts(row(list, 1)).contains("Comentário depois da edição"))
        assertEquals(listOf("Comentário depois da edição"), serverComments(poemId))
    }

    // ------------------------------------------------------------------ J29

    /** Opens the replies of the first comment of the poem's comment screen. */
    private fun openReplies(screen: Activity): ViewCommentRepliesActivity {
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Two items means the header plus the one comment whose replies are opened.
        settle { list.adapter!!.itemCount == 2 }
        row(list, 1).findViewById<View>(R.id.btnViewCommentReplies).performClick()
        // The start is peeked, not consumed, so deliverResult can still hand the replies screen's
        // result back.
        return start(shadowOf(screen).peekNextStartedActivity(), ViewCommentRepliesActivity::class.java)
    }

    @Test
    fun j29_repliesWithoutSessionGoToWelcome() {
        // No intent is given and no login is made, and create() alone is enough for the redirect
        // to be recorded.
        val replies = Robolectric.buildActivity(ViewCommentRepliesActivity::class.java).create()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(replies.get()).nextStartedActivity.component!!.className)
        // The activity is destroyed so it does not stay open after the test.
        replies.destroy()
    }

    @Test
    fun j29_repliesAreListedAndANewReplyRaisesTheCount() {
        val poemId = newPoem()
        val commentId = comment(reader, poemId, "Comentário com uma resposta")
        reply(owner, commentId, "Obrigada pela leitura!")
        val screen = start(openFromCard(), ViewCommentsActivity::class.java)
        val replies = openReplies(screen)
        val list = replies.findViewById<RecyclerView>(R.id.recycler_view)
        // The parent comment is row 0 and its replies follow in server order.
        settle { list.adapter!!.itemCount == 2 } // the comment, then its reply
        assertTrue(texts(row(list, 0)).contains("Comentário com uma resposta"))
        assertTrue(texts(row(list, 1)).contains("Obrigada pela leitura!"))

        send(replies, "De nada, volte sempre aqui")
        settle { list.adapter!!.itemCount == 3 }
        assertTrue(texts(row(list, 2)).contains("De nada, volte sempre aqui"))
        // The server lists the owner's reply first and the new one after it.
        assertEquals(listOf("Obrigada pela leitura!", "De nada, volte sempre aqui"), serverReplies(commentId))

        // Going back sets the result that carries the new reply count.
        replies.onBackPressed()
        deliverResult(screen, replies)
        // The comment row shows the count from that result, which is 2 after the new reply.
        assertTrue(texts(row(screen.findViewById(R.id.recycler_view), 1)).contains("Ver 2 respostas"))
    }

    @Test
    fun j29_shortRepliesAreRefusedAndOwnReplyIsDeleted() {
        val poemId = newPoem()
        // The reader replies to a comment written by the owner, and then deletes that reply.
        val commentId = comment(owner, poemId, "Comentário da autora do poema")
        reply(reader, commentId, "Resposta que vou apagar depois")
        val screen = start(openFromCard(), ViewCommentsActivity::class.java)
        val replies = openReplies(screen)
        val list = replies.findViewById<RecyclerView>(R.id.recycler_view)
        settle { list.adapter!!.itemCount == 2 }

        send(replies, " ")
        assertEquals(replies.getString(R.string.write_a_reply_first_alert), toast())
        send(replies, "Muito bom!")
        assertEquals(replies.getString(R.string.write_a_larger_reply_alert), toast())

        menu(row(list, 1), R.id.act_delete)
        confirmDialog()
        // One item remains: the parent comment.
        settle { list.adapter!!.itemCount == 1 }
        assertEquals(emptyList<String>(), serverReplies(commentId))
        replies.onBackPressed()
        deliverResult(screen, replies)
        // With no replies left, the comment's button shows the plain reply label instead of a
        // count.
        assertTrue(texts(row(screen.findViewById(R.id.recycler_view), 1)).contains(screen.getString(R.string.repply_comment)))
    }

    // ------------------------------------------------------------------ J30

    @Test
    fun j30_ownReplyIsEditedOnServerAndList() {
        val poemId = newPoem()
        val commentId = comment(owner, poemId, "Comentário da autora do poema")
        reply(reader, commentId, "Resposta antes da edição")
        val screen = start(openFromCard(), ViewCommentsActivity::class.java)
        val replies = openReplies(screen)
        val list = replies.findViewById<RecyclerView>(R.id.recycler_view)
        settle { list.adapter!!.itemCount == 2 }

        menu(row(list, 1), R.id.act_edit)
        // The edit is started from the replies screen, so the result goes back there and not to
        // the comments screen.
        val editor = start(shadowOf(replies).peekNextStartedActivity(), EditCommentReplyActivity::class.java)
        assertEquals("Resposta antes da edição", editor.findViewById<EditText>(R.id.commentEditText).text.toString())
        // An empty string triggers the same refusal as a blank one.
        sendEdit(editor, "")
        assertEquals(editor.getString(R.string.write_a_reply_first_alert), toast())
        sendEdit(editor, "Muito bom!")
        assertEquals(editor.getString(R.string.write_a_larger_reply_alert), toast())

        sendEdit(editor, "Resposta depois da edição")
        settle { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // The updated reply text reaches the list only through the returned result.
        deliverResult(replies, editor)
        assertTrue(texts(row(list, 1)).contains("Resposta depois da edição"))
        assertEquals(listOf("Resposta depois da edição"), serverReplies(commentId))
    }
}
