/*
 * Exercises the profile flows against the backend under Robolectric. The flows covered are viewing
 * your own and another user's profile with paging, following, listing followers, sharing a profile
 * card, searching your own poems by date, editing the profile, uploading a cropped picture and
 * cover, and the followers notification switch. Accounts, poems and follows are created by direct
 * server calls. The screen under test is then started with start, or reached from an earlier
 * screen through next, which builds whatever that screen started. Results are checked in the views
 * and on the server through profile. Waits go through Backend.settle, and idle advances the main
 * looper's clock for delayed work.
 */
package ixveria.com.br.meupoema.jobs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.EditProfileActivity
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.ImageCropActivity
import ixveria.com.br.meupoema.activities.SettingsActivity
import ixveria.com.br.meupoema.activities.profile.OwnUserPoemSearchActivity
import ixveria.com.br.meupoema.activities.profile.ProfileActivity
import ixveria.com.br.meupoema.bottomsheet.SearchConfigSheet
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * A getter, so each access reads the Application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Adds n poems titled T0 to T(n-1), each with the text "word i". For example, poems(owner, 1,
     * "girassol") adds one poem whose text is "girassol 0", the text j36 searches for.
     */
    private fun poems(a: Backend.Account, n: Int, word: String = "verso") = repeat(n) {
        Backend.call("poems/add.php", mapOf("session_user_id" to a.id, "poem_title" to "T$it", "poem_text" to "$word $it"), a.jwt)
    }

    /**
     * Reads user a's record as seen by viewer. Fields such as sessionIsFollowing therefore depend
     * on who is asking.
     */
    private fun profile(a: Backend.Account, viewer: Backend.Account) =
        Backend.call("users/read_one.php", mapOf("session_user_id" to viewer.id, "user_id" to a.id), viewer.jwt, post = false)
            .getAsJsonObject("data")

    /**
     * Builds the activity with the given intent and runs it through create, start and resume.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Returns once more than the header row is listed and the header is bound, so callers can use
     * header(p) without null checks.
     */
    private fun openProfile(id: Int): ProfileActivity {
        val p = start(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("profileId", id))
        Backend.settle { list(p).adapter!!.itemCount > 1 && list(p).findViewHolderForAdapterPosition(0) != null }
        return p
    }

    /** What [from] started, built as the next screen. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Consumes the started intent, so each started screen can be built only once. j37 peeks
        // first when it also needs the request.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return start(cls, intent)
    }

    private fun list(p: Activity) = p.findViewById<RecyclerView>(R.id.profileRecyclerView)
    /**
     * The profile's header is row 0 of the same list that holds the poems, so poem rows start at
     * position 1.
     */
    private fun header(p: ProfileActivity) = list(p).findViewHolderForAdapterPosition(0)!!.itemView
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString().trim()
    /** Whether the owner's menu shows [item] (the menu the activity built in onCreateOptionsMenu). */
    private fun menuShows(p: ProfileActivity, item: Int) =
        (ProfileActivity::class.java.getDeclaredField("optionsMenu").apply { isAccessible = true }.get(p) as Menu).findItem(item).isVisible
    /**
     * The text of the latest toast, or null if none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Advances the main looper's clock by ms and runs the tasks that become due, which are posted
     * with a delay.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun j32ViewOwnAndOtherProfileWithPaging() {
        val owner = Backend.newAccount("Clara Autora")
        val viewer = Backend.newAccount("Rui Leitor")
        // 13 poems is one more than the first page, so a second page exists.
        poems(owner, 13)
        Backend.logIn(viewer)
        val p = openProfile(owner.id)
        assertEquals("Clara Autora", text(header(p), R.id.profile_user_name))
        assertEquals("@" + owner.nickname, text(header(p), R.id.profile_nick_arroba))
        assertEquals("13", text(header(p), R.id.poem_count_text_view))
        // A visitor sees the follow button and does not see the edit item in the menu.
        assertEquals(View.VISIBLE, header(p).findViewById<View>(R.id.follow_button).visibility)
        assertFalse(menuShows(p, R.id.action_edit_profile))
        assertEquals(13, list(p).adapter!!.itemCount) // header + first page of 12
        // a drag to the end of the list asks for the next page
        val l = list(p)
        // A drag from near the bottom edge to far above the view, y -20000, with the up event two
        // seconds later. This scrolls the list past its last row, which the screen treats as a
        // request for the next page.
        val t = SystemClock.uptimeMillis()
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, l.height - 10f, 0))
        for (y in listOf(l.height - 100f, -20000f)) l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50f, y, 0))
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50f, -20000f, 0))
        // Lets the delayed work started by the scroll run before waiting on the count.
        idle(150)
        // With 13 poems and 12 per page, the second page brings the one remaining poem, so the
        // count goes from 13 (header plus 12) to 14.
        Backend.settle { l.adapter!!.itemCount == 14 }
        assertEquals(14, l.adapter!!.itemCount)

        // own profile, from the drawer of the home screen: no follow button
        Backend.logIn(owner)
        val home = start(HomeActivity::class.java, Intent(app, HomeActivity::class.java))
        // Backend.settle is called with 2000 and no condition before the drawer is used.
        Backend.settle(2000)
        val nav = home.findViewById<NavigationView>(R.id.nav_view)
        // Calls Home's navigation listener directly with the drawer item, instead of opening the
        // drawer and tapping it.
        home.onNavigationItemSelected(nav.menu.findItem(R.id.nav_view_own_profile))
        val own = next(home, ProfileActivity::class.java)
        Backend.settle { list(own).findViewHolderForAdapterPosition(0) != null && list(own).adapter!!.itemCount > 1 }
        assertEquals("Clara Autora", text(header(own), R.id.profile_user_name))
        // On your own profile the follow button is GONE, not just hidden.
        assertEquals(View.GONE, header(own).findViewById<View>(R.id.follow_button).visibility)
    }

    @Test
    fun j32ProfileIdZeroClosesWithMessage() {
        Backend.logIn(Backend.newAccount())
        // A profileId of 0 makes the screen finish already during setup and show the profile error
        // toast.
        val p = start(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("profileId", 0))
        assertTrue(p.isFinishing)
        assertEquals(app.getString(R.string.unspected_error_fetching_profile), toast())
    }

    @Test
    fun j33FollowAndUnfollow() {
        val owner = Backend.newAccount("Beto Seguido")
        val viewer = Backend.newAccount()
        Backend.logIn(viewer)
        val p = openProfile(owner.id)
        val button = header(p).findViewById<Button>(R.id.follow_button)
        // The button's label switches between "Seguir" and "Não seguir" as the follow state
        // changes.
        assertEquals("Seguir", button.text.toString())
        button.performClick()
        Backend.settle { button.text.toString() == "Não seguir" }
        // After a follow, both the header count and the server record must read 1, and the server
        // must report sessionIsFollowing for the viewer.
        assertEquals("1", text(header(p), R.id.followers_count_text_view))
        assertEquals(1, profile(owner, viewer).get("followersCount").asInt)
        assertTrue(profile(owner, viewer).get("sessionIsFollowing").asBoolean)
        button.performClick()
        Backend.settle { button.text.toString() == "Seguir" }
        assertEquals("0", text(header(p), R.id.followers_count_text_view))
        assertEquals(0, profile(owner, viewer).get("followersCount").asInt)
    }

    @Test
    fun j34FollowersAndFollowingLists() {
        val owner = Backend.newAccount("Dora Centro")
        val fan = Backend.newAccount("Fabio Fa")
        val idol = Backend.newAccount("Ivo Idolo")
        // fan follows owner and owner follows idol, so owner has exactly one follower and follows
        // exactly one account.
        Backend.call("users/follow.php", mapOf("session_user_id" to fan.id, "profile_id" to owner.id), fan.jwt)
        Backend.call("users/follow.php", mapOf("session_user_id" to owner.id, "profile_id" to idol.id), owner.jwt)
        Backend.logIn(owner)
        val p = openProfile(owner.id)
        // Tapping the followers count opens a bottom sheet under the tag ViewFollowersBottomSheet,
        // and the following count opens ViewFollowingBottomSheet.
        header(p).findViewById<View>(R.id.followers_count_text_view).performClick()
        // Returns the label of the sheet's first row. It is null until the sheet, its list and the
        // row all exist, so it also serves as the wait condition.
        val names = { tag: String ->
            val sheet = p.supportFragmentManager.findFragmentByTag(tag)
            val rv = sheet?.view?.findViewById<RecyclerView>(R.id.recycler_view)
            rv?.findViewHolderForAdapterPosition(0)?.itemView?.let { text(it, R.id.tvUserNameLabel) }
        }
        Backend.settle { names("ViewFollowersBottomSheet") != null }
        // Each row's label begins with the name followed by " ( " and the nickname.
        assertTrue(names("ViewFollowersBottomSheet")!!.startsWith("Fabio Fa ( " + fan.nickname))
        header(p).findViewById<View>(R.id.following_count_text_view).performClick()
        Backend.settle { names("ViewFollowingBottomSheet") != null }
        assertTrue(names("ViewFollowingBottomSheet")!!.startsWith("Ivo Idolo ( " + idol.nickname))
    }

    @Test
    fun j35ShareProfileCard() {
        val owner = Backend.newAccount("Eva Cartao")
        Backend.logIn(owner)
        // Write access to external storage is granted before sharing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val p = openProfile(owner.id)
        shadowOf(p).clickMenuItem(R.id.action_share_profile)
        // Advances 2100 ms so the delayed share step runs and starts the chooser.
        idle(2100)
        val chooser = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Eva Cartao", send.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must use the app's authority string and the file name
        // TempSharedPoemCard.jpg.
        assertEquals(app.getString(R.string.authority_name) + "/TempSharedPoemCard.jpg", uri.authority + "/" + uri.lastPathSegment)
        // The card is read back from the app's external pictures directory, where the shared file
        // lives.
        val image = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TempSharedPoemCard.jpg").readBytes()
        assertEquals(0xFF, image[0].toInt() and 0xff) // a JPEG
        assertEquals(0xD8, image[1].toInt() and 0xff)
    }

    /**
     * Opens the date filter sheet from the search screen and waits for the fragment under the tag
     * OwnUserPoemSearchConfigBottomSheet to have a view. 2000 is passed to settle along with the
     * condition.
     */
    private fun sheet(s: OwnUserPoemSearchActivity): View {
        s.findViewById<View>(R.id.searchByDateButton).performClick()
        Backend.settle(2000) { s.supportFragmentManager.findFragmentByTag("OwnUserPoemSearchConfigBottomSheet")?.view != null }
        return (s.supportFragmentManager.findFragmentByTag("OwnUserPoemSearchConfigBottomSheet") as SearchConfigSheet).requireView()
    }

    /**
     * month is zero-based, as in DatePicker.updateDate, so (2020, 0, 1) is 1 January 2020, shown
     * as 01/01/2020.
     */
    private fun pick(label: TextView, year: Int, month: Int, day: Int) {
        label.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // A depth-first search through the dialog's view tree that returns the first DatePicker
        // found, or null if there is none.
        fun find(v: View): DatePicker? = v as? DatePicker ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.updateDate(year, month, day)
        // The positive button confirms the date and writes it into the label that opened the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.settle(200)
    }

    @Test
    fun j36SearchOwnPoemsByDateRange() {
        val owner = Backend.newAccount()
        // 30 poems in all: 29 with "verso" text and one whose text is "girassol 0".
        poems(owner, 29)
        poems(owner, 1, "girassol")
        Backend.logIn(owner)
        val p = openProfile(owner.id)
        // The search item is shown only on your own profile.
        assertTrue(menuShows(p, R.id.action_search_in_profile))
        shadowOf(p).clickMenuItem(R.id.action_search_in_profile)
        val s = next(p, OwnUserPoemSearchActivity::class.java)
        val v = sheet(s)
        pick(v.findViewById(R.id.startDateTv), 2020, 0, 1)
        // Month 11 is December, so the range runs from 01/01/2020 to 31/12/2049, as the badge text
        // below shows.
        pick(v.findViewById(R.id.endDateTv), 2049, 11, 31)
        v.findViewById<View>(R.id.applyFiltersButton).performClick()
        Backend.settle(500)
        assertEquals("intervalo 01/01/2020 até 31/12/2049", text(s.findViewById(R.id.contextBadge), R.id.searchBetweenInfoLabel))
        val results = s.findViewById<RecyclerView>(R.id.recyclerView)
        // The second argument submits the query, which starts the search at once.
        s.findViewById<SearchView>(R.id.searchView).setQuery("girassol", true)
        Backend.settle { results.adapter!!.itemCount > 0 && results.findViewHolderForAdapterPosition(0) != null }
        // Only the single girassol poem matches, out of the 30 poems written.
        assertEquals(1, results.adapter!!.itemCount)
        assertEquals("girassol 0", text(results.findViewHolderForAdapterPosition(0)!!.itemView, R.id.card_poem_text))
        // a range before the poems were written finds nothing
        val v2 = sheet(s)
        // A range that lies wholly in 2019 must find no poem and show the empty-result text.
        pick(v2.findViewById(R.id.startDateTv), 2019, 0, 1)
        pick(v2.findViewById(R.id.endDateTv), 2019, 11, 31)
        v2.findViewById<View>(R.id.applyFiltersButton).performClick()
        Backend.settle { s.findViewById<View>(R.id.emptyResultTv).visibility == View.VISIBLE }
        assertEquals(0, results.adapter!!.itemCount)
    }

    @Test
    fun j36EmptyDatesAndStartAfterEndAreRefused() {
        val owner = Backend.newAccount()
        Backend.logIn(owner)
        val s = start(OwnUserPoemSearchActivity::class.java, Intent(app, OwnUserPoemSearchActivity::class.java).putExtra("profileId", owner.id))
        val v = sheet(s)
        val apply = v.findViewById<View>(R.id.applyFiltersButton)
        // The checks run in this order: empty start, empty end, a later start year, a later start
        // month, then a later start day. Each step fixes the previous fault so that the next
        // message appears.
        apply.performClick()
        assertEquals("Data de início não pode estar vazia.", toast())
        pick(v.findViewById(R.id.startDateTv), 2021, 5, 1)
        apply.performClick()
        assertEquals("Data de término não pode estar vazia.", toast())
        pick(v.findViewById(R.id.endDateTv), 2020, 5, 1)
        apply.performClick()
        assertEquals("Ano de início não pode ser maior que o de término.", toast())
        // Months 5 and 2 are June and March, so the start month is later within 2021.
        pick(v.findViewById(R.id.endDateTv), 2021, 2, 1)
        apply.performClick()
        assertEquals("Mês de início não pode ser maior  que o de término.", toast())
        // Same month, with day 20 against day 1, triggers the day check.
        pick(v.findViewById(R.id.startDateTv), 2021, 5, 20)
        pick(v.findViewById(R.id.endDateTv), 2021, 5, 1)
        apply.performClick()
        assertEquals("Dia de início não pode ser maior que o de término.", toast())
        // No search was applied, so the context badge stays GONE.
        assertEquals(View.GONE, s.findViewById<View>(R.id.contextBadge).visibility)
    }

    @Test
    fun j37EditProfileFromProfileMenu() {
        val owner = Backend.newAccount("Nome Antigo")
        Backend.logIn(owner)
        val p = openProfile(owner.id)
        assertTrue(menuShows(p, R.id.action_edit_profile))
        shadowOf(p).clickMenuItem(R.id.action_edit_profile)
        // The request is peeked without consuming it, so it can be matched when the edit screen's
        // result is delivered back.
        val started = shadowOf(p).peekNextStartedActivityForResult()
        val e = next(p, EditProfileActivity::class.java)
        e.findViewById<EditText>(R.id.edit_profile_name).setText("Nome Novo")
        e.findViewById<EditText>(R.id.edit_profile_bio).setText("Escrevo ao luar.")
        // The birthday is entered as year-month-day, the format the server record returns.
        e.findViewById<EditText>(R.id.edit_profile_birthday).setText("1985-03-04")
        e.findViewById<View>(R.id.edit_profile_save_button).performClick()
        Backend.settle { e.isFinishing }
        val server = profile(owner, owner)
        assertEquals("Nome Novo", server.get("name").asString)
        assertEquals("Escrevo ao luar.", server.get("bio").asString)
        assertEquals("1985-03-04", server.get("birtday").asString)
        // Delivers the edit screen's result code and intent back to the profile, which then
        // reloads its header.
        shadowOf(p).receiveResult(started.intent, shadowOf(e).resultCode, shadowOf(e).resultIntent)
        Backend.settle { list(p).findViewHolderForAdapterPosition(0)?.itemView?.let { text(it, R.id.profile_user_name) } == "Nome Novo" }
        assertEquals("Nome Novo", text(header(p), R.id.profile_user_name))
        assertEquals("Escrevo ao luar.", text(header(p), R.id.tv_about_me_text))
    }

    @Test
    fun j37EmptyNameAndBirthdayAreRefused() {
        val owner = Backend.newAccount("Nome Fixo")
        Backend.logIn(owner)
        val home = start(HomeActivity::class.java, Intent(app, HomeActivity::class.java))
        Backend.settle(2000)
        // This time the edit screen is reached from Home's drawer, not from the profile menu.
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_edit_profile))
        val e = next(home, EditProfileActivity::class.java)
        val name = e.findViewById<EditText>(R.id.edit_profile_name)
        val birthday = e.findViewById<EditText>(R.id.edit_profile_birthday)
        assertEquals("Nome Fixo", name.text.toString())
        // A name of only spaces counts as blank.
        name.setText("  ")
        e.findViewById<View>(R.id.edit_profile_save_button).performClick()
        assertEquals(app.getString(R.string.name_cannot_be_blank_msg), toast())
        name.setText("Outro Nome")
        birthday.setText("")
        e.findViewById<View>(R.id.edit_profile_save_button).performClick()
        assertEquals(app.getString(R.string.birthday_cannot_be_blank_msg), toast())
        Backend.settle(300)
        // After both refusals, the server still has the original name.
        assertEquals("Nome Fixo", profile(owner, owner).get("name").asString)
    }

    /** Picks [image] in the gallery from the edit screen's picture or cover, crops and saves it. */
    private fun cropAndUpload(e: EditProfileActivity, viewId: Int, image: File) {
        // A click on the picture or cover starts a gallery pick for a result. The file URI is fed
        // back as the picked image, and the crop screen is saved and waited on until it finishes.
        e.findViewById<View>(viewId).performClick()
        val pick = shadowOf(e).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val crop = next(e, ImageCropActivity::class.java)
        crop.findViewById<View>(R.id.editProfileImageCropSaveButton).performClick()
        Backend.settle { crop.isFinishing }
        assertTrue(crop.isFinishing)
    }

    /**
     * Reads the image at the URL and checks 'P' at byte 1 of the PNG signature. Width and height
     * are the big-endian 4-byte ints at offsets 16 and 20, which fold combines one byte at a time:
     * bytes 00 00 01 40 give 320.
     */
    private fun png(url: String): Pair<Int, Int> {
        val b = URL(url).openStream().use { it.readBytes() }
        assertEquals('P'.code.toByte(), b[1])
        fun int(at: Int) = (at until at + 4).fold(0) { acc, i -> (acc shl 8) or (b[i].toInt() and 0xff) }
        return int(16) to int(20)
    }

    @Test
    fun j38CropAndUploadPictureAndCover() {
        val owner = Backend.newAccount()
        Backend.logIn(owner)
        val image = File(app.cacheDir, "picked.png")
        // A 1000 by 600 source image, a ratio of 5:3.
        image.outputStream().use { Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val e = start(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java).putExtra("profileId", owner.id))
        // Without the read permission the picture asks for it; once granted the picker opens.
        e.findViewById<View>(R.id.edit_profile_picture).performClick()
        // The first click only requests READ_EXTERNAL_STORAGE.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(e).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The permission result is delivered by hand after granting it, and the screen then opens
        // the picker.
        e.onRequestPermissionsResult(123, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Consumes that picker intent, so cropAndUpload reads the one its own click starts.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(e).nextStartedActivityForResult.intent.action)
        cropAndUpload(e, R.id.edit_profile_picture, image)
        cropAndUpload(e, R.id.edit_profile_cover, image)
        val server = profile(owner, owner)
        val picture = server.get("profilePicture").asString
        // The uploaded profile picture must be 320 by 320.
        assertEquals(320 to 320, png(picture))
        val (w, h) = png(server.get("coverPicture").asString)
        // The cover keeps the source's 5:3 ratio: 1000 / 600 is about 1.667, within 0.02.
        assertEquals(5.0 / 3, w.toDouble() / h, 0.02)
        // the profile now reads the new picture URL
        val p = openProfile(owner.id)
        val avatar = header(p).findViewById<ImageView>(R.id.profile_img)
        // The header's avatar is loaded from the new picture URL and ends up as a BitmapDrawable.
        Backend.settle { avatar.drawable is BitmapDrawable }
        assertTrue(avatar.drawable is BitmapDrawable)
    }

    @Test
    fun followersNotificationSwitchTurnedOnReachesServer() {
        // (turning it off is SettingsJobsTest.j46SettingsNotificationSwitchesAndLogout)
        val a = Backend.newAccount()
        // Turning the setting off on the server first makes the switch start unchecked.
        Backend.call("notifications/unsubscribe_followers_notifications.php", mapOf("session_user_id" to a.id), a.jwt)
        // Logs in again with an empty notification token. It returns the new jwt together with the
        // receiveNotifications value that SessionManager reads from it.
        val received = {
            val jwt = Backend.call("users/login.php", mapOf("email" to a.email, "password" to a.password, "notification_token" to "")).get("data").asString
            jwt to SessionManager(jwt).loadUser().receiveNotifications
        }
        // The session is built from a fresh login, so it carries the setting as the server now has
        // it.
        Backend.logIn(Backend.Account(a.nickname, a.email, a.password, a.id, received().first))
        val s = start(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java))
        val fragment = s.supportFragmentManager.fragments.first { it is SettingsActivity.SettingsFragment } as SettingsActivity.SettingsFragment
        val switch = fragment.findPreference<androidx.preference.SwitchPreferenceCompat>("followers_notifications")!!
        assertFalse(switch.isChecked)
        switch.performClick()
        // First the local session user must show 1. Then a new login must also read 1, which shows
        // that the change reached the server.
        Backend.settle { UserSession.getInstance().getLoggedUser(app)!!.receiveNotifications == 1 }
        assertEquals(1, received().second)
        assertTrue(switch.isChecked)
    }
}
