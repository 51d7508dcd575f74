/*
 * Shows the logged-in user's yearly summary, read from AppPreferences, and lets the user share the
 * summary card as an image. Sharing runs as a chain of callbacks. The share menu item checks
 * storage permission and asks for it when needed, then the presenter prepares the save directory
 * and answers with onSaveDirectoryReady, which saves the card view. onCardImageSaving shows the
 * progress dialog, onCardImageSaved shares the image and onCardImageSaveEnded dismisses the
 * dialog. Both early exits in onCreate finish the activity, and if no user is logged in that
 * happens before presenter and progressDialog are built.
 */
package ixveria.com.br.meupoema

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import ixveria.com.br.meupoema.callbacks.ContentCallbacks
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.ShareCardPresenter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.settings.AppPreferences
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.NumberAbbreviator
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Implements ContentCallbacks so ShareCardPresenter, created with this as its callback target, can
 * report each save and share step back here.
 */
class AnnualRetrospectiveActivity : AppCompatActivity(), ContentCallbacks {

    /**
     * Read from the session in onCreate; null means nobody is logged in and the screen closes
     * right away.
     */
    private var user: SessionUser? = null
    /**
     * Built only after the user check passes, so every use goes through a null check to cover the
     * early-finish path.
     */
    private var presenter: ShareCardPresenter? = null

