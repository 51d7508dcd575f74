/*
 * End-to-end Robolectric tests of the account flows, run against the stub server through Backend:
 * launch, login, sign-up, password reset, logout and deactivation. Screens are driven through
 * their widgets. When the app starts an activity, opened() takes that intent from the shadow
 * application and builds the activity from it, because Robolectric only records started
 * activities. Outcomes are checked through toasts, dialogs, the stored UserSession and direct
 * server calls. Reset codes are read from the stub server's log at a relative path, so that file
 * must exist from the working directory.
 */
package ixveria.com.br.meupoema.jobs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import ixveria.com.br.meupoema.Backend
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.activities.ResetPasswordActivity
import ixveria.com.br.meupoema.activities.ResetPasswordCodeConfirmActivity
import ixveria.com.br.meupoema.activities.ResetPasswordPasswordConfirmActivity
import ixveria.com.br.meupoema.activities.SettingsActivity
import ixveria.com.br.meupoema.activities.welcome_v2.RegisterFinalizeActivity
import ixveria.com.br.meupoema.activities.welcome_v2.RegisterUsernameActivity
import ixveria.com.br.meupoema.activities.welcome_v2.WelcomeActivity
import ixveria.com.br.meupoema.bottomsheet.LoginSheet
import ixveria.com.br.meupoema.draft_room_implementation.DraftRoomDataBase
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.notifications_room_implementation.NotificationPoolRoomDataBase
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** Issue 7: launch, log in, sign up, reset password, log out and deactivate, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * A getter, so each use fetches the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Touching Backend before the app's first request makes Retrofit answer on the main thread. */
    @Before
    fun backend() = Backend.settle(0)

    /** Waits until the app starts an activity of [cls] and builds it with that intent. */
    private fun <T : Activity> opened(cls: Class<T>): T {
        // Started intents are drained in order. Those for other classes that come before the
        // wanted one are discarded, and once found is set the loop stops taking more.
        var found: Intent? = null
        Backend.settle {
            var next = shadowOf(app).nextStartedActivity
            while (found == null && next != null) {
                if (next.component?.className == cls.name) found = next else next = shadowOf(app).nextStartedActivity
            }
            found != null
        }
        // The failure message includes the latest toast, which is where the app's errors usually
        // show.
        assertNotNull("${cls.simpleName} was not opened; last toast: ${ShadowToast.getTextOfLatestToast()}", found)
        // setup() runs create, start, resume and visible, so views and layout are ready when this
        // returns.
        return Robolectric.buildActivity(cls, found).setup().get()
    }

    /**
     * The !! fails the test right away when the screen has no EditText with that id.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun Activity.click(id: Int) {
        findViewById<Button>(id)!!.performClick()
        // Runs the looper for half a second with no stop condition, so a request started by the
        // click can answer before the next step.
        Backend.settle(500)
    }

    private fun toastAfter(action: () -> Unit): String? {
        // Resetting first keeps a toast from an earlier step from being returned.
        ShadowToast.reset()
        action()
        // Waits up to the default 15 s; the result is null if no toast appeared.
        Backend.settle { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    private fun loginSheet(welcome: FragmentActivity): LoginSheet {
        welcome.click(R.id.loginButton)
        // The cast fails the test if no fragment carries that tag after the tap.
        return welcome.supportFragmentManager.findFragmentByTag("loginBottomSheet") as LoginSheet
    }

    private fun loggedIn() = UserSession.getInstance().isLoggedIn(app)

    private fun serverLogin(email: String, password: String) =
        Backend.call("users/login.php", mapOf("email" to email, "password" to password, "notification_token" to ""))

    private fun resetCodes(email: String) =
        File("stubs/server/target/server.log").readLines().filter { it.contains("RESET-CODE $email ") }.map { it.substringAfterLast(' ') }

    /**
     * "n" followed by 12 hex characters from a random UUID.
     */
    private fun unique() = "n" + UUID.randomUUID().toString().replace("-", "").take(12)

    // J01
    @Test
    fun launchShowsWelcomeOrGoesStraightHome() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val image = welcome.findViewById<ImageView>(R.id.welcomeImage)!!
        Backend.settle { image.drawable != null }
        assertNotNull(image.drawable)
        assertTrue(welcome.findViewById<Button>(R.id.loginButton).isShown)
        // Together with the tap inside loginSheet this makes two quick taps; the sheet found by
        // its tag must still have a view.
        welcome.findViewById<Button>(R.id.loginButton).performClick() // a quick second tap follows
        assertNotNull(loginSheet(welcome).view)
        welcome.click(R.id.registerButton)
        opened(RegisterUsernameActivity::class.java)

        // With a stored session, WelcomeActivity is expected to finish during setup and go to
        // HomeActivity.
        Backend.logIn(Backend.newAccount())
        val again = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        opened(HomeActivity::class.java)
    }

    // J02
    @Test
    fun logInStoresSessionAndOpensHomeFeed() {
        val account = Backend.newAccount("Bia Login")
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val sheet = loginSheet(welcome).requireView()
        sheet.findViewById<EditText>(R.id.email_input).setText(account.email)
        sheet.findViewById<EditText>(R.id.password_input).setText(account.password)
        sheet.findViewById<Button>(R.id.login_button).performClick()

        val home = opened(HomeActivity::class.java)
        assertEquals(account.nickname, UserSession.getInstance().getLoggedUser(app)!!.nickname)
        val greeting = home.findViewById<TextView>(R.id.homeWelcomeText)
        // The greeting is filled only after the app's own request answers, so the test waits for
        // it.
        Backend.settle { greeting.text.contains("Bia Login") }
        assertTrue(greeting.text.toString(), greeting.text.contains("Bia Login"))
    }

    // J02 mistakes
    @Test
    fun logInMistakesShowTheirMessageAndStoreNothing() {
        val account = Backend.newAccount()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val sheet = loginSheet(welcome).requireView()
        fun attempt(email: String, password: String) = toastAfter {
            sheet.findViewById<EditText>(R.id.email_input).setText(email)
            sheet.findViewById<EditText>(R.id.password_input).setText(password)
            sheet.findViewById<Button>(R.id.login_button).performClick()
        }
        // These three cases are refused with a toast before any request is made.
        assertEquals("Digite seu e-mail!", attempt("", account.password))
        assertEquals("E-mail inválido!", attempt("ana.example.com", account.password))
        assertEquals("Senha deve ter no mínimo 6 digitos!", attempt(account.email, "abc12"))

        sheet.findViewById<EditText>(R.id.password_input).setText("errada99")
        // A wrong password reaches the server, and the refusal is expected in an AlertDialog
        // instead of a toast.
        sheet.findViewById<Button>(R.id.login_button).performClick()
        Backend.settle { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("E-mail ou senha incorretos.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(loggedIn())
    }

    // J03
    @Test
    fun freeUsernameGoesOnToTheNextStep() {
        val screen = Robolectric.buildActivity(RegisterUsernameActivity::class.java).setup().get()
        val name = unique()
        // type sets the text without clicking; the next step starts only on the click below.
        screen.type(R.id.usernameInput, name)
        screen.click(R.id.nextButton)
        val finalize = opened(RegisterFinalizeActivity::class.java)
        assertEquals(name, finalize.intent.getStringExtra("username"))
    }

    // J03 mistakes
    @Test
    fun badOrTakenUsernameIsRefused() {
        val taken = Backend.newAccount().nickname
        val screen = Robolectric.buildActivity(RegisterUsernameActivity::class.java).setup().get()
        val wrap = screen.findViewById<TextInputLayout>(R.id.usernameInputWrap)
        // A name starting with a digit is refused while typing: the error and the disabled button
        // show without a click.
        screen.type(R.id.usernameInput, "2ana")
        assertEquals(screen.getString(R.string.invalid_user_name), wrap.error)
        assertFalse(screen.findViewById<Button>(R.id.nextButton).isEnabled)

        screen.type(R.id.usernameInput, taken)
        screen.click(R.id.nextButton)
        Backend.settle { wrap.error != null }
        assertEquals("Este nome de usuário já está em uso.", wrap.error)
        // Null means the app started no activity after the taken name was refused.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Builds the second step directly with the "username" extra, skipping the username screen.
     */
    private fun finalizeScreen(username: String) = Robolectric.buildActivity(RegisterFinalizeActivity::class.java,
        Intent(app, RegisterFinalizeActivity::class.java).putExtra("username", username)).setup().get()

    // J04
    @Test
    fun signUpCreatesAnAccountThatLogsIn() {
        // A two-letter username, the shortest the app's rule takes, still free on this server.
        val nick = generateSequence { "${('a'..'z').random()}${('a'..'z').random()}" }
            .first { Backend.call("users/check-nickname.php", mapOf("username" to it), post = false).get("data").asString == "false" }
        val email = "${unique()}@example.com"
        val first = Robolectric.buildActivity(RegisterUsernameActivity::class.java).setup().get()
        first.type(R.id.usernameInput, nick)
        first.click(R.id.nextButton)
        val screen = opened(RegisterFinalizeActivity::class.java)
        screen.type(R.id.name_input, "Caio Novo")
        // Tapping the birth-date field opens the picker dialog, which is taken here as the latest
        // dialog.
        screen.findViewById<EditText>(R.id.birth_date_input).performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The month is zero-based, so (1991, 2, 5) is 5 March 1991, which the field must show as
        // 1991-03-05.
        findDatePicker(picker).updateDate(1991, 2, 5)
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Backend.settle(300)
        assertEquals("1991-03-05", screen.findViewById<EditText>(R.id.birth_date_input).text.toString())
        screen.type(R.id.email_input, email)
        screen.type(R.id.email_confirm_input, email)
        screen.type(R.id.password_input, "novasenha1")
        screen.type(R.id.password_confirm_input, "novasenha1")
        // Passes validation and creates the account; on success the app is expected to reopen
        // WelcomeActivity.
        screen.click(R.id.finish_button)

        // Logging in with the new e-mail and password checks that the account really exists on the
        // server.
        val sheet = loginSheet(opened(WelcomeActivity::class.java)).requireView()
        sheet.findViewById<EditText>(R.id.email_input).setText(email)
        sheet.findViewById<EditText>(R.id.password_input).setText("novasenha1")
        sheet.findViewById<Button>(R.id.login_button).performClick()
        opened(HomeActivity::class.java)
        assertEquals(nick, UserSession.getInstance().getLoggedUser(app)!!.nickname)
    }

    private fun findDatePicker(dialog: Dialog): android.widget.DatePicker {
        // A depth-first search that returns the first DatePicker in the dialog's view tree; the !!
        // below fails if there is none.
        fun find(v: android.view.View): android.widget.DatePicker? = when (v) {
            is android.widget.DatePicker -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)!!
    }

    // J04 mistakes
    @Test
    fun shortNameAndDifferentEmailsAreRefused() {
        val nick = unique()
        val screen = finalizeScreen(nick)
        screen.type(R.id.email_input, "$nick@example.com")
        screen.type(R.id.password_input, "segredo1")
        screen.type(R.id.password_confirm_input, "segredo1")
        // The two-letter name is checked while the e-mails still match, so this toast can only be
        // the name error.
        screen.type(R.id.name_input, "Al")
        screen.type(R.id.email_confirm_input, "$nick@example.com")
        assertEquals(screen.getString(R.string.type_valid_name), toastAfter { screen.click(R.id.finish_button) })
        screen.type(R.id.name_input, "Alice")
        screen.type(R.id.email_confirm_input, "outra$nick@example.com")
        assertEquals(screen.getString(R.string.emails_do_not_match), toastAfter { screen.click(R.id.finish_button) })
        // "false" from check-nickname means the name is still free, so neither refused attempt
        // created an account.
        assertEquals("false", Backend.call("users/check-nickname.php", mapOf("username" to nick), post = false).get("data").asString)
    }

    // J05
    @Test
    fun resetCodeFromTheServerSetsANewPassword() {
        val account = Backend.newAccount()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        loginSheet(welcome).requireView().findViewById<Button>(R.id.reset_password_button).performClick()
        val ask = opened(ResetPasswordActivity::class.java)
        ask.type(R.id.emailInput, account.email)
        ask.click(R.id.sendCodeButton)
        val confirm = opened(ResetPasswordCodeConfirmActivity::class.java)
        // Uses the newest code the server logged for this e-mail.
        confirm.type(R.id.codeInput, resetCodes(account.email).last())
        confirm.click(R.id.confirmCodeButton)
        val newPassword = opened(ResetPasswordPasswordConfirmActivity::class.java)
        newPassword.type(R.id.passwordInput, "trocada77")
        newPassword.type(R.id.passwordConfirmInput, "trocada77")
        newPassword.click(R.id.submitButton)
        opened(WelcomeActivity::class.java)
        // NO_ERROR on a login with the new password shows that the reset took effect on the
        // server.
        assertEquals("NO_ERROR", serverLogin(account.email, "trocada77").get("validationCode").asString)
    }

    // J05 mistakes, and sending the code again
    @Test
    fun wrongCodeAndDifferentPasswordsAreRefusedAndCodeIsResent() {
        val account = Backend.newAccount()
        // Asks the server for a reset code directly, without going through the first reset screen.
        Backend.call("password-actions/save-temp-reset-code.php", mapOf("email" to account.email))
        val code = resetCodes(account.email).last()
        val confirm = Robolectric.buildActivity(ResetPasswordCodeConfirmActivity::class.java,
            Intent(app, ResetPasswordCodeConfirmActivity::class.java).putExtra("email", account.email)).setup().get()
        // Picks a six-digit code that surely differs from the real one.
        confirm.type(R.id.codeInput, if (code == "111111") "222222" else "111111")
        assertEquals("Código incorreto.", toastAfter { confirm.click(R.id.confirmCodeButton) })
        assertNull(shadowOf(app).nextStartedActivity)

        assertTrue(toastAfter { confirm.click(R.id.resendCodeButton) }!!.startsWith("Código de verificação gerado"))
        // The resend logs the same code a second time, so the log holds that code twice.
        assertEquals(listOf(code, code), resetCodes(account.email))

        val newPassword = Robolectric.buildActivity(ResetPasswordPasswordConfirmActivity::class.java,
            Intent(app, ResetPasswordPasswordConfirmActivity::class.java).putExtra("email", account.email).putExtra("code", code)).setup().get()
        newPassword.type(R.id.passwordInput, "trocada77")
        newPassword.type(R.id.passwordConfirmInput, "trocada78")
        assertEquals(newPassword.getString(R.string.passwords_dont_match), toastAfter { newPassword.click(R.id.submitButton) })
        // The old password still logs in, so the mismatched passwords changed nothing.
        assertEquals("NO_ERROR", serverLogin(account.email, account.password).get("validationCode").asString)
    }

    // J06
    @Test
    fun logOutFromTheDrawerClearsSessionAndDatabases() {
        val account = Backend.newAccount()
        Backend.logIn(account)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Gives HomeActivity's startup requests time to answer before the drawer is used.
        Backend.settle(3000)
        // Runs the drawer's logout item the way a tap on it would.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        opened(WelcomeActivity::class.java)
        assertFalse(loggedIn())
        // The old token is refused with SESSION_EXPIRED, so the logout also ended the session on
        // the server.
        assertEquals("SESSION_EXPIRED", Backend.call("users/read_one.php", mapOf("user_id" to account.id), account.jwt).get("validationCode").asString)

        val other = Backend.newAccount()
        Backend.logIn(other)
        // The database names carry the logged-in user's id, so the next user opens their own
        // files.
        assertEquals("notification_pool_database_${other.id}", NotificationPoolRoomDataBase.getDatabase(app)!!.openHelper.databaseName)
        assertEquals("rascunhos_database_${other.id}", DraftRoomDataBase.getDatabase(app).openHelper.databaseName)
    }

    // J06 forced
    @Test
    fun sessionExpiredAnswerLogsTheUserOut() {
        val account = Backend.newAccount()
        Backend.logIn(account)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Backend.settle(3000)
        // Ends the session on the server only; the app still holds the token until its next
        // request.
        Backend.call("users/logout.php", mapOf("session_user_id" to account.id), account.jwt)
        // The refresh sends a request whose SESSION_EXPIRED answer should log the app out.
        Backend.pullToRefresh(home.findViewById(R.id.swipeToRefreshView))
        opened(WelcomeActivity::class.java)
        assertEquals(app.getString(R.string.session_expired_alert), ShadowToast.getTextOfLatestToast())
        assertFalse(loggedIn())

        // Opened from the launcher after the session ended elsewhere: the logout ends before Home's menu is built.
        val later = Backend.newAccount()
        Backend.logIn(later)
        Backend.call("users/logout.php", mapOf("session_user_id" to later.id), later.jwt)
        // Cleared so that the toast checked below comes from this second logout.
        ShadowToast.reset()
        val launched = Robolectric.buildActivity(HomeActivity::class.java).create().start().resume()
        opened(WelcomeActivity::class.java)
        launched.visible()
        assertEquals(app.getString(R.string.session_expired_alert), ShadowToast.getTextOfLatestToast())
        assertFalse(loggedIn())
    }

    // J07
    @Test
    fun deactivateFromSettingsEndsSessionAndBlocksLogin() {
        val account = Backend.newAccount()
        Backend.logIn(account)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // The preference is found by its key, and the click opens the confirmation dialog.
        fragment.findPreference<Preference>("deactivate_account")!!.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming with the positive button deactivates the account.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        opened(WelcomeActivity::class.java)
        assertFalse(loggedIn())
        assertEquals("SESSION_EXPIRED", Backend.call("users/read_one.php", mapOf("user_id" to account.id), account.jwt).get("validationCode").asString)
        // The server now refuses to log in with the account's credentials, answering
        // ACCOUNT_DEACTIVATED.
        assertEquals("ACCOUNT_DEACTIVATED", serverLogin(account.email, account.password).get("validationCode").asString)
    }
}
