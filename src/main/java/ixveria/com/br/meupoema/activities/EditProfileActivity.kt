/*
 * Edits the logged-in user's profile in two independent flows. Text fields go to
 * ProfileUpdatePresenter, which answers through the ResponseView callbacks; on success the session
 * user is updated, saved and the screen closes. An image tap records which picture is being
 * replaced. It then opens the gallery, after the storage permission if needed, and passes the
 * chosen URI to ImageCropActivity. After a crop, the user is reread from the session and both
 * images reload. The pickingProfilePicture flag must survive from the tap through the permission
 * reply and the gallery result.
 */
package ixveria.com.br.meupoema.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.callbacks.ResponseView
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.feed.ProfileUpdatePresenter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.UserAgentProvider
import ixveria.com.br.meupoema.util.showShortToast

/**
 * Edits the session user's name, bio and birthday; the picture and the cover are picked from the
 * gallery and cropped and uploaded by ImageCropActivity. Any saved change returns RESULT_OK with
 * "profileUpdated".
 */
class EditProfileActivity : AppCompatActivity(), ResponseView {

    private var presenter: ProfileUpdatePresenter? = null
    private var loadingDialog: ProgressAlertDialog? = null
    /**
     * Session copy of the user. It is replaced after a crop so the images use the stored URLs, and
     * changed then saved back after a successful text update.
     */
    private var user: SessionUser? = null
    /**
     * True while the picture (square crop) is being replaced, false for the cover (5:3 crop).
     */
    private var pickingProfilePicture = true

    private lateinit var profilePicture: ImageView
    private lateinit var coverPicture: ImageView
    private lateinit var nameInput: EditText
    private lateinit var bioInput: EditText
    private lateinit var birthdayInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A logged-out user is sent through logout, and onCreate returns before any view or
        // presenter is set.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        user = UserSession.getInstance().getLoggedUser(this)
        // The !! relies on the isLoggedIn check above. The presenter receives this activity as its
        // ResponseView, so results arrive in onResponseReceived and the loading and message
        // methods below.
        presenter = ProfileUpdatePresenter(this, this, user!!)
        loadingDialog = ProgressAlertDialog(this)

        profilePicture = findViewById(R.id.edit_profile_picture)
        coverPicture = findViewById(R.id.edit_profile_cover)
        nameInput = findViewById(R.id.edit_profile_name)
        bioInput = findViewById(R.id.edit_profile_bio)
        birthdayInput = findViewById(R.id.edit_profile_birthday)

        nameInput.setText(user!!.name)
        bioInput.setText(user!!.bio)
        birthdayInput.setText(user!!.birthday)
        loadImages()

        profilePicture.setOnClickListener { pickImage(true) }
        coverPicture.setOnClickListener { pickImage(false) }
        // The values are trimmed before sending. onResponseReceived reads the fields again rather
        // than reusing these strings.
        findViewById<Button>(R.id.edit_profile_save_button).setOnClickListener {
            presenter?.updateProfile(nameInput.text.toString().trim(), bioInput.text.toString().trim(), birthdayInput.text.toString().trim())
        }
    }

    private fun loadImages() {
        // Runs at start and after each crop. A failed load leaves the default profile picture or
        // cover in place.
        GlideApp.with(this).load(UserAgentProvider.toGlideUrl(user?.profilePicture))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(profilePicture)
        GlideApp.with(this).load(UserAgentProvider.toGlideUrl(user?.coverPicture))
            .placeholder(R.drawable.default_cover)
            .error(R.drawable.default_cover)
            .into(coverPicture)
    }

    /**
     * Without the read permission this waits for onRequestPermissionsResult (request 123).
     */
    private fun pickImage(profilePicture: Boolean) {
        // Stored before the permission check. When the picker opens later from
        // onRequestPermissionsResult, this flag still says which image was tapped, and
        // onActivityResult reads it again to choose the crop shape.
        pickingProfilePicture = profilePicture
        if (AppUtils.checkReadStoragePermission(this)) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a granted reply restarts the pick. A denial, or an empty result from an interrupted
        // dialog, does nothing.
        if (requestCode == 123 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage(pickingProfilePicture)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and crops return here, so neither the session nor this screen's result
        // changes.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == PICK_IMAGE_REQUEST && data?.data != null) {
            val cropIntent = Intent(this, ImageCropActivity::class.java)
            // The URI is passed as its string form. The crop shape follows the flag stored in
            // pickImage, for example true after a tap on the profile picture.
            cropIntent.putExtra("imageUri", data.data.toString())
            cropIntent.putExtra("quadAspectRatio", pickingProfilePicture)
            startActivityForResult(cropIntent, CROP_IMAGE_REQUEST)
        } else if (requestCode == CROP_IMAGE_REQUEST) {
            // The crop screen saved the new picture URL into the session.
            user = UserSession.getInstance().getLoggedUser(this)
            loadImages()
            // The result is set without finishing, so the user can keep editing. The caller still
            // learns of the change when the user leaves, and a later save sets the same extra
            // again.
            setResult(Activity.RESULT_OK, Intent().putExtra("profileUpdated", true))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both calls use ?. because the logged-out path returns before the presenter and the
        // dialog exist.
        presenter?.detach()
        loadingDialog?.dismiss()
    }

    /**
     * The update was applied, so the session keeps the new values too.
     */
    override fun onResponseReceived(response: ReturnObject?) {
        // The fields are read again here, so the session gets their current trimmed text.
        user?.name = nameInput.text.toString().trim()
        user?.bio = bioInput.text.toString().trim()
        user?.birthday = birthdayInput.text.toString().trim()
        UserSession.getInstance().saveLoggedUser(user, this)
        // response may be null; the toast then shows an empty string.
        showShortToast(this, response?.message ?: "")
        setResult(Activity.RESULT_OK, Intent().putExtra("profileUpdated", true))
        finish()
    }

    override fun showResponseLoading(message: String) {
        loadingDialog?.setTitle(message)
        // Made non-cancelable so the user cannot dismiss it and send again while the update runs.
        // Only hideResponseLoading or onDestroy dismisses it.
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    override fun hideResponseLoading() {
        loadingDialog?.dismiss()
    }

    override fun showResponseFailure(message: String) {
        showShortToast(this, message)
    }

    override fun showResponseMessage(message: String) {
        showShortToast(this, message)
    }

    override fun showResponseEmpty(string: String) {
        showShortToast(this, string)
    }

    /**
     * These three callbacks have no effect on this screen; failures reach the user through
     * showResponseFailure.
     */
    override fun showResponseError(message: String) {}

    override fun showResponseWarning(message: String) {}

    override fun showPhotoUpdated(message: String) {}

    companion object {
        /**
         * Request codes for the two-step image flow: the gallery pick (200) leads to the crop
         * (201). They must differ from each other and from the permission request 123.
         */
        private const val PICK_IMAGE_REQUEST = 200
        private const val CROP_IMAGE_REQUEST = 201
    }
}
