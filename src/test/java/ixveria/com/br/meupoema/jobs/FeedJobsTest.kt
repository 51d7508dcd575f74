/*
 * Robolectric tests for the home feed and the actions on its poem cards, run against a live
 * backend through Backend and ApiClient. Each test sets up accounts, follows, poems and likes over
 * the API. openHome then logs the reader in, opens Home from WelcomeActivity's next intent and
 * keeps the controller for a later pause, resume or recreate. Card actions go through card to bind
 * a row, tap to click and wait, and popupList, popupItems and popupClick to read and choose
 * AppCompat popup menu rows. Results are checked both on screen and against server lists read with
 * ids.
 */
package ixveria.com.br.meupoema.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.EditPoemActivity
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.HotPoemsActivity
import ixveria.com.br.meupoema.activities.ReportPoemActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Issue 8: the home feed and what its poem cards do (J08-J13, J24, J25, J31). */
@RunWith(RobolectricTestRunner::class)
class FeedJobsTest {

    /**
     * The default poem text; j31 expects it verbatim inside the shared text.
     */
    private val verse = "Um verso de teste que passa de vinte letras."

    /**
     * Creates a text poem as [a], sending the user id both as a field and with the token, and
     * returns the id parsed from the string in data.
     */
    private fun poem(a: Backend.Account, title: String, text: String = verse): Int =
        Backend.call("poems/add.php", mapOf("session_user_id" to a.id, "poem_title" to title, "poem_text" to text,
            "poem_category" to "Amor", "poem_alignment" to "AL"), a.jwt).get("data").asString.toInt()

    /** An audio poem, sent as the recorder screen sends it (multipart add_audio.php). */
    private fun audioPoem(a: Backend.Account, title: String) {
        // 64 bytes set to 1, sent as a.m4a with type audio/mp4 under audio_file; the user id,
        // title and category go as text/plain parts.
        val part = MultipartBody.Part.createFormData("audio_file", "a.m4a", ByteArray(64) { 1 }.toRequestBody("audio/mp4".toMediaType()))
        val params = HashMap<String, RequestBody>()
        mapOf("session_user_id" to a.id.toString(), "poem_title" to title, "poem_category" to "Amor")
            .forEach { (k, v) -> params[k] = v.toRequestBody("text/plain".toMediaType()) }
        // execute() blocks until the upload answers, and the response is ignored.
        ApiClient.createService(PoemService::class.java).addPoemAudio(a.jwt, part, params).execute()
    }

    /**
     * Makes [who] follow [whom], which is how [whom]'s poems reach [who]'s home feed in these
     * tests.
     */
    private fun follow(who: Backend.Account, whom: Backend.Account) {
        Backend.call("users/follow.php", mapOf("session_user_id" to who.id, "session_user_name" to "x",
            "profile_id" to whom.id, "profile_notifi_token" to ""), who.jwt)
    }

    private fun like(who: Backend.Account, poemId: Int) {
        Backend.call("poems/like.php", mapOf("session_user_id" to who.id, "poem_id" to poemId), who.jwt)
    }

    /** The ids in a list endpoint's data (people or poems). */
    private fun ids(path: String, params: Map<String, Any>, a: Backend.Account): List<Int> =
        Backend.call(path, params + ("session_user_id" to a.id), a.jwt, post = false)
            .getAsJsonArray("data").map { it.asJsonObject.get("id").asInt }

    /** Logs [reader] in, starts the launcher (which opens Home) and waits for the first feed answer. */
    private lateinit var homeController: ActivityController<HomeActivity>

