/*
 * Robolectric tests that drive the search, hot-poems and liked-poems screens against a live
 * backend, reached through Backend and ApiClient, and then read what the lists show. Each test
 * first creates accounts and poems over the API, marking them with the random tag so they match no
 * other run's data. It then logs one account in and builds the activity. The helpers form a chain:
 * tab or search selects a page, rows finds its RecyclerView, row scrolls to one holder, and texts
 * flattens that holder's visible TextViews into strings that the assertions match exactly.
 * Main-looper idling through frame follows each UI action so that layout and posted work run
 * before any view is read.
 */
package ixveria.com.br.meupoema.jobs

import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.HotPoemsActivity
import ixveria.com.br.meupoema.activities.ViewLikedPoemsActivity
import ixveria.com.br.meupoema.activities.search.MultiSearchActivity
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.api.ApiClient
import ixveria.com.br.meupoema.api.PoemService
import ixveria.com.br.meupoema.callbacks.FavoritePoemsView
import ixveria.com.br.meupoema.callbacks.PoemSearchView
import ixveria.com.br.meupoema.callbacks.ProfileView
import ixveria.com.br.meupoema.feed.HashtagSearchPresenter
import ixveria.com.br.meupoema.feed.PoemFeedPresenter
import ixveria.com.br.meupoema.feed.PoemSearchLoader
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.settings.AppPreferences
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID

