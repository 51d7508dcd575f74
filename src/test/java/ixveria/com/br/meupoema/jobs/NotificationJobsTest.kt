/*
 * Drives the app's push-notification flows under Robolectric: each message goes to the app's
 * messaging service, and the tests then check Home's badge, the tray notification, the inbox list
 * and the screen each inbox row opens. setUp clears the cached ViewModel factory and pool database
 * and creates two fresh accounts. startHome logs in as the first account and records every Home
 * controller in homes, so tearDown can destroy those still alive. openInbox is the shared path for
 * the inbox tests. It starts Home, pushes each message and waits for the badge, taps the bell,
 * then builds the inbox from the intent the bell started. Separate tests check token upload at
 * login and on renewal, and the team topic switch in settings.
 */
package ixveria.com.br.meupoema.jobs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.NotificationPoolViewActivity
import ixveria.com.br.meupoema.activities.SettingsActivity
import ixveria.com.br.meupoema.activities.ViewCommentRepliesActivity
import ixveria.com.br.meupoema.activities.ViewCommentsActivity
import ixveria.com.br.meupoema.activities.ViewPoemActivity
import ixveria.com.br.meupoema.activities.ViewPublicNotificationActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.bottomsheet.LoginSheet
import ixveria.com.br.meupoema.firebase_implementation.MyFireBaseMessagingService
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolRoomDataBase
import ixveria.com.br.meupoema.util.AppUtils
import juhchamp.com.br.simple_error_view_library.SimpleErrorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {

    /**
     * The logged-in account that receives every push and owns the poems; fan is the account whose
     * record is sent as the notification's sender data. Both are recreated by setUp for each test.
     */
    private lateinit var me: Backend.Account
    private lateinit var fan: Backend.Account
    /**
     * A getter, not a stored value, so each access reads the Application Robolectric created for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test has its own Application and user: the ViewModel factory (it caches the JVM's
        // first Application) and the pool database (one file per user) must not outlive a test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        NotificationPoolRoomDataBase.resetInstance()
        me = Backend.newAccount("Maria Poeta")
        fan = Backend.newAccount("Jonas Leitor")
    }

    /** The host's part of a push: hands the message to the app's own messaging service. */
    private fun push(data: Map<String, String>) =
        Robolectric.buildService(MyFireBaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))

    /**
     * Holds every Home controller startHome builds. A test that destroys one itself removes it
     * from this list, so tearDown never runs destroy on the same controller twice.
     */
    private val homes = mutableListOf<ActivityController<HomeActivity>>()

    /**
     * Logs in before building Home so the activity starts with a session. intent is null for a
     * plain launch; j43 passes the intent saved in the tray notification. setup() drives the
     * activity through create, start and resume.
     */
    private fun startHome(intent: Intent? = null): ActivityController<HomeActivity> {
        Backend.logIn(me)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { homes.add(it) }
    }

    /** Home's push receiver lives until Home is destroyed; none may outlive its test. */
    @After
    fun tearDown() = homes.forEach { it.pause().stop().destroy() }

    /**
     * The Home view that shows the count of received messages as text, for example "1" after the
     * first push.
     */
    private fun badge(home: Activity) = home.findViewById<TextView>(R.id.badge_notification_text)

    /** Pushes arrive one by one while Home is in front; then the bell opens the inbox. */
    private fun openInbox(vararg pushes: Map<String, String>): NotificationPoolViewActivity {
        // Each push waits for the badge to reach its 1-based position before the next is sent, so
        // three pushes see the badge read 1, 2 and 3 in turn. This fixes the arrival order that
        // the inbox's newest-first order is checked against.
        val home = startHome().get()
        pushes.forEachIndexed { i, p -> push(p); Backend.settle { badge(home).text == "${i + 1}" } }
        // The bell is the action view of a toolbar menu item. Under Robolectric its click only
        // records the started intent, which is read back and launched by hand on the next lines.
        home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_view_notifications).actionView!!.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(NotificationPoolViewActivity::class.java.name, opened.component!!.className)
        val inbox = Robolectric.buildActivity(NotificationPoolViewActivity::class.java, opened).setup().get()
        // Returns only once every push is listed and the first row's title is not bold. Unviewed
        // entries are drawn in bold, so this is the sign that opening the inbox marked them as
        // viewed.
        Backend.settle { rows(inbox).adapter!!.itemCount == pushes.size && rows(inbox).findViewHolderForAdapterPosition(0)?.let { !title(it.itemView).typeface.isBold } == true }
        return inbox
    }

    private fun rows(inbox: Activity) = inbox.findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * A RecyclerView binds holders only for rows near the screen, so it scrolls first and then
     * waits until position i has a holder before reading it.
     */
    private fun row(inbox: Activity, i: Int): View {
        rows(inbox).scrollToPosition(i)
        Backend.settle { rows(inbox).findViewHolderForAdapterPosition(i) != null }
        return rows(inbox).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun title(row: View) = row.findViewById<TextView>(R.id.card_poem_title)

    /**
     * Creates a poem for me on the server, then returns the read-one response's data as a JSON
     * string, the form the poemObject field of a push carries.
     */
    private fun myPoem(): String {
        val id = Backend.call("poems/add.php", mapOf("session_user_id" to me.id, "poem_title" to "Mar de junho", "poem_text" to "O mar volta sempre.", "poem_category" to "Amor"), me.jwt).get("data").asString
        return Backend.call("poems/read-one.php", mapOf("session_user_id" to me.id, "poem_id" to id), me.jwt, post = false).get("data").toString()
    }

    /**
     * fan's own user record as a JSON string, used as notificationSenderUserData.
     */
    private fun fanData() = Backend.call("users/read_one.php", mapOf("session_user_id" to fan.id, "user_id" to fan.id), fan.jwt, post = false).get("data").toString()

    /**
     * Each call makes three server calls, one through fanData and two through myPoem, so every
     * like push points at a newly created poem.
     */
    private fun likePush() = mapOf("nid" to "11", "type" to "like", "title" to "Nova curtida", "body" to "Jonas curtiu seu poema", "poemObject" to myPoem(), "notificationSenderUserData" to fanData())

    /**
     * Its nid 15 is the id j43 uses to look up the posted tray notification.
     */
    private fun publicPush() = mapOf("nid" to "15", "type" to "public", "title" to "Concurso de poesia", "body" to "Inscrições abertas até sexta.", "admProfileImg" to "https://app.example/src/img/icone_inside.png", "admName" to "Equipe Poemas")

    @Test
    fun j43_pushInForegroundRaisesBadgeAndInBackgroundPostsNotificationThatOpensHome() {
        val controller = startHome()
        val home = controller.get()
        // With Home resumed, this follow push goes to the badge and not to the tray.
        push(mapOf("nid" to "7", "type" to "follow", "title" to "Novo seguidor", "body" to "Jonas seguiu você", "profileId" to "${fan.id}"))
        Backend.settle { badge(home).text == "1" }
        assertEquals(View.VISIBLE, badge(home).visibility)
        assertEquals("1", badge(home).text)

        // A message without its id cannot be kept: the screen says so.
        push(mapOf("type" to "follow", "title" to "Sem id", "body" to "x"))
        Backend.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.recover_notification_error_alert), ShadowToast.getTextOfLatestToast())

        // Home closed: the push becomes a tray notification; its tap opens Home with the message.
        homes.remove(controller.pause().stop().destroy())
        push(publicPush())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tray notification is looked up by 15, the nid of publicPush.
        val posted = shadowOf(manager).getNotification(15)!!
        assertEquals("Concurso de poesia", posted.extras.getString(Notification.EXTRA_TITLE))
        // Home is relaunched with the intent saved in the notification's PendingIntent. The badge
        // must reach 2: the earlier follow plus the public message. The message without an id is
        // not counted.
        val again = startHome(shadowOf(posted.contentIntent).savedIntent).get()
        Backend.settle { badge(again).text == "2" }
        assertEquals("2", badge(again).text)
        // Opening Home from the notification leaves no notification in the tray.
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun j42_inboxListsNewestFirstMarksViewedAndOpensEachTarget() {
        val poem = myPoem()
        val fanJson = fanData()
        // The poem JSON is parsed back to get its id for the comment. The comment id that add.php
        // returns becomes the commentObject of the reply push.
        val comment = Backend.call("comments/add.php", mapOf("session_user_id" to fan.id, "poem_id" to com.google.gson.JsonParser.parseString(poem).asJsonObject.get("id").asInt, "text" to "Lindo!"), fan.jwt).get("data").asString
        // Pushed in the order like, comment, reply, follow, public. The list below expects the
        // reverse order, newest first.
        val inbox = openInbox(
            likePush(),
            mapOf("nid" to "12", "type" to "comment", "title" to "Novo comentário", "body" to "Jonas comentou", "poemObject" to poem, "notificationSenderUserData" to fanJson),
            mapOf("nid" to "13", "type" to "comment_reply", "title" to "Nova resposta", "body" to "Jonas respondeu", "commentObject" to comment, "notificationSenderUserData" to fanJson),
            mapOf("nid" to "14", "type" to "follow", "title" to "Novo seguidor", "body" to "Jonas seguiu você", "profileId" to "${fan.id}", "notificationSenderUserData" to fanJson),
            publicPush(),
        )
        // Pairs each row's title text with whether it is bold, scrolling to each of the five rows
        // in turn.
        val titles = (0 until 5).map { title(row(inbox, it)).let { t -> t.text.toString() to t.typeface.isBold } }
        assertEquals(listOf("Concurso de poesia", "Novo seguidor", "Nova resposta", "Novo comentário", "Nova curtida"), titles.map { it.first })
        assertTrue(titles.none { it.second }) // all marked viewed on opening
        // Each click records one started intent, so targets[k] is where row k leads: public,
        // follow, reply, comment and like, in that order.
        val targets = (0 until 5).map { row(inbox, it).performClick(); shadowOf(inbox).nextStartedActivity }
        assertEquals(
            listOf(ViewPublicNotificationActivity::class.java, ProfileActivity::class.java, ViewCommentRepliesActivity::class.java, ViewCommentsActivity::class.java, ViewPoemActivity::class.java).map { it.name },
            targets.map { it.component!!.className })
        // The follow row, at position 1, must pass the sender's id as profileId. A default of 0
        // makes a missing extra fail the check.
        assertEquals(fan.id, targets[1].getIntExtra("profileId", 0))
        @Suppress("UNCHECKED_CAST") // each target takes what the notification handed it
        assertTrue(targets.none { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get().isFinishing })
    }

    @Test
    fun j44_likeNotificationOpensThePoem() {
        val inbox = openInbox(likePush())
        row(inbox, 0).performClick()
        val intent = shadowOf(inbox).nextStartedActivity
        val poemScreen = Robolectric.buildActivity(ViewPoemActivity::class.java, intent).setup().get()
        // The poem screen fills its title only once the poem is shown, so the wait is on a
        // non-empty title.
        Backend.settle { poemScreen.findViewById<TextView>(R.id.card_poem_title).text.isNotEmpty() }
        assertEquals("Mar de junho", poemScreen.findViewById<TextView>(R.id.card_poem_title).text.toString())
        assertEquals("O mar volta sempre.", poemScreen.findViewById<TextView>(R.id.card_poem_text).text.toString())
        // The name field shows fan's nickname, the sender of the like, not the poem's owner.
        assertEquals(fan.nickname, poemScreen.findViewById<TextView>(R.id.fulano_user_name).text.toString())

        // The poem was removed since: the error view says so.
        val poemId = (intent.getParcelableExtra<ixveria.com.br.meupoema.models.Poem>("poemObject"))!!.id
        Backend.call("poems/remove.php", mapOf("session_user_id" to me.id, "poem_id" to poemId), me.jwt)
        // The same intent is built again after the removal, and this time the screen must show its
        // error view with the text below.
        val gone = Robolectric.buildActivity(ViewPoemActivity::class.java, intent).setup().get()
        val error = gone.findViewById<SimpleErrorView>(R.id.simple_error_view)
        Backend.settle { error.visibility == View.VISIBLE }
        assertEquals("Este poema não existe mais.", error.label)
    }

    @Test
    fun j45_publicNotificationShowsSenderTitleBodyAndDate() {
        val inbox = openInbox(publicPush())
        // The date is read from the row before opening it, because the detail screen must show
        // exactly the same string.
        val date = row(inbox, 0).findViewById<TextView>(R.id.card_poem_date).text.toString()
        row(inbox, 0).performClick()
        val screen = Robolectric.buildActivity(ViewPublicNotificationActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
        assertEquals("Equipe Poemas", screen.findViewById<TextView>(R.id.adm_name).text.toString())
        assertEquals("Concurso de poesia", screen.findViewById<TextView>(R.id.notification_title).text.toString())
        assertEquals("Inscrições abertas até sexta.", screen.findViewById<TextView>(R.id.notification_body).text.toString())
        assertTrue(date.isNotEmpty())
        assertEquals(date, screen.findViewById<TextView>(R.id.notification_date).text.toString())

        // Deleting the only notification empties the list under the empty-state text.
        row(inbox, 0).findViewById<View>(R.id.option_menu).performClick()
        // Robolectric keeps the last shown popup. Its click listener is called directly with the
        // delete item, since no real tap reaches the menu.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.act_delete))
        Backend.settle { inbox.findViewById<View>(R.id.tv_no_notifications).visibility == View.VISIBLE }
        assertEquals(0, rows(inbox).adapter!!.itemCount)
    }

    /**
     * Reads me's notificationToken from the server. A JSON null becomes Kotlin null, so a missing
     * token never equals the device token.
     */
    private fun serverToken() = Backend.call("users/read_one.php", mapOf("session_user_id" to me.id, "user_id" to me.id), me.jwt, post = false)
        .getAsJsonObject("data").get("notificationToken").let { if (it.isJsonNull) null else it.asString }

    @Test
    fun fcmTokenIsSentOnLoginAndOnNewToken() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<Button>(R.id.loginButton).performClick()
        // The login sheet is a fragment added under the tag "loginBottomSheet", and its view
        // exists only after the fragment transaction has run.
        Backend.settle { welcome.supportFragmentManager.findFragmentByTag("loginBottomSheet")?.view != null }
        val sheet = (welcome.supportFragmentManager.findFragmentByTag("loginBottomSheet") as LoginSheet).requireView()
        sheet.findViewById<EditText>(R.id.email_input).setText(me.email)
        sheet.findViewById<EditText>(R.id.password_input).setText(me.password)
        sheet.findViewById<Button>(R.id.login_button).performClick()
        // peekNextStartedActivity leaves the intent in place, so the next line can still consume
        // it with nextStartedActivity.
        Backend.settle { shadowOf(welcome).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        // The token uploaded during login must equal the one FirebaseMessaging reports for the
        // device.
        assertEquals(FirebaseMessaging.getInstance().token.result, serverToken())

        // A renewed token passed to the service must reach both the local session user, checked
        // first, and the server record.
        Robolectric.buildService(MyFireBaseMessagingService::class.java).create().get().onNewToken("token-renovado-42")
        Backend.settle { UserSession.getInstance().getLoggedUser(app)!!.notificationToken == "token-renovado-42" }
        assertEquals("token-renovado-42", serverToken())
    }

    @Test
    fun settingsTopicSwitchUnsubscribesAndSubscribes() {
        Backend.logIn(me)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Backend.settle { settings.supportFragmentManager.findFragmentById(R.id.settings) != null }
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val team = fragment.findPreference<SwitchPreferenceCompat>("team_notifications")!!
        // The team switch starts checked.
        assertTrue(team.isChecked)
        // Each click flips the preference. The wait is on AppUtils.isNotificationEnabled, and
        // after it the stored topic set must first lose, then regain, "APP".
        team.performClick()
        Backend.settle { !AppUtils.isNotificationEnabled(settings) }
        assertFalse(team.isChecked)
        assertFalse(topics().contains("APP"))
        team.performClick()
        Backend.settle { AppUtils.isNotificationEnabled(settings) }
        assertTrue(team.isChecked)
        assertTrue(topics().contains("APP"))
    }

    /**
     * Reads the topic set kept in the app's shared preferences file under the key "topics". It is
     * an empty set when nothing is stored.
     */
    private fun topics() = app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getStringSet("topics", emptySet())!!
}
