/*
 * Robolectric tests that drive the settings, annual retrospective, community, drawer, testimonial
 * and publish-success screens against accounts and poems created through Backend. Each test builds
 * a HomeActivity with home() and fires navigation drawer items through drawer(). It then builds
 * whichever activity the last started Intent names, so screens chain through real Intents rather
 * than being built by hand. Settings changes are checked in SharedPreferences, through Backend
 * calls and on the Home that restartedHome() rebuilds from the clear-task Intent the settings
 * screen launches. The main looper is idled after clicks so that posted work has run before each
 * assertion.
 */
package ixveria.com.br.meupoema.jobs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.material.navigation.NavigationView
import ixveria.com.br.meupoema.AnnualRetrospectiveActivity
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.CommunityActivity
import ixveria.com.br.meupoema.activities.CommunityPoolActivity
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.PoemPublishedSuccessActivity
import ixveria.com.br.meupoema.activities.SettingsActivity
import ixveria.com.br.meupoema.activities.TermsAndConditionsActivity
import ixveria.com.br.meupoema.activities.TestimonialsActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.adapters.TestimonialAdapter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Testimonial
import ixveria.com.br.meupoema.session.SessionManager
import ixveria.com.br.meupoema.util.DateHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The fixed 360x640 dp qualifier gives every test the same screen size, so layouts and list rows
 * are measured alike in each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SettingsJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test and restores the follow-system default. setDefaultNightMode is a
     * static AppCompat setting, and the night-theme test would otherwise leave later tests in
     * night mode.
     */
    @After
    fun dayMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * setup() takes the activity through create, start, resume and visible, so its views, toolbar
     * menu and drawer exist before the helpers look them up.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Clicks a drawer item of Home and returns what it started. */
    private fun drawer(home: HomeActivity, item: Int): Intent? {
        // Runs the item's action directly, as a tap would, without opening the drawer; 0 is passed
        // as the flags argument.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // Idling runs any work the click handler posted, so an activity started from a posted task
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the Intent from the queue, so a second call only sees later
        // starts; it is null when nothing was started.
        return shadowOf(home).nextStartedActivity
    }

    private fun settings(home: HomeActivity): SettingsActivity {
        // The !! fails the test if the configurations item started nothing. The assertion checks
        // that the Intent names SettingsActivity before it is used to build that screen.
        val intent = drawer(home, R.id.nav_configurations)!!
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Finds the PreferenceFragmentCompat placed in R.id.settings and looks up the key there. The
     * cast and !! make a missing fragment or key fail the test at this point. T is fixed at the
     * call site, e.g. ListPreference for poem_text_size.
     */
    private fun <T : Preference> SettingsActivity.pref(key: String): T =
        (supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).findPreference<T>(key)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * session_user_id is added last, so with Map plus it overrides any such key in params; the
     * request is sent with that account's jwt.
     */
    private fun post(account: Backend.Account, path: String, params: Map<String, Any?>) =
        Backend.call(path, params + ("session_user_id" to account.id), account.jwt)

    /**
     * Publishes a poem in the given category with alignment AC and text built from the title. It
     * returns the new id, which the server sends as a string in data and which is parsed to Int
     * here.
     */
    private fun poem(account: Backend.Account, title: String, category: String) =
        post(account, "poems/add.php", mapOf("poem_title" to title, "poem_text" to "Verso de $title", "poem_category" to category, "poem_alignment" to "AC"))
            .get("data").asString.toInt()

    /**
     * Only children the RecyclerView has attached are read, so rows not yet laid out are missing;
     * children without the poem text view are dropped by mapNotNull.
     */
    private fun poemCards(home: HomeActivity): List<TextView> {
        val list = home.findViewById<RecyclerView>(R.id.homePoemList)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.card_poem_text) }
    }

    /**
     * Depth-first search of a view tree for any TextView whose text contains the given text; a
     * view that is neither a TextView nor a ViewGroup never matches.
     */
    private fun shows(view: android.view.View, text: String): Boolean =
        (view is TextView && view.text.contains(text)) ||
            (view is android.view.ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    /**
     * The Intent is taken from the application's shadow. It must name HomeActivity and carry
     * FLAG_ACTIVITY_CLEAR_TASK, and the settings screen must be finishing. The new Home is then
     * built from that same Intent, so later steps see the restarted configuration.
     */
    private fun restartedHome(activity: Activity): HomeActivity {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    @Test
    fun j46SettingsNightModeAndFontSizeReachTheHomeCards() {
        // The reader follows a poet with one poem, which gives the reader's Home at least one card
        // whose text size can be measured.
        val poet = Backend.newAccount("Bia Poeta")
        val reader = Backend.newAccount("Rui Leitor")
        poem(poet, "Mar", "Amor")
        post(reader, "users/follow.php", mapOf("profile_id" to poet.id))
        Backend.logIn(reader)

        var screen = settings(home())
        // Opens the size list dialog; the item clicked next is index 3 in that list.
        screen.pref<ListPreference>("poem_text_size").performClick()
        idle()
        val sizes = ShadowDialog.getLatestDialog() as AlertDialog
        sizes.listView.performItemClick(null, 3, 3) // "Muito grande" = 20
        idle()
        // Choosing a size relaunches Home. The stored value is then read back from a freshly
        // opened settings screen before night mode is switched.
        var home = restartedHome(screen)

        screen = settings(home)
        assertEquals("20", screen.pref<ListPreference>("poem_text_size").value)
        screen.pref<SwitchPreferenceCompat>("night_theme").performClick()
        idle()
        home = restartedHome(screen)
        // Waits until the rebuilt Home has attached a poem card, since the size check below reads
        // the first one.
        Backend.settle { poemCards(home).isNotEmpty() }

        // The night bits of uiMode must say NIGHT_YES after the switch; the @After method puts the
        // default mode back.
        val night = home.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night)
        val card = poemCards(home).first()
        // The size is applied in sp, so the pixel size is 20 times scaledDensity, compared within
        // 0.01. With a scaledDensity of 2.0 that is 40 px.
        assertEquals(20f * home.resources.displayMetrics.scaledDensity, card.textSize, 0.01f)
    }

    @Test
    fun j46SettingsNotificationSwitchesAndLogout() {
        val account = Backend.newAccount("Clara Avisos")
        Backend.logIn(account)
        val screen = settings(home())
        // The app's own preferences file, where the team switch's state is expected under
        // receiveNotificationStatus.
        val prefs = app.getSharedPreferences("APP_SHARED_PREFERENCES", Context.MODE_PRIVATE)

        val team = screen.pref<SwitchPreferenceCompat>("team_notifications")
        // Both notification switches start checked for a fresh account.
        assertTrue(team.isChecked)
        team.performClick()
        idle()
        assertFalse(team.isChecked)
        // getBoolean defaults to true here, so this fails if the switch never wrote the key as
        // well as if it wrote true.
        assertFalse(prefs.getBoolean("receiveNotificationStatus", true))

        val followers = screen.pref<SwitchPreferenceCompat>("followers_notifications")
        assertTrue(followers.isChecked)
        followers.performClick()
        // The followers switch writes its key only after work that settle waits for. The change is
        // then checked on the locally saved user and on a fresh login.
        Backend.settle { prefs.contains("receiveFollowersNotificationStatus") }
        assertFalse(followers.isChecked)
        assertEquals(0, UserSession.getInstance().getLoggedUser(app)!!.receiveNotifications)
        // A new login with an empty notification token returns a session token in data. The user
        // decoded from that token must also carry receiveNotifications 0, which shows the server
        // kept the change.
        val relogin = Backend.call("users/login.php", mapOf("email" to account.email, "password" to account.password, "notification_token" to ""))
        assertEquals(0, SessionManager(relogin.get("data").asString).loadUser().receiveNotifications)

        // Logging out must clear the local user and open the welcome screen, and the old jwt must
        // then be answered with SESSION_EXPIRED.
        screen.pref<Preference>("logout_account").performClick()
        Backend.settle { UserSession.getInstance().getLoggedUser(app) == null }
        assertEquals(WelcomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertEquals("SESSION_EXPIRED", Backend.call("users/read_one.php", mapOf("user_id" to account.id), account.jwt).get("validationCode").asString)
    }

    @Test
    fun j46DeactivateAsksFirstThenEndsTheAccount() {
        val account = Backend.newAccount("Davi Saindo")
        Backend.logIn(account)
        val screen = settings(home())
        val deactivate = screen.pref<Preference>("deactivate_account")

        // The first click only shows the confirmation. The negative button must leave both the
        // local session and the server account alive.
        deactivate.performClick()
        var confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.deactivate_account_alert_message), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(UserSession.getInstance().isLoggedIn(app))
        // NO_ERROR for the old jwt shows the account still works after the cancelled confirmation.
        assertEquals("NO_ERROR", Backend.call("users/read_one.php", mapOf("user_id" to account.id), account.jwt).get("validationCode").asString)

        // The second time the positive button is pressed. The local user must then be cleared, a
        // toast starting with the deactivation text shown, the welcome screen opened and the jwt
        // rejected.
        deactivate.performClick()
        confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.settle { UserSession.getInstance().getLoggedUser(app) == null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Conta desativada"))
        assertEquals(WelcomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertEquals("SESSION_EXPIRED", Backend.call("users/read_one.php", mapOf("user_id" to account.id), account.jwt).get("validationCode").asString)
    }

    @Test
    fun j47RetrospectiveFromHomeShowsTheServerFiguresAndSharesTheCard() {
        val poet = Backend.newAccount("Eva Anual")
        val fan = Backend.newAccount("Fabio Fa")
        // Server figures for the retrospective: two poems in two categories, one follower, one
        // like on the Saudade poem and one comment by the poet.
        val first = poem(poet, "Janeiro", "Saudade")
        poem(poet, "Junho", "Amor")
        post(fan, "users/follow.php", mapOf("profile_id" to poet.id))
        post(fan, "poems/like.php", mapOf("poem_id" to first))
        post(poet, "comments/add.php", mapOf("poem_id" to first, "text" to "Obrigada a todos"))
        // RetrospectiveGate: only in December and only for accounts made before this year, so the
        // session is given an older registration date.
        val user = SessionManager(poet.jwt).loadUser()
        // jwtToken is set on the user decoded from the token, and the registration date is
        // replaced, before the user is saved as the logged-in session.
        user.jwtToken = poet.jwt
        user.cadDate = "2020-03-01 10:00:00"
        UserSession.getInstance().saveLoggedUser(user, app)

        val home = home()
        val item = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_view_retrospective)
        // Waits longer in December, when the item is expected to appear. In other months a shorter
        // wait is followed by the check that it stayed hidden.
        Backend.settle(if (DateHelper().currentMonth() == 12) 15000 else 3000) { item.isVisible }
        // Outside December the test ends here, after asserting the item is hidden.
        if (DateHelper().currentMonth() != 12) return assertFalse(item.isVisible)
        assertTrue(item.isVisible)
        item.actionView!!.performClick()
        val intent = shadowOf(home).nextStartedActivity
        val retro = Robolectric.buildActivity(AnnualRetrospectiveActivity::class.java, intent).setup().get()
        fun shown(id: Int) = retro.findViewById<TextView>(id).text.toString().trim()
        // Each figure follows from the setup: 2 poems sent, 1 comment, 1 follower, 0 poems liked
        // by the poet, and Saudade as the category of the only liked poem.
        assertEquals("2", shown(R.id.totalSentPoemTv))
        assertEquals("1", shown(R.id.totalSentCommentsTv))
        assertEquals("1", shown(R.id.totalFollowersTv))
        assertEquals("0", shown(R.id.totalLikedPoemsTv))
        assertEquals("Saudade", shown(R.id.mostLikedCategoryTv))

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(retro).clickMenuItem(R.id.action_share)
        // Advances the main looper by three seconds of simulated time, so work the share click
        // posted, including delayed posts, runs before the chooser is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val chooser = shadowOf(retro).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share Intent. Its stream extra must point at
        // TempSharedPoemCard.jpg, and that file in the app's pictures directory must be non-empty.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(image.toString().endsWith("TempSharedPoemCard.jpg"))
        assertTrue(retro.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.resolve("TempSharedPoemCard.jpg").length() > 0)
    }

    @Test
    fun j47CorruptCachedRetrospectiveShowsItsMessage() {
        Backend.logIn(Backend.newAccount("Gil Cache"))
        // Stores a truncated JSON object under the retrospective cache key; commit() writes
        // synchronously, so the activity sees it when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ANNUAL_RETROSPECTIVE_DATA", "{\"totalSentPoems\":").commit()
        val retro = Robolectric.buildActivity(AnnualRetrospectiveActivity::class.java).setup().get()
        // Unparsable cached data must give the corrupt-data toast and finish the screen instead of
        // showing figures.
        assertEquals("Erro ao recuperar Retrospectiva. Dados corrompidos.", ShadowToast.getTextOfLatestToast())
        assertTrue(retro.isFinishing)
    }

    @Test
    fun j49CommunitiesFromTheDrawerOpenTheCommunity() {
        Backend.logIn(Backend.newAccount("Hana Grupo"))
        val intent = drawer(home(), R.id.action_view_communits)!!
        val pool = Robolectric.buildActivity(CommunityPoolActivity::class.java, intent).setup().get()
        val list = pool.findViewById<RecyclerView>(R.id.recycler_view)
        // A fresh account must see exactly one community in the pool, so position 0 is that one.
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.open_button).performClick()
        val open = shadowOf(pool).nextStartedActivity
        val community = Robolectric.buildActivity(CommunityActivity::class.java, open).setup().get()
        assertEquals("Eu amo minha filha Hinata!", community.findViewById<TextView>(R.id.community_name).text.toString())
        // The info text of the opened community must contain 999.
        assertTrue(community.findViewById<TextView>(R.id.community_info).text.contains("999"))
    }

    @Test
    fun j50DrawerExtrasSendTheirIntents() {
        Backend.logIn(Backend.newAccount("Iris Menu"))
        val home = home()
        // The share item wraps its Intent in a chooser, and the wrapped Intent's text must be the
        // share message resource.
        val shared = drawer(home, R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        assertEquals(app.getString(R.string.share_app_message), shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Each link item must start ACTION_VIEW with data equal to its link string resource;
        // drawer() pops each Intent, so every loop pass reads its own.
        for ((item, link) in listOf(R.id.act_rateapp to R.string.app_googleplay_link, R.id.nav_youtube to R.string.app_youtube_channel_link, R.id.nav_instagram to R.string.app_instagram_link)) {
            val browse = drawer(home, item)!!
            assertEquals(Intent.ACTION_VIEW, browse.action)
            assertEquals(app.getString(link), browse.dataString)
        }
        val terms = drawer(home, R.id.nav_termos)!!
        val termsScreen = Robolectric.buildActivity(TermsAndConditionsActivity::class.java, terms).setup().get()
        assertTrue(termsScreen.findViewById<TextView>(R.id.terms_text).text.isNotBlank())

        // This item opens a dialog rather than an activity; the message must start by greeting the
        // logged-in account by name.
        drawer(home, R.id.act_view_dev_message)
        val message = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(message.findViewById<TextView>(android.R.id.message)!!.text.toString().startsWith("Olá, Iris Menu!"))
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Pressing the positive button must store 1 under NEW_VERSION_ALERT in the default
        // preferences; 0 is the default when the key is absent.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("NEW_VERSION_ALERT", 0))
    }

    @Test
    fun j51TestimonialAvatarOpensTheOwnersProfile() {
        val owner = Backend.newAccount("Joana Depoente")
        Backend.logIn(Backend.newAccount("Kai Leitor"))
        val screen = Robolectric.buildActivity(TestimonialsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // A testimonial built here replaces the adapter, so the row shows a known owner whatever
        // the server returns for testimonials.
        val testimonial = Testimonial().apply { ownerId = owner.id; ownerName = "Joana Depoente"; ownerNickname = owner.nickname; text = "Gostei muito" }
        list.adapter = TestimonialAdapter(screen, listOf(testimonial))
        // measure and layout at 360x640 px make the RecyclerView create the view holder for
        // position 0, which findViewHolderForAdapterPosition needs.
        list.measure(0, 0)
        list.layout(0, 0, 360, 640)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.card_profile_img).performClick()
        val profile = shadowOf(screen).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        // The default of -1 makes a missing profileId extra fail the comparison with the owner's
        // id.
        assertEquals(owner.id, profile.getIntExtra("profileId", -1))
        val ownerScreen = Robolectric.buildActivity(ProfileActivity::class.java, profile).setup().get()
        // Waits until the owner's name appears anywhere in the profile window's view tree, then
        // asserts it once more in case settle stopped early.
        Backend.settle { shows(ownerScreen.window.decorView, "Joana Depoente") }
        assertTrue(shows(ownerScreen.window.decorView, "Joana Depoente"))
    }

    @Test
    fun j22PublishSuccessShowsTheNativeAdAndCloses() {
        // Built without an Intent. Idling lets the native ad template be shown before its
        // visibility is checked, and the close icon must then finish the screen.
        val success = Robolectric.buildActivity(PoemPublishedSuccessActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.view.View.VISIBLE, success.findViewById<TemplateView>(R.id.my_native_ads_template).visibility)
        success.findViewById<android.view.View>(R.id.iv_close).performClick()
        assertTrue(success.isFinishing)
    }
}
