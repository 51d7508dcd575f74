/*
 * Serves as the entry screen. It sends a user who already has a session straight to the home
 * screen, and otherwise offers a login sheet and a registration screen. The session check in
 * onCreate chooses the branch: the logged-in path starts HomeActivity, records analytics identity
 * and finishes, while the other path loads the welcome image and wires both buttons. Either way,
 * an asynchronous security-provider update through Google Play services is started last, and
 * failures are reported as a system notification.
 */
package ixveria.com.br.meupoema.activities.welcome_v2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.multidex.MultiDex

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller

import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.activities.HomeActivity
import ixveria.com.br.meupoema.analytics.Tracker
import ixveria.com.br.meupoema.bottomsheet.LoginSheet
import ixveria.com.br.meupoema.login.UserSession

class WelcomeActivity : AppCompatActivity() {

    private var loginSheet: LoginSheet? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val loggedIn = UserSession.getInstance().isLoggedIn(this)

        if (loggedIn) {
            openHome()
        } else {
            GlideApp.with(this)
                    .load(R.drawable.start_vector_people)
                    .into(findViewById<ImageView>(ViewIds.welcomeImage))

            // One sheet instance is created per onCreate and reused on every tap of the login
            // button, always under the tag "loginBottomSheet".
            loginSheet = LoginSheet.create()

            findViewById<Button>(ViewIds.loginButton).setOnClickListener {
                loginSheet?.showSheet(supportFragmentManager, "loginBottomSheet")
            }
            findViewById<Button>(ViewIds.registerButton).setOnClickListener { _ ->
                openRegister()
            }
        }

        // Keep the security provider updated through Google Play services
        checkPlayServices()
    }

    private fun openRegister() {
        startActivity(Intent(this, RegisterUsernameActivity::class.java))
    }

    private fun openHome() {
        // If getLoggedUser returns null, calling toString on the null id and email yields the text
        // "null", and that text is what gets sent to the tracker.
        val account = UserSession.getInstance().getLoggedUser(this)
        startActivity(Intent(this, HomeActivity::class.java))
        Tracker().setUserId(account?.id.toString())
        Tracker().setUserProperty("user_email", account?.email.toString())
        // Finishing removes the welcome screen from the back stack, so back from home does not
        // return here.
        finish()
    }

    /*
     * Update the security provider through Google Play services
     */
    private fun checkPlayServices() =
        ProviderInstaller.installIfNeededAsync(this,
                object : ProviderInstaller.ProviderInstallListener {
                    override fun onProviderInstalled() { /* Provider up to date: do nothing */
                    }

                    // A notification is used rather than a dialog, since on the logged-in path
                    // this activity may already be finishing when the callback arrives.
                    override fun onProviderInstallFailed(status: Int, resultIntent: Intent?) {
                        // Provider could not be updated: notify the user
                        GoogleApiAvailability.getInstance().showErrorNotification(this@WelcomeActivity, status)
                    }
                }
        )
}