    private var progressDialog: ProgressAlertDialog? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_annual_retrospective)
        title = getString(R.string.annual_retrospective_title)

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Without a logged user the activity finishes before the presenter or dialog exist, which
        // is why onDestroy tolerates nulls.
        user = UserSession.getInstance().getLoggedUser(this)
        if (user == null) {
            finish()
            return
        }

        Glide.with(this)
            .load("https://app.example/src/img/retrospectiva_background.jpg")
            .into(findViewById<ImageView>(R.id.header_background))

        presenter = ShareCardPresenter(this, this)
        progressDialog = ProgressAlertDialog(this).apply { setTitle(R.string.saving_image_alert_title) }

        findViewById<AppCompatTextView>(R.id.retrospectiveTopMessageTv).text = getString(R.string.hello,user?.name)
        // Uses the GlideApp API generated from the @GlideModule class, sized by an integer
        // resource, with the default picture shown while loading and on failure.
        GlideApp.with(this)
            .load(user?.profilePicture)
            .override(resources.getInteger(R.integer.default_profile_picture_size))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(findViewById<CircleImageView>(R.id.profile_picture))
        findViewById<AppCompatTextView>(R.id.usernameTV).text = user?.name

        // A null retrospective shows a long toast and closes the screen; the presenter already
        // exists at this point and is detached in onDestroy.
        val retrospective = AppPreferences.instance.getAnnualRetrospective(this)
        if (retrospective == null) {
            showLongToast(this,"Erro ao recuperar Retrospectiva. Dados corrompidos.")
            finish()
            return
        }

        // The year of serverDate fills both messages; the !! throws if a stored retrospective has
        // no serverDate.
        findViewById<AppCompatTextView>(R.id.retrospectiveTopMessageTv).text =
            getString(R.string.annual_retrospective_top_message, user?.name, "${retrospective.serverDate!!.year}")
        findViewById<AppCompatTextView>(R.id.retrospectiveBottomMessageTv).text =
            getString(R.string.annual_retrospective_bottom_text, "${retrospective.serverDate!!.year}")

        // Each count is shown through NumberAbbreviator.abbreviate rather than as a raw number.
        findViewById<AppCompatTextView>(R.id.totalSentPoemTv)
            .text = NumberAbbreviator.abbreviate(retrospective.totalSentPoems)
        findViewById<AppCompatTextView>(R.id.totalSentCommentsTv)
            .text = NumberAbbreviator.abbreviate(retrospective.totalSentComments)
        findViewById<AppCompatTextView>(R.id.totalFollowersTv)
            .text = NumberAbbreviator.abbreviate(retrospective.allTimeFollowers)
        findViewById<AppCompatTextView>(R.id.totalLikedPoemsTv)
            .text = NumberAbbreviator.abbreviate(retrospective.totalLikedPoems)
        // Labels are sorted in natural String order, formatted one by one and joined with the
        // default ", " separator, e.g. ["prosa", "amor"] becomes "amor, prosa".
        findViewById<AppCompatTextView>(R.id.mostLikedCategoryTv).text = retrospective.mostLikedLabels
            .sorted()
            .joinToString { RetrospectiveLabelFormatter.formatLabel(it) }
    }

    /**
     * Called once the card image is saved; the shared text has no year, unlike the on-screen
     * bottom message.
     */
    override fun onCardImageSaved() {
        if (presenter != null) {
            presenter!!.shareCardImage(getString(R.string.annual_retrospective_bottom_text_no_year))
        }
    }

    /**
     * The directory could not be made, so nothing is saved and only a short toast is shown.
     */
    override fun onSaveDirectoryError() {
        showShortToast(this, getString(R.string.error_when_create_image_dir_msg))
    }

    /**
     * The share menu's action_share item starts the permission and save chain in
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onSaveProfileCardImageError() {
    }

    override fun onProfileCardImageSaved() {
    }

    /**
     * Closes the progress dialog opened in onCardImageSaving once saving ends.
     */
    override fun onCardImageSaveEnded() {
        progressDialog?.dismiss()
    }

    @Suppress("DEPRECATION")
    override fun onSaveCardImageError() {
    }

    /**
     * Starts saving the visible card view as an image; the share step follows through
     * onCardImageSaved.
     */
    override fun onSaveDirectoryReady() {
        if (presenter != null) {
            presenter!!.saveCardImage(findViewById<CardView>(R.id.retrospectiveCard))
        }
    }

    /**
     * The presenter can be null here when the activity finished before creating it; dismissing the
     * dialog also covers a destroy while a save is in progress.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (presenter != null) {
            presenter!!.detach()
        }
        progressDialog?.dismiss()
    }

    /**
     * Home goes back and share starts the permission check; both still return the superclass
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_share) {
            requestStoragePermission()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked, but READ and WRITE are requested together under code
     * 1235. When a rationale is due, the request is sent only after OK in the dialog, and
     * cancelling sends nothing. When permission is already held, sharing starts directly.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                MessageDialog
                    .create(this)
                    .setShowCancelButton(true)
                    .setTitle(getString(R.string.needed_permission_alert_title))
                    .setMessage(getString(R.string.read_and_write_files_permission_alert_message))
                    .setCancelable(true)
                    .setOkListener(object : MessageDialog.OkListener {
                        override fun onOk() {
                            ActivityCompat.requestPermissions(
                                this@AnnualRetrospectiveActivity,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                1235
                            )
                        }
                    })
                    .show()
            } else {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1235)
            }
        } else {
            shareImageIfPermitted()
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults follows the order of the request array, so index 0 is READ and index 1 is
        // WRITE and both must be granted; e.g. [GRANTED, DENIED] shows the denied toast. Other
        // request codes are ignored.
        when (requestCode) {
            // request code of the read/write storage permissions
            1235 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    shareImageIfPermitted()
                } else {
                    showLongToast(this,getString(R.string.read_and_write_permission_denied_message))
                }
                return
            }
        }
    }

    /**
     * Write permission is checked again here; only if it is held is the presenter asked for the
     * save directory, which leads to onSaveDirectoryReady or onSaveDirectoryError.
     */
    private fun shareImageIfPermitted() {
        if (AppUtils.checkWriteStoragePermission(this)) {
            presenter?.ensureSaveDirectory()
        }
    }

    @Suppress("DEPRECATION")
    override fun onCardImageSaving() {
        // Shown while the card image is being saved; onCardImageSaveEnded dismisses it.
        progressDialog?.show()
    }
}
