/*
 * Builds the app's settings screen. The activity hosts a preference fragment, and that fragment
 * attaches a listener to each preference. Theme and text-size changes save the new choice, then
 * finish this activity and restart HomeActivity in a cleared task. The team-notification switch
 * subscribes to or unsubscribes from a messaging topic directly. Follower notifications and
 * account deactivation go through AccountPresenter, which answers through the ValidationView
 * callbacks that set the switch, show toasts and drive the progress dialog. All fragment fields
 * are set in onCreatePreferences, so every callback and onDestroy depend on it having run first.
 */
package ixveria.com.br.meupoema.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.firebase.messaging.FirebaseMessaging
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.callbacks.ValidationView
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.AccountPresenter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.showShortToast

class SettingsActivity : AppCompatActivity() {
    /* (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
    */ 
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // The fragment is swapped into the R.id.settings container each time onCreate runs,
        // replacing whatever fragment that container already holds.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.settings, SettingsFragment())
        transaction.commit()
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
    */ 
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow behaves like Back, but the call still falls through to super, and
        // super's result is what gets returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragmentCompat(), ValidationView {
        /**
         * Filled in onCreatePreferences from the logged-in session; the !! there throws if no user
         * is logged in. onSubscribed and onUnsubscribed change it and save it back.
         */
        private lateinit var sessionUserData: SessionUser
        private lateinit var settingsPresenter: AccountPresenter
        /**
         * Created in onCreatePreferences, shown by showValidationNotice, dismissed by
         * clearValidation and destroyed in onDestroy.
         */
        private var progressDialog: ProgressAlertDialog? = null
        private var followersPreference: SwitchPreferenceCompat? = null
        private var teamPreference: SwitchPreferenceCompat? = null
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            sessionUserData = UserSession.getInstance().getLoggedUser(context)!!
            settingsPresenter = AccountPresenter(requireContext(), this, sessionUserData)
            progressDialog = ProgressAlertDialog(requireActivity())
            progressDialog!!.setCancelable(false)
            val nightModePreference = findPreference<SwitchPreferenceCompat>("night_theme")
            // For a switch, newValue is a Boolean. It is saved, applied as the app-wide default
            // night mode, and then the app is restarted from HomeActivity.
            nightModePreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val isNightModeEnabled = newValue as Boolean
                AppPreferences.instance.setNightMode(context, isNightModeEnabled)
                AppCompatDelegate.setDefaultNightMode(
                    if (isNightModeEnabled) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                )
                val intent = Intent(activity, HomeActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so HomeActivity
                // starts alone in a fresh task and no older screen is kept.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                requireActivity().finish()
                startActivity(intent)
                true
            }
            val fontSizePreference = findPreference<ListPreference>("poem_text_size")
            // The displayed entry is taken from AppPreferences rather than the preference's own
            // stored value, converted to a string (for example 18 becomes "18").
            fontSizePreference?.value = AppPreferences.instance.getTextFontSize(context).toString()
            fontSizePreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val newSize = newValue.toString().toInt()
                if (newSize != AppPreferences.instance.getTextFontSize(context))  {
                    AppPreferences.instance.saveTextFontSize(context, newSize)
                    val intent = Intent(activity, HomeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    requireActivity().finish()
                    startActivity(intent)
                }
                true
            }
            teamPreference = findPreference("team_notifications")
            // A click listener runs after the switch has already toggled itself, so isChecked here
            // is the new state the user asked for.
            teamPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                if (teamPreference?.isChecked!!) {
                    // Subscribing and unsubscribing are asynchronous. Success records the flag
                    // through AppUtils, while failure puts the switch back to the state it had
                    // before the click.
                    FirebaseMessaging.getInstance().subscribeToTopic("APP").addOnSuccessListener {
                        AppUtils.setNotificationEnabled(
                            true,
                            activity
                        )
                    }.addOnFailureListener { e -> teamPreference?.isChecked = false }
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("APP").addOnSuccessListener {
                        AppUtils.setNotificationEnabled(
                            false,
                            activity
                        )
                    }.addOnFailureListener { e -> teamPreference?.isChecked = true }
                }
                true
            }
            followersPreference = findPreference("followers_notifications")
            // This switch is not settled here. The presenter's result comes back through
            // onSubscribed, onUnsubscribed or the showValidation callbacks, which set the switch
            // to match.
            followersPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                if (followersPreference?.isChecked!!) {
                    settingsPresenter.subscribe()
                } else {
                    settingsPresenter.unsubscribe()
                }
                true
            }
            val deactivateAccountPreference = findPreference<Preference>("deactivate_account")
            // Deactivation only starts when the user presses OK in the confirmation dialog; the
            // outcome arrives in onAccountDeactivated.
            deactivateAccountPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                val dialog = MessageDialog.create(requireActivity())
                dialog.setShowCancelButton(true)
                dialog.setCancelable(true)
                dialog.setTitle(getString(R.string.deactivate_account_alert_title))
                dialog.setMessage(getString(R.string.deactivate_account_alert_message))
                dialog.setOkListener(object : MessageDialog.OkListener {
                    override fun onOk() {
                        settingsPresenter.deactivateAccount()
                    }
                })
                dialog.show()
                true
            }
            val logoutAccountPreference = findPreference<Preference>("logout_account")
            logoutAccountPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                LogoutHelper.logout(requireActivity())
                true
            }
            val poemIconsPreference = findPreference<Preference>("icons8_mention")
            poemIconsPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                val dialog = MessageDialog.create(requireActivity())
                dialog.setTitle(getString(R.string.Aviso))
                dialog.setMessage(getString(R.string.icons8_licence_alert_message))
                dialog.setCancelable(true)
                dialog.show()
                true
            }
            val appVersionPreference = findPreference<Preference>("app_version")
            // Shown as a fixed string set here, not read from the package or build information.
            appVersionPreference?.summary = "4.7.beta"
            // Initial switch states are set last, from the stored notification flag and from the
            // user's receiveNotifications value.
            teamPreference?.isChecked = AppUtils.isNotificationEnabled(activity)
            followersPreference?.isChecked = sessionUserData.receiveNotifications == 1
        }

        /**
         * The presenter's code is stored unchanged in receiveNotifications and saved to the
         * session, so the next screen opening rebuilds the switch from it.
         */
        override fun onUnsubscribed(step: Int) {
            followersPreference?.isChecked = false
            sessionUserData.receiveNotifications = step
            UserSession.getInstance().saveLoggedUser(sessionUserData, context)
            AppUtils.setFollowersNotificationEnabled(false, activity)
        }

        /**
         * This is the mirror of onUnsubscribed. The switch is turned on and the value is stored,
         * so the saved user reads as enabled only when the value is 1.
         */
        override fun onSubscribed(code: Int) {
            followersPreference?.isChecked = true
            sessionUserData.receiveNotifications = code
            UserSession.getInstance().saveLoggedUser(sessionUserData, context)
            AppUtils.setFollowersNotificationEnabled(true, activity)
        }

        /**
         * The progress dialog was made non-cancelable, so it stays up until clearValidation
         * dismisses it.
         */
        override fun showValidationNotice(loadingText: String) {
            progressDialog?.setTitle(loadingText)
            progressDialog?.show()
        }

        override fun showValidationFieldError(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * Besides showing a message, four of these callbacks force the follower switch: warning
         * and hint turn it off, error and success turn it on, and info leaves it unchanged.
         */
        override fun showValidationWarning(message: String) {
            followersPreference?.isChecked = false
            showShortToast(this, message)
        }

        override fun showValidationError(message: String) {
            followersPreference?.isChecked = true
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        override fun showValidationInfo(message: String) {
            showShortToast(this, message)
        }

        override fun showValidationSuccess(message: String) {
            followersPreference?.isChecked = true
            showShortToast(this, message)
        }

        override fun showValidationHint(message: String) {
            followersPreference?.isChecked = false
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * The message is shown before the session is cleared through LogoutHelper, which needs the
         * hosting activity.
         */
        override fun onAccountDeactivated(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            LogoutHelper.clearSession(requireActivity())
        }

        override fun clearValidation() {
            progressDialog?.dismiss()
        }

        /**
         * This callback is treated as an expired session: it shows a long toast, then runs the
         * same full logout as the logout preference.
         */
        override fun hideValidation() {
            Toast.makeText(context, R.string.session_expired_alert, Toast.LENGTH_LONG).show()
            LogoutHelper.logout(requireActivity())
        }

        /**
         * Cancels any pending presenter call and destroys the dialog. settingsPresenter is
         * lateinit, so this assumes onCreatePreferences ran first.
         */
        override fun onDestroy() {
            super.onDestroy()
            settingsPresenter.cancelCall()
            progressDialog?.destroy()
        }
    }
}
