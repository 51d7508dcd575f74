/*
 * Lets a logged-in user crop an image given by URI and upload the result as their profile photo.
 * onCreate checks the session, creates a CropImagePresenter for the crop view and a
 * ProfileUpdatePresenter for the upload, and requires both the "imageUri" and "quadAspectRatio"
 * extras. The save button asks the crop presenter to save the crop to profileImg.jpeg in the
 * external cache. When showAvatar is called with a bitmap, it is encoded and sent to updatePhoto
 * together with quadAspectRatio. While the upload runs, the crop view is disabled behind a dialog,
 * and showPhotoUpdated ends the screen with RESULT_OK.
 */
package ixveria.com.br.meupoema.activities

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.response.ReturnObject
import ixveria.com.br.meupoema.callbacks.AvatarView
import ixveria.com.br.meupoema.callbacks.ResponseView
import ixveria.com.br.meupoema.feed.CropImagePresenter
import ixveria.com.br.meupoema.feed.ProfileUpdatePresenter
import ixveria.com.br.meupoema.util.showShortToast

class ImageCropActivity : AppCompatActivity(), AvatarView, ResponseView {
    private var cropPresenter: CropImagePresenter? = null
    private var uploadPresenter: ProfileUpdatePresenter? = null
    private var loadingDialog: ProgressAlertDialog? = null

    private var quadAspectRatio: Boolean = false

    private var currentUser: SessionUser? = null

    private fun encodeBitmap(bitmap: Bitmap): String {
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 is ignored; Base64.DEFAULT also inserts
        // line breaks into the encoded string.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        val bb = bos.toByteArray()
        return Base64.encodeToString(bb, Base64.DEFAULT)
    }

    override fun showResponseLoading(message: String) {
        // The crop view is disabled so the crop can't change during the upload;
        // hideResponseLoading enables it again.
        findViewById<CropImageView>(ViewIds.cropImageView).isEnabled = false

        loadingDialog = ProgressAlertDialog(this)
        loadingDialog!!.setTitle(message)
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.show()
    }

    override fun showResponseFailure(message: String) {

    }

    override fun showResponseError(message: String) {
        showShortToast(this, message)
    }

    override fun showResponseEmpty(message: String) {

    }

    override fun showResponseWarning(message: String) {
        showShortToast(this, message)
    }

    override fun showPhotoUpdated(message: String) {
        showShortToast(this, message)
        // The result carries the intent this activity was started with, not new data.
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onResponseReceived(returnObject: ReturnObject?) {

    }

    override fun showResponseMessage(message: String) {

    }

    override fun hideResponseLoading() {
        findViewById<CropImageView>(ViewIds.cropImageView).isEnabled = true

        // Assumes showResponseLoading ran first; otherwise loadingDialog is null and this throws.
        loadingDialog!!.dismiss()
    }


    override fun showAvatar(bmp: Bitmap) {
        // quadAspectRatio is the flag read from the intent in onCreate and is forwarded with the
        // image.
        uploadPresenter?.updatePhoto(encodeBitmap(bmp), quadAspectRatio)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Cancellation also returns the starting intent, matching what showPhotoUpdated returns on
        // success.
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            // Home goes through onBackPressed, so it reports RESULT_CANCELED too.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_crop)

        // SHOW BACK BUTTON
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // LOGIN VALIDATION
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        currentUser = UserSession.getInstance().getLoggedUser(this)
        cropPresenter = CropImagePresenter(this)
        // This activity serves as both arguments, together with the logged user; destroy and
        // detach in onDestroy release the two presenters.
        uploadPresenter = ProfileUpdatePresenter(this, this, currentUser!!)

        val extras = intent.extras

        // Both extras are required; if either one is missing the else branch closes the screen
        // without a result.
        if (extras != null && extras.containsKey("imageUri") && extras.containsKey("quadAspectRatio")) {
            val uri = Uri.parse(extras.getString("imageUri"))
            // Kept in a field because showAvatar sends it again with the upload.
            quadAspectRatio =
                extras.getBoolean("quadAspectRatio")

            cropPresenter?.setup(
                findViewById(ViewIds.cropImageView),
                uri,
                quadAspectRatio
            )

            findViewById<Button>(ViewIds.editProfileImageCropSaveButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The button is disabled on the first tap so a second tap can't start
                        // another save.
                        view.isEnabled = false
                        val storageDir = applicationContext.externalCacheDir
                        // The crop target is always profileImg.jpeg inside the app's external
                        // cache directory.
                        val uri = Uri.fromFile(File(storageDir, "profileImg.jpeg"))

                        cropPresenter?.saveCroppedImage(uri)
                    }
                })
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both presenters stay null if onCreate returned at the login check, hence the safe calls.
        cropPresenter?.destroy()
        uploadPresenter?.detach()
    }
}
