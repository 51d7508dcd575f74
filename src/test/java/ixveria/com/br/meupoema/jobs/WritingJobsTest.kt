/*
 * Robolectric tests for writing and managing poems: composing text and audio poems, drafts kept in
 * the Room database, editing and deleting one's own poems, blue heart balances and saved audio
 * files. Before each test a fresh Backend account is made and logged in. The static drafts
 * database and the cached AndroidViewModelFactory are also cleared, so no test sees another test's
 * Application. Helpers build each next screen from the Intent the previous one started, click
 * views and menu items, answer dialogs and popup menus, and idle the main looper. settle() keeps
 * idling until a condition holds, so server replies reach the views. What was published is read
 * back from the server through Backend.
 */
package ixveria.com.br.meupoema.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.AchievementsAndCreditsActivity
import ixveria.com.br.meupoema.activities.ComposeAudioPoemActivity
import ixveria.com.br.meupoema.activities.DraftWriterActivity
import ixveria.com.br.meupoema.activities.DraftsActivity
import ixveria.com.br.meupoema.activities.EditPoemActivity
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.PoemPublishedSuccessActivity
import ixveria.com.br.meupoema.activities.SavedAudioFilesActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.activities.text_compose.ComposeActivity
import ixveria.com.br.meupoema.bottomsheet.ComposeOptionsSheet
import ixveria.com.br.meupoema.draft_room_implementation.DraftRoomDataBase
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.settings.InterstitialCounter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WritingJobsTest {

    /**
     * Set in logIn before every test; the server helpers below act with its id and jwt.
     */
    private lateinit var me: Backend.Account
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() {
        me = Backend.newAccount("Poeta Teste")
        Backend.logIn(me)
        DraftRoomDataBase.resetInstance() // one drafts file per user, as after a logout
        // A device has one Application per process; here each test has its own, so the view-model
        // factory cached by an earlier test (holding that test's Application) is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    // ------------------------------------------------------------------ helpers

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Runs the main looper, frames included, for local work. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Waits for the app's requests and background work until [done] holds. */
    private fun settle(done: () -> Boolean) {
        // Idling inside the condition means each poll also runs up to 50 ms of main-looper work,
        // so results posted back from background work are applied between checks.
        Backend.settle(10000) { idle(); done() }
        // done() is checked once more, so the test fails with this message if settle returned
        // without the state being reached.
        assertTrue("the screen did not reach the expected state", done())
    }

    /**
     * The safe call turns a missing toast into null rather than a crash.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * The Intent defaults to an explicit one for cls with no extras; callers pass their own when
     * the screen needs extras.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Builds the screen [from] opened last, checking it is a [cls]. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Takes and removes the Intent the activity started last. A null Intent fails the
        // class-name assertion through the null-safe chain instead of throwing.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return start(cls, intent)
    }

    /**
     * Peeks without removing, so a following next() still finds the same Intent.
     */
    private fun opened(from: Activity) = shadowOf(from).peekNextStartedActivity() != null

    /**
     * Idles after each click, so the handler's posted work has run before the caller asserts.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * setText does not idle; callers idle or click afterwards when they need the effects of text
     * watchers.
     */
    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun menu(activity: Activity, id: Int) {
        // Sends the item to the activity's options-menu handling without the menu being shown on
        // screen.
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun alertButton(which: Int) {
        alert().getButton(which).performClick()
        idle()
    }

    /** Types into the TextInputDialog on screen and presses OK. */
    private fun answerTextDialog(input: String) {
        // Works on whatever dialog was shown last; any dialog with these title-field and OK-button
        // ids can be answered.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_text_title).setText(input)
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        idle()
    }

    private fun list(activity: Activity, id: Int): RecyclerView = activity.findViewById(id)

    private fun row(recycler: RecyclerView, position: Int): View? {
        // Idles first so that pending adapter changes are laid out; the result is null when that
        // position has no attached view holder.
        idle()
        return recycler.findViewHolderForAdapterPosition(position)?.itemView
    }

    /** Chooses [itemId] in the last popup menu shown (AppCompat's PopupMenu, or the platform one). */
    private fun choose(itemId: Int) {
        // ShadowPopupMenu tracks only the platform PopupMenu. When there is none, the AppCompat
        // popup's ListView is searched inside the latest PopupWindow.
        val platform = ShadowPopupMenu.getLatestPopupMenu()
        if (platform != null) {
            shadowOf(platform).onMenuItemClickListener.onMenuItemClick(platform.menu.findItem(itemId))
            // Clearing the tracked menu keeps a later choose() from acting on this popup again.
            ShadowPopupMenu.setLatestPopupMenu(null)
        } else {
            val items = listView(shadowOf(app).latestPopupWindow.contentView)!!
            // first() throws when no entry has itemId, which fails the test. The index found is
            // the position clicked.
            val position = (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).itemId == itemId }
            items.performItemClick(null, position, 0)
        }
        idle()
    }

    /**
     * Depth-first over children in order, returning the first ListView found.
     */
    private fun listView(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Returns the test user's own poems as JSON objects taken from the data array.
     */
    private fun myPoems(): List<JsonObject> =
        Backend.call("poems/read.php", mapOf("session_user_id" to me.id, "profile_id" to me.id), me.jwt, false)
            .getAsJsonArray("data").map { it.asJsonObject }

    /**
     * Adds a poem for any account in category Amor with alignment AC and returns the new id, read
     * as an Int from data.
     */
    private fun addPoem(account: Backend.Account, title: String, text: String) = Backend.call("poems/add.php",
        mapOf("session_user_id" to account.id, "poem_title" to title, "poem_text" to text, "poem_category" to "Amor", "poem_alignment" to "AC"),
        account.jwt).get("data").asInt

    private fun blueHearts(): JsonObject = Backend.call("user-achievements/read-blue-hearts-status.php",
        mapOf("session_user_id" to me.id), me.jwt, false).getAsJsonObject("data")

    /**
     * The update needs the id of the status record, so each call first reads the current status;
     * setting a balance takes two requests.
     */
    private fun setBlueHearts(amount: Int) = Backend.call("user-achievements/update-blue-hearts-status.php",
        mapOf("session_user_id" to me.id, "blue_heart_status_id" to blueHearts().get("id").asInt, "new_amount" to amount), me.jwt, false)

    /**
     * The file the audio composer records to; tests write it, or check that it is gone, directly.
     */
    private fun tempRecording() = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "MeuPoema/RecordedAudio/TempRecordedPoem.m4a")

    /** Opens the audio composer and answers the permission request as a user granting it. */
    private fun openAudioComposer(): ComposeAudioPoemActivity {
        val audio = start(ComposeAudioPoemActivity::class.java)
        // Waits until the activity asks for permissions, then drops the Intent the request
        // started.
        settle { shadowOf(audio).lastRequestedPermission != null }
        shadowOf(audio).nextStartedActivity // the system's permission request
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app).grantPermissions(*permissions)
        // Delivers the answer by hand with request code 200 and both permissions granted, after
        // granting them on the application so later permission checks also pass.
        audio.onRequestPermissionsResult(200, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        idle()
        return audio
    }

    /** Creates a draft through the drafts screen's "new draft" dialog. */
    private fun newDraft(drafts: DraftsActivity, title: String) {
        // The count is remembered so the wait ends once exactly one more row exists.
        val before = list(drafts, R.id.recyclerView).adapter!!.itemCount
        menu(drafts, R.id.action_new_draft)
        answerTextDialog(title)
        settle { list(drafts, R.id.recyclerView).adapter!!.itemCount == before + 1 }
    }

    private fun draftTitle(drafts: DraftsActivity, position: Int) =
        row(list(drafts, R.id.recyclerView), position)?.findViewById<TextView>(R.id.card_poem_title)?.text?.toString()

    private fun draftMenu(drafts: DraftsActivity, position: Int, itemId: Int) {
        row(list(drafts, R.id.recyclerView), position)!!.findViewById<View>(R.id.menu_more).performClick()
        choose(itemId)
    }

    private fun openDraft(drafts: DraftsActivity): DraftWriterActivity {
        // Always opens position 0 and waits until the stored title has loaded into the writer.
        row(list(drafts, R.id.recyclerView), 0)!!.performClick()
        val writer = next(drafts, DraftWriterActivity::class.java)
        settle { text(writer, R.id.draft_poem_title).isNotEmpty() }
        return writer
    }

    /** Opens the profile screen of [account] and waits for its first poem row (below the header). */
    private fun openProfile(account: Backend.Account): ProfileActivity {
        val profile = start(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("profileId", account.id))
        // Row 0 of the profile list is the header, so row 1 is the first poem. Waiting for its
        // option menu means that row has been bound.
        settle { row(list(profile, R.id.profileRecyclerView), 1)?.findViewById<View>(R.id.option_menu) != null }
        return profile
    }

    private fun poemRowTitle(profile: ProfileActivity) =
        row(list(profile, R.id.profileRecyclerView), 1)?.findViewById<TextView>(R.id.card_poem_title)?.text?.toString()

    private fun openPoemMenu(profile: ProfileActivity) {
        row(list(profile, R.id.profileRecyclerView), 1)!!.findViewById<View>(R.id.option_menu).performClick()
        idle()
    }

    // ------------------------------------------------------------------ J14

    @Test
    fun composeButtonOffersTextOrAudioAndEveryThirdTapShowsTheAdFirst() {
        // Resets the shared counter, so the third tap in this test is the one that shows the
        // interstitial.
        InterstitialCounter.getInstance().setCount(0)
        val home = start(HomeActivity::class.java)
        idle()
        // Null when no sheet with that tag has been added; sheetShown() also needs its dialog to
        // be showing.
        fun sheet() = home.supportFragmentManager.findFragmentByTag("composeBottomSheet") as ComposeOptionsSheet?
        fun sheetShown() = sheet()?.isAdded == true && sheet()!!.dialog?.isShowing == true

        menu(home, R.id.action_compose_mult)
        assertTrue(sheetShown())
        // requireDialog throws if the sheet has no dialog, which fails the test.
        sheet()!!.requireDialog().findViewById<View>(R.id.text_button).performClick()
        idle()
        assertEquals(ComposeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        menu(home, R.id.action_compose_mult)
        sheet()!!.requireDialog().findViewById<View>(R.id.audio_button).performClick()
        idle()
        assertEquals(ComposeAudioPoemActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Third tap: the interstitial shows (the count starts again) and the sheet opens once it closes.
        shadowOf(home).clickMenuItem(R.id.action_compose_mult)
        // No idle after this tap, so the state in between can be checked: the count has already
        // gone back to 0 and no sheet is showing. Idling then lets the sheet open.
        assertEquals(0, InterstitialCounter.getInstance().getCount())
        assertFalse(sheetShown())
        idle()
        assertTrue(sheetShown())
    }

    // ------------------------------------------------------------------ J15

    @Test
    fun textPoemIsWrittenInStepsAndPublished() {
        val compose = start(ComposeActivity::class.java)
        type(compose, R.id.poem_title_input, "Noite de lua")
        // Position 1 of the category picker is published as Amor, as asserted at the end.
        compose.findViewById<Spinner>(R.id.category_picker).setSelection(1)
        idle()
        click(compose, R.id.continue_button)
        click(compose, R.id.ivBtnAlign) // centre -> left
        type(compose, R.id.compose_poem_edit_text, "A lua clara sobre o mar #noite")
        val typed = compose.findViewById<EditText>(R.id.compose_poem_edit_text).text
        // The hashtag must be the only ClickableSpan in the typed text; single() fails on zero or
        // several spans.
        assertEquals("#noite", typed.getSpans(0, typed.length, ClickableSpan::class.java).map { typed.substring(typed.getSpanStart(it), typed.getSpanEnd(it)) }.single())
        // The second continue shows a preview card with the title and text; the third one
        // publishes.
        click(compose, R.id.continue_button)
        assertEquals("Noite de lua", text(compose, R.id.card_poem_title))
        assertEquals("A lua clara sobre o mar #noite", text(compose, R.id.card_poem_text))
        click(compose, R.id.continue_button)
        // Publishing waits on the server, so the test waits until an activity has been started
        // before reading it.
        settle { opened(compose) }
        next(compose, PoemPublishedSuccessActivity::class.java)
        val poem = myPoems().single()
        assertEquals("Noite de lua", poem.get("title").asString)
        assertEquals("A lua clara sobre o mar #noite", poem.get("text").asString)
        assertEquals("Amor", poem.get("categoryLabel").asString)
        // AL is what the server keeps for the left alignment chosen with the align button.
        assertEquals("AL", poem.get("poemAlignment").asString)
    }

    @Test
    fun composeRefusesShortTextAndOneLetterTitle() {
        val compose = start(ComposeActivity::class.java)
        // A one-letter title gets past the first step; it is only refused after the text check
        // passes.
        type(compose, R.id.poem_title_input, "A")
        click(compose, R.id.continue_button)
        type(compose, R.id.compose_poem_edit_text, "Curto demais")
        click(compose, R.id.continue_button)
        // Text that is too short is refused first. Once the text is longer, the title is refused,
        // no preview card exists and nothing is published.
        assertEquals(str(R.string.write_a_large_poem_alert), toast())
        type(compose, R.id.compose_poem_edit_text, "Agora um texto bem mais longo")
        click(compose, R.id.continue_button)
        assertEquals(str(R.string.write_a_large_poem_title_alert), toast())
        assertNull(compose.findViewById<View>(R.id.card_poem_title))
        assertTrue(myPoems().isEmpty())
    }

    // ------------------------------------------------------------------ J16

    @Test
    fun draftsAreCreatedRenamedKeptAcrossRestartsAndDeleted() {
        var drafts = start(DraftsActivity::class.java)
        // An empty drafts list shows the info layout, which must hide once a draft exists.
        settle { shown(drafts, R.id.layoutInfoDraft) }
        newDraft(drafts, "Rascunho de inverno")
        assertEquals(str(R.string.rascunho_criado), toast())
        assertFalse(shown(drafts, R.id.layoutInfoDraft))
        assertEquals("Rascunho de inverno", draftTitle(drafts, 0))

        draftMenu(drafts, 0, R.id.act_rename)
        answerTextDialog("Rascunho de verão")
        settle { draftTitle(drafts, 0) == "Rascunho de verão" }

        // A new process opens the same drafts file again.
        DraftRoomDataBase.resetInstance()
        drafts = start(DraftsActivity::class.java)
        settle { draftTitle(drafts, 0) == "Rascunho de verão" }

        // Deleting asks first. After the positive button the list must empty and the info layout
        // must return.
        draftMenu(drafts, 0, R.id.act_delete)
        alertButton(DialogInterface.BUTTON_POSITIVE)
        settle { list(drafts, R.id.recyclerView).adapter!!.itemCount == 0 && shown(drafts, R.id.layoutInfoDraft) }
    }

    @Test
    fun draftWithEmptyTitleIsRefused() {
        val drafts = start(DraftsActivity::class.java)
        menu(drafts, R.id.action_new_draft)
        // An empty title only gives a toast, and the same dialog stays open for a second answer.
        answerTextDialog("")
        assertEquals(str(R.string.digite_o_titulo), toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        answerTextDialog("Meu rascunho")
        settle { draftTitle(drafts, 0) == "Meu rascunho" }

        // Renaming to an empty title uses a different message and keeps the old title.
        draftMenu(drafts, 0, R.id.act_rename)
        answerTextDialog("")
        assertEquals("Escreva algo!", toast())
        assertEquals("Meu rascunho", draftTitle(drafts, 0))
    }

    // ------------------------------------------------------------------ J17

    @Test
    fun draftIsEditedSavedAndPublished() {
        val drafts = start(DraftsActivity::class.java)
        newDraft(drafts, "Rascunho do mar")
        val writer = openDraft(drafts)
        type(writer, R.id.draft_poem_edit_text, "As ondas voltam sempre ao mesmo lugar")
        // Position 3 of the category picker is published as Saudade.
        writer.findViewById<Spinner>(R.id.category_picker).setSelection(3)
        idle()
        click(writer, R.id.alignmentButton) // centre -> left
        menu(writer, R.id.action_save_draft)
        // The save shows on the drafts list behind the writer, whose preview must begin with the
        // typed text.
        settle { row(list(drafts, R.id.recyclerView), 0)?.findViewById<TextView>(R.id.card_preview_text)?.text?.startsWith("As ondas") == true }

        menu(writer, R.id.action_publish_draft)
        // Publishing a draft first shows a confirmation dialog.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        alertButton(DialogInterface.BUTTON_POSITIVE)
        settle { opened(writer) }
        next(writer, PoemPublishedSuccessActivity::class.java)
        val poem = myPoems().single()
        assertEquals("Rascunho do mar", poem.get("title").asString)
        assertEquals("As ondas voltam sempre ao mesmo lugar", poem.get("text").asString)
        assertEquals("Saudade", poem.get("categoryLabel").asString)
        assertEquals("AL", poem.get("poemAlignment").asString)
        // A published draft must be removed from the drafts list.
        settle { list(drafts, R.id.recyclerView).adapter!!.itemCount == 0 }
    }

    @Test
    fun leavingDraftWithUnsavedChangesAsksFirst() {
        val drafts = start(DraftsActivity::class.java)
        newDraft(drafts, "Rascunho da serra")
        val writer = openDraft(drafts)
        type(writer, R.id.draft_poem_edit_text, "Uma linha que não foi salva")
        // Unsaved text makes Back ask first. The negative button keeps the writer, and the
        // positive one leaves without saving, so the draft keeps its empty-file preview.
        writer.onBackPressed()
        idle()
        assertEquals(str(R.string.exiting_from_compose_alert_title), alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        alertButton(DialogInterface.BUTTON_NEGATIVE) // Continuar
        assertFalse(writer.isFinishing)
        writer.onBackPressed()
        alertButton(DialogInterface.BUTTON_POSITIVE) // Sair
        assertTrue(writer.isFinishing)
        assertEquals("Arquivo vazio...", row(list(drafts, R.id.recyclerView), 0)!!.findViewById<TextView>(R.id.card_preview_text).text.toString())

        // No stored draft to load: saving does nothing and Back leaves without asking.
        val none = start(DraftWriterActivity::class.java, Intent(app, DraftWriterActivity::class.java).putExtra("draftId", 99999))
        menu(none, R.id.action_save_draft)
        none.onBackPressed()
        assertTrue(none.isFinishing)
    }

    // ------------------------------------------------------------------ J18

    @Test
    fun audioPoemIsRecordedPreviewedAndPublished() {
        val audio = openAudioComposer()
        assertTrue(shown(audio, R.id.recording_container))
        type(audio, R.id.compose_poem_title, "Voz da manhã")
        click(audio, R.id.record_button)
        // While recording, the button shows the stop label.
        assertEquals(str(R.string.parar), text(audio, R.id.record_button))
        // What the microphone recorded (Robolectric's recorder writes no file).
        tempRecording().writeBytes(ByteArray(4096) { (it % 251).toByte() })
        // Stopping switches the screen to preview mode.
        click(audio, R.id.record_button)
        assertTrue(shown(audio, R.id.record_preview_container))

        // A 4000 ms duration registered for the file's path lets the shadow player prepare it. The
        // seek bar max of 4 shows the timeline counts whole seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tempRecording().path), ShadowMediaPlayer.MediaInfo(4000, 0))
        click(audio, R.id.play_pause_button)
        assertEquals(4, audio.findViewById<SeekBar>(R.id.timeline_seek_bar).max)
        click(audio, R.id.play_pause_button)

        menu(audio, R.id.action_send)
        settle { opened(audio) }
        next(audio, PoemPublishedSuccessActivity::class.java)
        val poem = myPoems().single()
        assertEquals("Voz da manhã", poem.get("title").asString)
        // The uploaded audio must have the 4096 bytes written. Afterwards the blue heart balance
        // must be 0 and the temporary recording deleted.
        assertEquals(4096, URL(poem.get("audioUrl").asString).readBytes().size)
        assertEquals(0, blueHearts().get("amount").asInt)
        assertFalse(tempRecording().exists())
    }

    @Test
    fun audioPoemNeedsATitleAndThreeBlueHearts() {
        // The directory is created here because the file is written before the activity exists.
        tempRecording().parentFile!!.mkdirs()
        tempRecording().writeBytes(ByteArray(2048) { 7 }) // a recording left from before: preview mode
        val audio = openAudioComposer()
        assertTrue(shown(audio, R.id.record_preview_container))
        type(audio, R.id.compose_poem_title, "V")
        menu(audio, R.id.action_send)
        // A one-letter title is refused before anything is sent.
        assertEquals(str(R.string.write_a_large_poem_title_alert), toast())

        // With 2 blue hearts a new composer hides its main content and shows the not-enough
        // layout. Nothing is published and the balance stays 2.
        setBlueHearts(2)
        val poor = start(ComposeAudioPoemActivity::class.java)
        settle { shown(poor, R.id.no_suficient_blue_heart_layout) }
        assertEquals(str(R.string.insuficient_blue_hearts_toast), toast())
        assertFalse(shown(poor, R.id.main_content_layout))
        assertTrue(myPoems().isEmpty())
        assertEquals(2, blueHearts().get("amount").asInt)
    }

    // ------------------------------------------------------------------ J19

    @Test
    fun blueHeartsAreEarnedByRewardedAdAndShownInAchievements() {
        setBlueHearts(0)
        val audio = start(ComposeAudioPoemActivity::class.java)
        settle { shown(audio, R.id.earn_more_blue_hearts_button) }
        // The earn button runs a rewarded ad; the test waits for the server balance to reach 3 and
        // for the main content to show.
        click(audio, R.id.earn_more_blue_hearts_button)
        settle { blueHearts().get("amount").asInt == 3 }
        settle { shown(audio, R.id.main_content_layout) }
        assertEquals(str(R.string.you_earned_x_blue_hearts_message, 3), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())

        val achievements = start(AchievementsAndCreditsActivity::class.java)
        settle { text(achievements, R.id.blue_hearts_count_text) == "Você tem 3 Blue Hearts" }
    }

    // ------------------------------------------------------------------ J20

    @Test
    fun ownPoemIsEditedWithAMentionAndItsRowChanges() {
        val friend = Backend.newAccount("Amiga Marcada")
        val id = addPoem(me, "Primeiro título", "Um texto inicial com mais de vinte letras")
        val profile = openProfile(me)
        openPoemMenu(profile)
        choose(R.id.act_edit)
        // Edit is started for a result; the request is kept so the result can be fed back to the
        // profile at the end.
        val request = shadowOf(profile).nextStartedActivityForResult
        val edit = start(EditPoemActivity::class.java, request.intent)

        menu(edit, R.id.action_tag_friend)
        val mention = ShadowDialog.getLatestDialog()
        // Submits the friend's nickname as the search query and waits for exactly one match.
        mention.findViewById<SearchView>(R.id.search_view).setQuery(friend.nickname, true)
        val found = mention.findViewById<RecyclerView>(R.id.recycler_view)
        settle { found.adapter!!.itemCount == 1 && row(found, 0) != null }
        row(found, 0)!!.performClick()
        idle()
        // Picking the match must add one entry to the edit screen's mention list.
        assertEquals(1, list(edit, R.id.mention_recycler_view).adapter!!.itemCount)

        type(edit, R.id.compose_poem_title, "Título novo")
        type(edit, R.id.compose_poem_edit_text, "Um texto novo, bem mais comprido que antes")
        menu(edit, R.id.action_send)
        // Sending must update the poem on the server and finish the editor.
        settle { edit.isFinishing }
        val poem = myPoems().single { it.get("id").asInt == id }
        assertEquals("Título novo", poem.get("title").asString)
        assertEquals("Um texto novo, bem mais comprido que antes", poem.get("text").asString)

        // The editor's result code and Intent are handed to the profile through receiveResult,
        // after which the profile's poem row must show the new title.
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        settle { poemRowTitle(profile) == "Título novo" }
    }

    @Test
    fun unchangedEditAndAnotherUsersPoemAreRefused() {
        addPoem(me, "Sem mudança", "Um texto que ninguém vai mudar hoje")
        val profile = openProfile(me)
        openPoemMenu(profile)
        choose(R.id.act_edit)
        val edit = start(EditPoemActivity::class.java, shadowOf(profile).nextStartedActivityForResult.intent)
        // Sending without changes gives a toast and leaves the editor open.
        menu(edit, R.id.action_send)
        assertEquals(str(R.string.edit_poem_first_alert), toast())
        assertFalse(edit.isFinishing)

        val other = Backend.newAccount("Outra Pessoa")
        val otherId = addPoem(other, "Poema alheio", "Um texto de outra pessoa qualquer")
        // Reads another user's poem as the test user and passes it in the poemObject extra; the
        // editor must refuse it and finish.
        val json = Backend.call("poems/read-one.php", mapOf("session_user_id" to me.id, "poem_id" to otherId), me.jwt, false).get("data")
        val poem = Gson().fromJson(json, Poem::class.java)
        val intent = Intent(app, EditPoemActivity::class.java).putExtra("poemObject", poem)
        val refused = start(EditPoemActivity::class.java, intent)
        assertEquals(str(R.string.you_can_not_do_that), toast())
        assertTrue(refused.isFinishing)
    }

    // ------------------------------------------------------------------ J21

    @Test
    fun ownPoemIsDeletedAfterConfirmation() {
        addPoem(me, "Poema que sai", "Este texto vai ser apagado em breve")
        val profile = openProfile(me)
        // The count includes the header row; deleting must lower it by exactly one.
        val rows = list(profile, R.id.profileRecyclerView).adapter!!.itemCount
        openPoemMenu(profile)
        choose(R.id.act_delete)
        assertEquals(str(R.string.Remover_poema), alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        alertButton(DialogInterface.BUTTON_POSITIVE)
        settle { list(profile, R.id.profileRecyclerView).adapter!!.itemCount == rows - 1 }
        assertTrue(myPoems().isEmpty())
        assertEquals("Poema removido.", toast())
    }

    // ------------------------------------------------------------------ J48

    @Test
    fun savedAudioFilesAreListedAndOneIsDeleted() {
        // Storage permissions are granted before the screen lists the folder.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "SharedAudio").apply { mkdirs() }
        // The two files differ in size and name. The screen is expected to show poema_202_joao.m4a
        // with title poema_202 and author @joao.
        val kept = File(dir, "poema_101_maria.m4a").apply { writeBytes(ByteArray(1024)) }
        val gone = File(dir, "poema_202_joao.m4a").apply { writeBytes(ByteArray(2048)) }
        val files = start(SavedAudioFilesActivity::class.java)
        val recycler = list(files, R.id.recyclerView)
        assertEquals(2, recycler.adapter!!.itemCount)
        // Row order is not assumed; the row is picked by its author text.
        val joao = (0..1).map { row(recycler, it)!! }.single {
            it.findViewById<TextView>(R.id.autor_name_text).text.toString() == "Por: @joao"
        }
        assertEquals("poema_202", joao.findViewById<TextView>(R.id.title_text).text.toString())
        joao.findViewById<View>(R.id.option_menu).performClick()
        choose(R.id.act_delete)
        // After confirming, only the chosen file is gone from disk and from the list, and the
        // remaining row must still be attached.
        alertButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(str(R.string.file_removed_message), toast())
        assertEquals(1, recycler.adapter!!.itemCount)
        assertFalse(gone.exists())
        assertTrue(kept.exists())
        assertNotNull(row(recycler, 0))
    }
}