    /**
     * With a logged-in session, WelcomeActivity starts Home, and Home is built from that started
     * intent, so the launch path runs through the launcher screen.
     */
    private fun openHome(reader: Backend.Account, ready: (RecyclerView) -> Boolean = { it.adapter!!.itemCount > 0 }): HomeActivity {
        Backend.logIn(reader)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // homeController is set only here, so any test that pauses, resumes or recreates Home must
        // call openHome first.
        homeController = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(welcome).nextStartedActivity).setup()
        val home = homeController.get()
        Backend.settle { ready(home.findViewById(R.id.homePoemList)) }
        return home
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Scrolls so that row [position] gets bound; the !! throws if it still has no holder after 100
     * ms of looper time.
     */
    private fun card(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idle(100)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The first row of type 3 whose title equals [title]. Each candidate is scrolled into view to
     * read it, so audio poems and ads are never found, and first throws NoSuchElementException if
     * nothing matches.
     */
    private fun RecyclerView.position(title: String): Int = (0 until adapter!!.itemCount).first {
        adapter!!.getItemViewType(it) == 3 && card(this, it).findViewById<TextView>(R.id.card_poem_title).text == title
    }

    /** The adapter's row types: 2 loading row, 3 text poem, 6 ad, 8 audio poem. */
    private fun types(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }

    /**
     * Smooth scrolling takes looper time, so 3 s of idling lets the list reach the end and any
     * paging request start.
     */
    private fun scrollToEnd(list: RecyclerView) {
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        idle(3000)
    }

    private fun tap(view: View) {
        view.performClick()
        idle(1100) // past the cards' one-second double-tap guard
    }

    /**
     * Opens the three-dot menu of the text card titled [title], through tap so that the double-tap
     * guard has passed before the next action.
     */
    private fun openMenu(list: RecyclerView, title: String) = tap(card(list, list.position(title)).findViewById(R.id.option_menu))

    /** The card menus are AppCompat PopupMenus: their items are the rows of the latest popup window's list. */
    private fun popupList(): ListView {
        // Depth-first search of the latest popup window's content for its first ListView; the !!
        // fails if that content holds none.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    }

    /**
     * The menu item ids in the order the popup lists them, which the tests compare with the
     * expected menus.
     */
    private fun popupItems(): List<Int> = popupList().let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as MenuItem).itemId } }

    private fun popupClick(itemId: Int) {
        val list = popupList()
        // Maps a menu item id to its row index; the click then goes through the list as a real
        // selection would.
        val at = popupItems().indexOf(itemId)
        list.performItemClick(null, at, list.adapter.getItemId(at))
        idle(100)
    }

    /**
     * The message text of the newest dialog, read from the platform's message view.
     */
    private fun dialogMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Asserts that the next started intent targets [type] and builds that activity from it.
     * Robolectric hands out each started intent once, so each call consumes one.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun j08HomeFeedPagesRefreshesBacksToTopAndCountsHotPoems() {
        val reader = Backend.newAccount("Leitora Feed")
        val author = Backend.newAccount("Autora Feed")
        follow(reader, author)
        audioPoem(author, "Poema falado")
        // The audio poem comes first, then Poema 1 to 13, so the audio poem is the oldest and
        // Poema 13 the newest.
        for (i in 1..13) poem(author, "Poema $i")
        val home = openHome(reader)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)

        // page 1: the 12 newest poems with an ad card in the middle
        assertEquals(13, list.adapter!!.itemCount)
        // Page 1 holds 13 rows, the 12 newest poems plus one ad. The top card shows Poema 13 with
        // the author as name ( nickname ).
        val first = card(list, 0)
        assertEquals("Poema 13", first.findViewById<TextView>(R.id.card_poem_title).text)
        assertEquals("Autora Feed ( ${author.nickname} )", first.findViewById<TextView>(R.id.card_user_name).text)
        // The ad sits at position 6, after the first six poems.
        assertEquals(6, list.adapter!!.getItemViewType(6))

        // scrolling to the end brings page 2 (the oldest text poem, the audio poem and an ad), then an empty page ends paging
        scrollToEnd(list)
        // Page 2 adds three rows, 13 + 3 = 16: Poema 1, another ad and the audio poem as the last
        // row, 15.
        Backend.settle { list.adapter!!.itemCount == 16 }
        assertEquals(16, list.adapter!!.itemCount)
        assertEquals("Poema falado", card(list, 15).findViewById<TextView>(R.id.card_audio_name).text)
        scrollToEnd(list)
        // A second scroll to the end gets an empty page, after which no loading row (type 2)
        // remains; 13 text poems plus 1 audio poem make 14.
        Backend.settle { types(list).none { it == 2 } }
        assertEquals(14, types(list).count { it == 3 || it == 8 })
        assertTrue(types(list).none { it == 2 })

        // Back after scrolling returns to the top instead of leaving
        home.onBackPressed()
        // Back while scrolled moves the list to row 0 and keeps Home open.
        idle(100)
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertFalse(home.isFinishing)

        // opening Hot clears the badge; two new poems then pulled in by refresh count as 2 (or more: other runs post too)
        val hotBadge = home.findViewById<TextView>(R.id.badge_hot_news_text)
        (hotBadge.parent as View).performClick()
        // The badge's parent is the clickable Hot item. Clicking it starts HotPoemsActivity and
        // hides the badge.
        assertEquals(HotPoemsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, hotBadge.visibility)
        poem(author, "Novo A")
        poem(author, "Novo B")
        // Refresh reloads page 1: Novo B is now newest, and the list is back to 13 rows, 12 poems
        // and an ad.
        Backend.pullToRefresh(home.findViewById(R.id.swipeToRefreshView))
        Backend.settle { card(list, 0).findViewById<TextView>(R.id.card_poem_title).text == "Novo B" }
        assertEquals("Novo B", card(list, 0).findViewById<TextView>(R.id.card_poem_title).text)
        assertEquals(13, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, hotBadge.visibility)
        assertTrue(hotBadge.text.toString().toInt() >= 2)

        // at the top a second Back leaves
        home.onBackPressed()
        // With the list already at the top, Back finishes Home.
        assertTrue(home.isFinishing)
    }

    @Test
    fun j08j09EmptyFeedShowsSuggestionsAndFollowingThemAllReloadsTheFeed() {
        val reader = Backend.newAccount("Leitora Nova")
        // This reader follows no one, so Home counts as ready once the suggestions strip has an
        // adapter, not when the feed has rows.
        val home = openHome(reader) { (it.context as Activity).findViewById<RecyclerView>(R.id.profileSugestions).adapter != null }
        val strip = home.findViewById<RecyclerView>(R.id.profileSugestions)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.profileSugestionsContainer).visibility)
        assertTrue(home.findViewById<TextView>(R.id.homeWelcomeText).text.contains("Leitora Nova"))
        val count = strip.adapter!!.itemCount
        assertTrue(count > 0)
        // Card 0 is tapped each time because the strip empties as the reader follows. A toast
        // count of it + 1 marks each follow as answered, count toasts in all.
        repeat(count) {
            card(strip, 0).findViewById<Button>(R.id.followButton).performClick()
            Backend.settle { ShadowToast.shownToastCount() == it + 1 }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Agora você segue"))
        }
        // the server holds every follow, and the emptied strip made the feed load again
        assertEquals(count, ids("users/read-following.php", mapOf("profile_id" to reader.id, "start_paging" to 0, "limit_paging" to 100), reader).size)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        // Either result passes: the feed got poems from the new follows, or the strip was filled
        // again.
        Backend.settle { list.adapter!!.itemCount > 0 || strip.adapter!!.itemCount > 0 }
        assertTrue(list.adapter!!.itemCount > 0 || strip.adapter!!.itemCount > 0)
    }

    @Test
    fun j10AdCardShowsAndItsVisitAndInfoActionsWork() {
        val reader = Backend.newAccount("Leitora Anuncio")
        val author = Backend.newAccount("Autor Anuncio")
        follow(reader, author)
        poem(author, "Poema com anuncio")
        val home = openHome(reader)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        // The first ad the server returns for the reader's first page, read straight from the API
        // to compare with the card.
        val served = Backend.call("poems/read_following.php", mapOf("session_user_id" to reader.id, "start_paging" to 0, "limit_paging" to 12),
            reader.jwt, post = false).getAsJsonObject("data").getAsJsonArray("ads_list")[0].asJsonObject
        // With a single poem in the feed, the ad is row 0.
        assertEquals(6, list.adapter!!.getItemViewType(0))
        val ad = card(list, 0)
        assertEquals(served.get("productOwnerName").asString, ad.findViewById<TextView>(R.id.product_owner_name).text)
        assertEquals(served.get("productInfo").asString, ad.findViewById<TextView>(R.id.product_info).text)
        val visit = ad.findViewById<Button>(R.id.view_product_button)
        assertEquals(served.get("visitButtonTitle").asString, visit.text)
        visit.performClick()
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The visit button opens the ad's goLink in an ACTION_VIEW intent.
        assertEquals(Uri.parse(served.get("goLink").asString), browser.data)
        ad.findViewById<ImageView>(R.id.option_menu).performClick()
        popupClick(R.id.act_info)
        // Newlines are stripped from both texts, so only the words are compared.
        assertEquals(home.getString(R.string.six_ads_info_msg).replace("\n", ""), dialogMessage().replace("\n", ""))
    }

    @Test
    fun j11LikeAndUnlikeFromCardAndFailedLikeRollsBack() {
        val reader = Backend.newAccount("Leitora Curte")
        val author = Backend.newAccount("Autor Curtido")
        follow(reader, author)
        val kept = poem(author, "Fica")
        val gone = poem(author, "Sumira")
        val home = openHome(reader)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        // The heart counts as on when the button's drawable was created from
        // ic_card_like_heart_on.
        fun heartOn(c: View) = shadowOf(c.findViewById<ImageView>(R.id.card_like_button).drawable).createdFromResId == R.drawable.ic_card_like_heart_on
        fun counts(c: View) = c.findViewById<TextView>(R.id.card_like_comment_resume).text.toString()

        val at = list.position("Fica")
        tap(card(list, at).findViewById(R.id.card_like_button))
        // The condition waits for the server to list a liker, so the card and the server are
        // checked after the same like.
        Backend.settle { ids("users/read-all-that-liked-a-post.php", mapOf("poem_id" to kept), reader).isNotEmpty() }
        assertTrue(heartOn(card(list, at)))
        assertEquals("1 curtidas · 0 comentários", counts(card(list, at)))
        // The server holds exactly this reader as the liker and this poem as the reader's only
        // liked poem.
        assertEquals(listOf(reader.id), ids("users/read-all-that-liked-a-post.php", mapOf("poem_id" to kept), reader))
        assertEquals(listOf(kept), ids("poems/read_liked.php", emptyMap(), reader))

        tap(card(list, at).findViewById(R.id.card_like_button))
        Backend.settle { ids("poems/read_liked.php", emptyMap(), reader).isEmpty() }
        assertFalse(heartOn(card(list, at)))
        assertEquals("0 curtidas · 0 comentários", counts(card(list, at)))
        assertEquals(emptyList<Int>(), ids("users/read-all-that-liked-a-post.php", mapOf("poem_id" to kept), reader))

        // the author removes a poem the reader still sees: the like fails and the card goes back
        Backend.call("poems/remove.php", mapOf("session_user_id" to author.id, "poem_id" to gone), author.jwt)
        // Sumira was removed on the server, but the feed already loaded on screen still shows its
        // card.
        val lost = list.position("Sumira")
        tap(card(list, lost).findViewById(R.id.card_like_button))
        // The failed like shows a toast naming the missing poem. The card returns to an off heart
        // and zero likes, and the server has nothing liked.
        Backend.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Este poema não existe mais.", ShadowToast.getTextOfLatestToast())
        assertFalse(heartOn(card(list, lost)))
        assertEquals("0 curtidas · 0 comentários", counts(card(list, lost)))
        assertEquals(emptyList<Int>(), ids("poems/read_liked.php", emptyMap(), reader))
    }

    @Test
    fun j12j24j25CardMenusLikersWithPagingAndReport() {
        val reader = Backend.newAccount("Leitora Menu")
        val author = Backend.newAccount("Autor Menu")
        follow(reader, author)
        val liked = poem(author, "Muito curtido")
        // Sixteen likers, one more than the likers page of 15, so a second page is needed.
        repeat(16) { like(Backend.newAccount("Fa $it"), liked) }
        poem(reader, "Meu proprio")
        val home = openHome(reader)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        val at = list.position("Muito curtido")

        // home card: the public menu; "view likes" opens the likers sheet, 15 a page
        openMenu(list, "Muito curtido")
        // On someone else's poem the menu holds just report and view likes, in that order.
        assertEquals(listOf(R.id.act_report, R.id.view_likes), popupItems())
        popupClick(R.id.view_likes)
        idle(100)
        // The likers sheet is found by its fragment tag. Its list fills to 15 first and reaches 16
        // only after scrolling to the end.
        val sheet = home.supportFragmentManager.findFragmentByTag("ViewLikesBottomSheet") as DialogFragment
        val likers = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        Backend.settle { likers.adapter!!.itemCount == 15 }
        assertEquals(home.getString(R.string.pessoas_quer_curtiram_este_poema), sheet.requireView().findViewById<TextView>(R.id.title).text)
        scrollToEnd(likers)
        Backend.settle { likers.adapter!!.itemCount == 16 }
        assertEquals(16, likers.adapter!!.itemCount)
        sheet.dismiss()
        idle(100)

        // leaving the app while the first page loads: back on screen, the sheet offers to try again
        openMenu(list, "Muito curtido")
        // The view-likes row is clicked without the idle that popupClick adds, so the pause and
        // resume below happen while the first page is still pending.
        popupList().performItemClick(null, popupItems().indexOf(R.id.view_likes), 0)
        home.supportFragmentManager.executePendingTransactions()
        homeController.pause().resume()
        val again = (home.supportFragmentManager.findFragmentByTag("ViewLikesBottomSheet") as DialogFragment).requireView()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.try_again_button).visibility)
        again.findViewById<View>(R.id.try_again_button).performClick()
        // After try again, the page loads 15 likers and the progress bar is gone.
        Backend.settle { again.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 15 }
        assertEquals(View.GONE, again.findViewById<View>(R.id.centered_progress_bar).visibility)
        (home.supportFragmentManager.findFragmentByTag("ViewLikesBottomSheet") as DialogFragment).dismiss()
        idle(100)

        // "report": an empty reason is refused, a written one is stored by the server
        openMenu(list, "Muito curtido")
        popupClick(R.id.act_report)
        val report = next(home, ReportPoemActivity::class.java)
        // Submitting with no reason shows the write-a-reason toast and keeps the screen open.
        report.findViewById<Button>(R.id.btn_report_poem).performClick()
        assertEquals(report.getString(R.string.write_report_motive_alert), ShadowToast.getTextOfLatestToast())
        assertFalse(report.isFinishing)
        report.findViewById<EditText>(R.id.edit_text_description).setText("Texto copiado de outro autor")
        report.findViewById<Button>(R.id.btn_report_poem).performClick()
        Backend.settle { report.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Denúncia enviada"))
        // The server log file must record the report with the poem id, the reader id and the
        // motive exactly as typed.
        assertTrue(File("stubs/server/target/server.log").readText()
            .contains("REPORT poem=$liked by=${reader.id} motive=Texto copiado de outro autor"))

        // own profile (drawer): the owner menu on one's own poem, the public one on the author's profile
        home.onNavigationItemSelected(RoboMenuItem(R.id.nav_view_own_profile))
        // The drawer item opens the reader's own profile.
        val own = next(home, ProfileActivity::class.java)
        val ownList = own.findViewById<RecyclerView>(R.id.profileRecyclerView)
        Backend.settle { 3 in types(ownList) }
        openMenu(ownList, "Meu proprio")
        // On one's own poem the menu is edit, delete and view likes.
        assertEquals(listOf(R.id.act_edit, R.id.act_delete, R.id.view_likes), popupItems())
        popupClick(R.id.act_edit)
        assertEquals(EditPoemActivity::class.java.name, shadowOf(own).nextStartedActivity.component!!.className)
        openMenu(ownList, "Meu proprio")
        popupClick(R.id.act_delete)
        // Delete first asks for confirmation in an alert titled with the remove-poem string.
        assertEquals(own.getString(R.string.Remover_poema), ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        // Tapping the author's photo on the home card opens the author's profile, where the menu
        // for that poem is the public one.
        tap(card(list, at).findViewById(R.id.card_profile_img))
        val other = next(home, ProfileActivity::class.java)
        val otherList = other.findViewById<RecyclerView>(R.id.profileRecyclerView)
        Backend.settle { 3 in types(otherList) }
        openMenu(otherList, "Muito curtido")
        assertEquals(listOf(R.id.act_report, R.id.view_likes), popupItems())
    }

    @Test
    fun j13LongPoemExpandsAndCollapses() {
        val reader = Backend.newAccount("Leitora Longa")
        val author = Backend.newAccount("Autor Longo")
        follow(reader, author)
        // Thirty words, 9 × 6 + 21 × 7 letters plus 29 spaces, make 230 characters, well past the
        // 144 kept when the card is collapsed.
        val long = (1..30).joinToString(" ") { "verso$it" } // 247 characters
        poem(author, "Longo", long)
        val home = openHome(reader)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        val at = list.position("Longo")
        fun text() = card(list, at).findViewById<TextView>(R.id.card_poem_text).text.toString()
        fun button() = card(list, at).findViewById<TextView>(R.id.card_view_complete_button)
        // Collapsed, the card shows the first 144 characters followed by three dots, and the
        // button reads Ver mais.
        assertEquals(long.substring(0, 144) + "...", text())
        assertEquals("Ver mais", button().text)
        tap(button())
        assertEquals(long, text())
        // Expanded, the full text shows and the button stays visible as Ver menos; a second tap
        // collapses it again.
        assertEquals(View.VISIBLE, button().visibility)
        assertEquals("Ver menos", button().text)
        tap(button())
        assertEquals(long.substring(0, 144) + "...", text())
        assertEquals("Ver mais", button().text)
    }

    @Test
    fun j31ShareAsTextAndAsCardImage() {
        val reader = Backend.newAccount("Leitora Partilha")
        val author = Backend.newAccount("Autor Partilha")
        follow(reader, author)
        poem(author, "Partilhado")
        val home = openHome(reader)
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        val at = list.position("Partilhado")
        // Taps the card's share button and returns the share sheet's view, found by its fragment
        // tag.
        fun shareSheet(): View {
            tap(card(list, at).findViewById(R.id.card_share_button))
            idle(100)
            return (home.supportFragmentManager.findFragmentByTag("ShareOptionsBottomSheet") as DialogFragment).requireView()
        }

        shareSheet().findViewById<Button>(R.id.btn_share_poem_text).performClick()
        val textChooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, textChooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        val sent = textChooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", sent.type)
        // The shared text is the title, a blank line, the verse, a blank line, then the author
        // line with the nickname in parentheses.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Partilhado\n\n$verse\n\nEscrito por: Autor Partilha (${author.nickname})"))

        // without the storage permission the card share asks for it first
        shareSheet().findViewById<Button>(R.id.btn_share_poem_card).performClick()
        // Without the storage permission, the card button requests WRITE_EXTERNAL_STORAGE instead
        // of sharing.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        (home.supportFragmentManager.findFragmentByTag("ShareOptionsBottomSheet") as DialogFragment).dismiss()
        idle(100)
        // The permission is granted on the application shadow before the card share is tried
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shareSheet().findViewById<Button>(R.id.btn_share_poem_card).performClick()
        // 2.5 s of looper time lets the card image be drawn and written before the chooser is
        // read.
        idle(2500)
        val imageChooser = shadowOf(home).nextStartedActivity
        assertNotNull(imageChooser)
        val image = imageChooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpg", image.type)
        val uri = image.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared through the app's FileProvider as TempSharedPoemCard.jpg, and that
        // file in the external Pictures folder must not be empty.
        assertEquals("ixveria.com.br.meupoema.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("TempSharedPoemCard.jpg"))
        val file = File(home.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "TempSharedPoemCard.jpg")
        assertTrue(file.length() > 0)
        // After the card has been shared, the sheet is no longer in the fragment manager.
        assertNull(home.supportFragmentManager.findFragmentByTag("ShareOptionsBottomSheet"))

        // the sheet is restored when the screen is recreated (a rotation) and still shares the text
        shareSheet()
        // Recreating Home with the sheet open must restore the sheet, and its text share must
        // still start a chooser.
        val recreated = homeController.recreate().get()
        val restored = recreated.supportFragmentManager.findFragmentByTag("ShareOptionsBottomSheet") as DialogFragment
        restored.requireView().findViewById<Button>(R.id.btn_share_poem_text).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(recreated).nextStartedActivity.action)
    }
}