/** J39 search, J40 hot poems, J41 liked poems. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryJobsTest {

    /**
     * A fresh suffix for each test instance: "x" plus the first eight hex digits of a random UUID,
     * nine characters in all (for example x3f9a0c12). Titles, names, categories and hashtags built
     * from it therefore match only this run's data.
     */
    private val tag = "x" + UUID.randomUUID().toString().replace("-", "").take(8)

    /**
     * Creates a text poem as [a] and returns its id. add.php sends the id back as a string in
     * data, which is parsed to Int, so a non-numeric value throws NumberFormatException.
     */
    private fun poem(a: Backend.Account, title: String, text: String = "Um verso de teste.", category: String = "Amor"): Int =
        Backend.call("poems/add.php", mapOf("poem_title" to title, "poem_text" to text, "poem_category" to category,
            "poem_alignment" to "AC"), a.jwt).get("data").asString.toInt()

    private fun audioPoem(a: Backend.Account, title: String) {
        // The audio part is 64 bytes all set to 1, sent as a.m4a with type audio/mp4 under the
        // field audio_file; each other field goes as its own text/plain part.
        val file = MultipartBody.Part.createFormData("audio_file", "a.m4a", ByteArray(64) { 1 }.toRequestBody("audio/mp4".toMediaType()))
        val fields = HashMap<String, RequestBody>()
        mapOf("session_user_id" to "${a.id}", "poem_title" to title, "poem_category" to "Voz")
            .forEach { (k, v) -> fields[k] = v.toRequestBody("text/plain".toMediaType()) }
        // execute() runs the upload synchronously on the test thread and drops the response, so a
        // refused upload shows only as a missing poem later.
        ApiClient.createService(PoemService::class.java).addPoemAudio(a.jwt, file, fields).execute()
    }

    /**
     * Likes [poemId] as [a]; the JSON answer is returned, but no caller here reads it.
     */
    private fun like(a: Backend.Account, poemId: Int) = Backend.call("poems/like.php", mapOf("poem_id" to poemId), a.jwt)

    /**
     * Ids of the poems [a] has liked, read by GET with up to 50 per page, so j41's unlike check
     * compares against the server and not the screen.
     */
    private fun likedIds(a: Backend.Account) =
        Backend.call("poems/read_liked.php", mapOf("start_paging" to 0, "limit_paging" to 50), a.jwt, post = false)
            .getAsJsonArray("data").map { it.asJsonObject.get("id").asInt }

    /** Lets a frame (layout, delayed posts) run. */
    private fun frame(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first collection of the text of every visible TextView under [v]. A view that isn't
     * VISIBLE drops its whole subtree, so hidden labels never satisfy a contains check. Buttons
     * and EditTexts count as TextViews too.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Scrolling first and then running a frame gets row [i] laid out and bound; the !! throws if
     * there is still no holder for it after that frame.
     */
    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        frame()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Positions of the rows of the given view types (poems, leaving out ads and loading rows). */
    private fun positions(list: RecyclerView, vararg types: Int) =
        (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) in types }

    /** Scrolls to the last row and drags the list a little with a finger, as a user reaching the end. */
    private fun dragAtEnd(list: RecyclerView) {
        // itemCount - 1 is the last row, whatever its type, including a trailing ad or loading
        // row.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        frame()
        val x = list.width / 2f
        val y = list.height / 2f
        // Each move goes past the touch slop so the list takes the gesture as a drag: the moves
        // land at slop + 5, +10, +15 and +20 pixels below the down point.
        val slop = ViewConfiguration.get(list.context).scaledTouchSlop
        var t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..4) {
            t += 10
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + slop + i * 5f, 0))
        }
        // The up event comes 500 ms after the last move and at the same spot, so the gesture ends
        // with almost no velocity instead of a fling.
        t += 500
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + slop + 20f, 0))
        frame()
    }

    private fun pager(activity: FragmentActivity, id: Int) = activity.findViewById<ViewPager>(id)!!

    /** Taps tab [i] and returns the list of the page it shows. */
    private fun tab(activity: FragmentActivity, tabs: Int, pagerId: Int, i: Int): View {
        activity.findViewById<TabLayout>(tabs)!!.getTabAt(i)!!.select()
        frame()
        // Returns the view of the fragment that the pager's adapter gives for position [i];
        // requireView throws if that fragment has no view yet.
        return (pager(activity, pagerId).adapter as FragmentPagerAdapter).getItem(i).requireView()
    }

    /** Types [query] into the search tab [i] and submits it; returns the tab's page. */
    private fun search(activity: MultiSearchActivity, i: Int, query: String): View {
        val page = tab(activity, R.id.tab_layout, R.id.my_view_pager, i)
        // Passing true submits the query, as pressing search on the keyboard would, and starts the
        // request.
        page.findViewById<SearchView>(R.id.search_view)!!.setQuery(query, true)
        val list = rows(page)
        // The condition is met once the list has rows or the no-result text is visible, so the
        // same helper serves both matching and empty searches.
        Backend.settle { list.adapter!!.itemCount > 0 || page.findViewById<View>(R.id.emptyResultTv)!!.visibility == View.VISIBLE }
        frame()
        return page
    }

    /**
     * Every page of the search and hot screens keeps its list under the same id, recycler_view.
     */
    private fun rows(page: View) = page.findViewById<RecyclerView>(R.id.recycler_view)!!

    /**
     * Reads a string resource through the Robolectric application, used for comparing screen
     * titles.
     */
    private fun getString(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun j39SearchTabsAnswerFromTheServer() {
        val author = Backend.newAccount("Poeta $tag")
        poem(author, "Mar $tag", "Ondas $tag no #mar$tag de sempre.", "Cat$tag")
        Backend.logIn(author)
        val screen = Robolectric.buildActivity(MultiSearchActivity::class.java).setup().get()

        // Tabs 0 to 3 search by poem text, category, hashtag and person. The lower-case "ondas"
        // finding the verse's "Ondas" shows that text search ignores case here.
        assertTrue(texts(rows(search(screen, 0, "ondas $tag"))).contains("Mar $tag"))
        assertTrue(texts(rows(search(screen, 1, "Cat$tag"))).contains("Mar $tag"))
        assertTrue(texts(rows(search(screen, 2, "mar$tag"))).contains("Mar $tag"))
        val people = search(screen, 3, "Poeta $tag")
        // Exactly one person matches the tagged name, and the row shows it as name ( nickname ).
        assertEquals(1, rows(people).adapter!!.itemCount)
        assertTrue(texts(rows(people)).contains("Poeta $tag ( ${author.nickname} )"))
    }

    @Test
    fun j39NextPageKeepsTheSubmittedTextAndANewSearchDropsThePendingPage() {
        val author = Backend.newAccount("Poeta $tag")
        // Thirteen matching poems are one more than the first page holds, so exactly one lands on
        // the second page.
        repeat(13) { poem(author, "Onda $tag $it", "Ondas $tag no #mar$tag de sempre.") }
        Backend.logIn(author)
        val screen = Robolectric.buildActivity(MultiSearchActivity::class.java).setup().get()
        val page = search(screen, 0, "ondas $tag")
        val list = rows(page)
        // View types 3 and 8 are the poem rows, so ad and loading rows don't count toward the 12.
        Backend.settle { positions(list, 3, 8).size == 12 }
        // text typed afterwards but not submitted does not change the next page's search
        page.findViewById<SearchView>(R.id.search_view)!!.setQuery("nada$tag", false)
        // Reaching the end after typing "nada" without submitting still loads the 13th match, so
        // the next page uses the last submitted query.
        dragAtEnd(list)
        Backend.settle { positions(list, 3, 8).size == 13 }
        assertEquals(13, positions(list, 3, 8).size)

        // a page still pending when a new search starts never reaches the new list
        val app = RuntimeEnvironment.getApplication()
        // The session's logged user is handed to the three loaders driven directly below, outside
        // any screen.
        val session = UserSession.getInstance().getLoggedUser(app)!!
        val text = mutableListOf<String>()
        val hashtag = mutableListOf<String>()
        val own = mutableListOf<String>()
        // For each of the text, hashtag and own-profile loaders, a page-0 load and a new search
        // for the same query are issued back to back, before the first answer can return.
        PoemFeedPresenter(app, recorder(PoemSearchView::class.java, text), session).run { loadMore("ondas $tag", 0); search("ondas $tag", 1, 0) }
        HashtagSearchPresenter(app, recorder(FavoritePoemsView::class.java, hashtag), session).run { loadMoreHashtag("mar$tag", 0); searchHashtag("mar$tag", 1, 0) }
        PoemSearchLoader(app, recorder(ProfileView::class.java, own), session).run {
            loadMoreSearchResults(author.id, "ondas", "2019-01-01", "2049-12-31"); searchPoems(author.id, "ondas", "2019-01-01", "2049-12-31") }
        // Each recorder must collect exactly three calls, and the lists below fix their order: the
        // paging callback, then the reset from the new search, then the new search's results.
        Backend.settle { text.size == 3 && hashtag.size == 3 && own.size == 3 }
        // With each count already at three, the exact lists below fail if any further callback,
        // such as results from the dropped page, has been recorded by now.
        Backend.settle(1000)
        assertEquals(listOf("onPageLoaded", "onPagingReset", "showPoemSearchResults"), text)
        assertEquals(listOf("onPageLoaded", "onPagingReset", "showFavoritePoems"), hashtag)
        assertEquals(listOf("hideProfileLoading", "clearProfile", "showProfilePoems"), own)
    }

    /** A view of [type] that records the names of the calls it gets. */
    private fun <T> recorder(type: Class<T>, calls: MutableList<String>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> calls += method.name; null })

    @Test
    fun j39SearchWithoutSessionGoesToWelcome() {
        // Only create() runs, and no Backend.logIn precedes it in this test. The activity starts
        // WelcomeActivity during onCreate, and destroy() then tears it down.
        val screen = Robolectric.buildActivity(MultiSearchActivity::class.java).create()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)
        screen.destroy()
    }

    @Test
    fun j39CategoryLabelAndHashtagOnACardOpenTheSearchPrefilled() {
        val author = Backend.newAccount("Autora $tag")
        val reader = Backend.newAccount("Leitora $tag")
        // The reader likes the author's poem so that it appears on the liked-poems screen; its
        // card carries both the category label and a hashtag span.
        like(reader, poem(author, "Noite $tag", "Estrelas na #canção$tag clara.", "Cat$tag"))
        Backend.logIn(reader)
        val liked = Robolectric.buildActivity(ViewLikedPoemsActivity::class.java).setup().get()
        val cards = liked.findViewById<RecyclerView>(R.id.recycler_view)
        Backend.settle { cards.adapter!!.itemCount > 0 }
        val card = row(cards, 0)

        // Tapping the category label starts the search screen. That screen is built from the
        // started intent and must open on tab 1 with the category's results.
        card.findViewById<View>(R.id.card_category_text).performClick()
        val byCategory = Robolectric.buildActivity(MultiSearchActivity::class.java, shadowOf(liked).nextStartedActivity).setup().get()
        val categoryPage = (pager(byCategory, R.id.my_view_pager).adapter as FragmentPagerAdapter).getItem(1).requireView()
        Backend.settle { rows(categoryPage).adapter!!.itemCount > 0 }
        frame()
        assertEquals(1, pager(byCategory, R.id.my_view_pager).currentItem)
        assertTrue(texts(rows(categoryPage)).contains("Noite $tag"))

        val text = card.findViewById<TextView>(R.id.card_poem_text)
        (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java).single().onClick(text)
        // The poem text holds exactly one ClickableSpan, the hashtag. Clicking it starts the
        // search screen on tab 2, with the query field set to the hashtag including its #.
        val byHashtag = Robolectric.buildActivity(MultiSearchActivity::class.java, shadowOf(liked).nextStartedActivity).setup().get()
        val hashtagPage = (pager(byHashtag, R.id.my_view_pager).adapter as FragmentPagerAdapter).getItem(2).requireView()
        Backend.settle { rows(hashtagPage).adapter!!.itemCount > 0 }
        frame()
        assertEquals(2, pager(byHashtag, R.id.my_view_pager).currentItem)
        assertEquals("#canção$tag", hashtagPage.findViewById<SearchView>(R.id.search_view).query.toString())
        assertTrue(texts(rows(hashtagPage)).contains("Noite $tag"))
    }

    @Test
    fun j39SearchMatchingNothingShowsTheNoResultText() {
        Backend.logIn(Backend.newAccount("Sem $tag"))
        val screen = Robolectric.buildActivity(MultiSearchActivity::class.java).setup().get()
        // All four tabs are searched for a tagged word that no poem, category, hashtag or name
        // holds; each must show zero rows and the no-result text.
        for (i in 0..3) {
            val page = search(screen, i, "nada$tag")
            assertEquals(0, rows(page).adapter!!.itemCount)
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.emptyResultTv).visibility)
        }
    }

    @Test
    fun j40HotPoemsTabsPageAndOpeningThemResetsTheBadge() {
        val author = Backend.newAccount("Autora $tag")
        val reader = Backend.newAccount("Leitor $tag")
        // The reader follows the author before any poem is posted.
        Backend.call("users/follow.php", mapOf("profile_id" to author.id), reader.jwt)
        // Fourteen audio poems, each from its own new account, Voz 0 to Voz 13. This also makes
        // those accounts the newest members.
        repeat(14) { audioPoem(Backend.newAccount("Voz $tag $it"), "Voz $tag $it") }
        // Thirteen text poems from the author; ids.last() is the newest poem id.
        val ids = (1..13).map { poem(author, "Quente $tag $it") }
        Backend.logIn(reader)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        frame()
        val hot = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_hot).actionView!!
        val badge = hot.findViewById<TextView>(R.id.badge_hot_news_text)
        Backend.settle { badge.visibility == View.VISIBLE }
        // The badge equals the newest poem id capped at 99: an id of 42 shows "42", and an id of
        // 250 shows "99".
        assertEquals(minOf(99, ids.last()).toString(), badge.text.toString())
        hot.performClick()
        assertEquals(View.GONE, badge.visibility)
        // Opening Hot hides the badge and stores the newest id in the preferences as the latest
        // seen.
        assertEquals(ids.last(), AppPreferences.instance.getLatestPoemId(home))
        val screen = Robolectric.buildActivity(HotPoemsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()

        // Latest text poems: newest first, a second page on reaching the end.
        val text = rows(tab(screen, R.id.tabLayout, R.id.myViewPager, 0))
        // Twelve rows make the first page; Quente 13, posted last, is on top.
        Backend.settle { text.adapter!!.itemCount >= 12 }
        assertTrue(texts(row(text, 0)).contains("Quente $tag 13"))
        dragAtEnd(text)
        Backend.settle { positions(text, 3, 8).size > 12 }
        // After paging, the 13th poem row is the oldest, Quente 1.
        assertTrue(texts(row(text, positions(text, 3, 8)[12])).contains("Quente $tag 1"))

        // Latest audio poems.
        val audio = rows(tab(screen, R.id.tabLayout, R.id.myViewPager, 1))
        // Each tab sets the activity title, so the title is checked right after selecting the tab.
        assertEquals(getString(R.string.Mais_recentes_audio), screen.title)
        Backend.settle { audio.adapter!!.itemCount >= 12 }
        assertTrue(texts(row(audio, 0)).contains("Voz $tag 13"))
        dragAtEnd(audio)
        Backend.settle { positions(audio, 2).size > 12 }
        // This tab's poem rows are counted as view type 2. Voz 0 to Voz 13 make 14 poems, newest
        // first, so Voz 13 leads and Voz 1 is the 13th.
        assertTrue(texts(row(audio, positions(audio, 2)[12])).contains("Voz $tag 1"))

        // The week's featured poems, as the server ranks them.
        val featured = rows(tab(screen, R.id.tabLayout, R.id.myViewPager, 2))
        assertEquals(getString(R.string.Top_semanal), screen.title)
        Backend.settle { featured.adapter!!.itemCount > 0 }
        // The expected top poem is read from the server's own ranking with the reader's token, so
        // the test holds whichever poem ranks first.
        val top = Backend.call("poems/read_featured.php", mapOf("start_paging" to 0, "limit_paging" to 15), reader.jwt, post = false)
            .getAsJsonArray("data")[0].asJsonObject.get("title").asString
        assertTrue(texts(row(featured, 0)).contains(top))

        // Newest members, fifteen at a time.
        val members = rows(tab(screen, R.id.tabLayout, R.id.myViewPager, 3))
        // Members come 15 per page, newest first. Rows 0 to 13 are Voz 13 down to Voz 0 and row 14
        // is the reader. Row 15, on the second page, is the author, the earliest of these
        // accounts.
        Backend.settle { members.adapter!!.itemCount >= 15 }
        assertEquals(15, members.adapter!!.itemCount)
        assertTrue(texts(row(members, 0)).contains("Voz $tag 13"))
        dragAtEnd(members)
        Backend.settle { members.adapter!!.itemCount > 15 }
        assertTrue(texts(row(members, 15)).contains("Autora $tag"))
    }

    @Test
    fun j41LikedPoemsPageAndUnlikeFromThere() {
        val author = Backend.newAccount("Autora $tag")
        val reader = Backend.newAccount("Leitora $tag")
        val ids = (1..13).map { poem(author, "Curtido $tag $it") }
        ids.forEach { like(reader, it) }
        Backend.logIn(reader)
        val screen = Robolectric.buildActivity(ViewLikedPoemsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        Backend.settle { list.adapter!!.itemCount >= 12 }
        // Thirteen liked poems give a first page of exactly 12 rows; the 13th arrives only after
        // dragging at the end.
        assertEquals(12, list.adapter!!.itemCount)
        dragAtEnd(list)
        Backend.settle { positions(list, 3).size == 13 }
        assertTrue(texts(row(list, 12)).contains("Curtido $tag 1"))

        val first = row(list, 0)
        assertTrue(texts(first).contains("Curtido $tag 13"))
        // Tapping the heart on the top card unlikes Curtido 13. The server's list then drops that
        // id and holds 12, and the card shows zero likes.
        first.findViewById<View>(R.id.card_like_button).performClick()
        Backend.settle { ids.last() !in likedIds(reader) }
        assertEquals(12, likedIds(reader).size)
        assertTrue(texts(row(list, 0)).contains("0 curtidas · 0 comentários"))
    }
}
