/*
 * Renders a feed or profile poem card into a JPEG in the app's pictures directory and shares that
 * file through a chooser. Each save and share method names the same file, TempSharedPoemCard.jpg,
 * so a share sends whatever the last save wrote. The intended order is ensureSaveDirectory, then a
 * save that reports onCardImageSaved, then a share. Every save reports onCardImageSaving at once,
 * draws the card two seconds later on the main thread, and ends with onCardImageSaveEnded plus a
 * saved or error callback. detach only clears the view, so already posted saves still write the
 * file.
 */
package ixveria.com.br.meupoema.feed

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.callbacks.ContentCallbacks
import ixveria.com.br.meupoema.util.MediaStorageHelper

class ShareCardPresenter(private val context: Context, private var view: ContentCallbacks?) {
    fun ensureSaveDirectory() {
        val filesDir = MediaStorageHelper.getFileInDir(
            context,
            Environment.DIRECTORY_PICTURES, ""
        )!!
        // Ready is reported when the folder already exists or was just created; stop only when
        // mkdirs fails.
        if (!filesDir.exists()) {
            if (filesDir.mkdirs()) {
                view?.onSaveDirectoryReady()
            } else {
                view?.onSaveDirectoryError()
            }
        } else {
            view?.onSaveDirectoryReady()
        }
    }
    fun detach() {
        view = null
    }

    /**
     * Shares the saved card image through a chooser. Its only difference from shareCardImageDirect
     * is the explicit grantUriPermission call; both also set FLAG_GRANT_READ_URI_PERMISSION on the
     * intent so the chosen app can read the content URI.
     */
    fun shareCardImage(title: String) {
        val fileDir = MediaStorageHelper.getFilePathInDir(
            context,
            Environment.DIRECTORY_PICTURES, ""
        )
        val file = File(fileDir, "/TempSharedPoemCard.jpg")
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.authority_name), file)
        context.grantUriPermission(
            context.getString(R.string.authority_name),
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // The receiver gets the image as EXTRA_STREAM, plus the title and a fixed caption; the two
        // color extras are custom keys that only apps reading them will use.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/jpg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shared_using_meu_poema))
            putExtra("top_background_color", "#33FF33")
            putExtra("bottom_background_color", "#FF00FF")
        }
        // createChooser makes the system show the app picker every time rather than a remembered
        // default handler.
        context.startActivity(
            Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title))
        )
    }

    /**
     * Same share intent as shareCardImage without grantUriPermission, so read access reaches the
     * target only through the intent flag.
     */
    fun shareCardImageDirect(title: String) {
        val fileDir = MediaStorageHelper.getFilePathInDir(
            context,
            Environment.DIRECTORY_PICTURES, ""
        )
        val file = File(fileDir, "/TempSharedPoemCard.jpg")
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.authority_name), file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/jpg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shared_using_meu_poema))
            putExtra("top_background_color", "#33FF33")
            putExtra("bottom_background_color", "#FF00FF")
        }
        context.startActivity(
            Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title))
        )
    }

    /**
     * Feed save that keeps the card's controls visible and paints a solid background before
     * drawing the card.
     */
    fun saveCardImage(card: CardView) {
        view?.onCardImageSaving()
        val file =
            MediaStorageHelper.getFilePathInDir(context, Environment.DIRECTORY_PICTURES, "/TempSharedPoemCard.jpg")
        // The card is drawn to the file two seconds later, on the main thread
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val fileOutputStream = FileOutputStream(file)
                // The bitmap takes the card's current laid-out size; for example, a 1080×720 card
                // gives a 1080×720 image.
                val bitmap = Bitmap.createBitmap(
                    card.width,
                    card.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // JPEG stores no alpha, so this opaque fill gives transparent parts of the card,
                // such as rounded corners, a set color in the saved file.
                canvas.drawARGB(255, 0, 145, 234)
                card.draw(canvas)
                // Quality 100 is the maximum JPEG quality, trading file size for fidelity.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.close()
                // Success reports saved before ended, while caught failures report ended before
                // the error, so the saving state is cleared on every caught outcome.
                view?.onCardImageSaved()
                view?.onCardImageSaveEnded()
            } catch (e: FileNotFoundException) {
                view?.onCardImageSaveEnded()
                view?.onSaveCardImageError()
                e.printStackTrace()
            } catch (e: IOException) {
                view?.onCardImageSaveEnded()
                view?.onSaveCardImageError()
                e.printStackTrace()
            }
        }, 2000L)
    }

    /**
     * Feed save that swaps the option menu and action bar for the share footer, so the image shows
     * the footer instead of the controls. The swap happens before the delay so the card can lay
     * out again before it is drawn. No background fill is painted here.
     */
    fun saveCardImageWithoutMenu(card: CardView) {
        view?.onCardImageSaving()
        val file =
            MediaStorageHelper.getFilePathInDir(context, Environment.DIRECTORY_PICTURES, "/TempSharedPoemCard.jpg")
        updateCardVisibility(card, true, false)
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val fileOutputStream = FileOutputStream(file)
                val bitmap = Bitmap.createBitmap(
                    card.width,
                    card.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                card.draw(canvas)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.close()
                view?.onCardImageSaved()
                view?.onCardImageSaveEnded()
                // The controls come back only after the file is written and the callbacks have
                // run; both catch branches restore them too.
                updateCardVisibility(card, false, false)
            } catch (e: FileNotFoundException) {
                view?.onCardImageSaveEnded()
                view?.onSaveCardImageError()
                updateCardVisibility(card, false, false)
                e.printStackTrace()
            } catch (e: IOException) {
                view?.onCardImageSaveEnded()
                view?.onSaveCardImageError()
                updateCardVisibility(card, false, false)
                e.printStackTrace()
            }
        }, 2000L)
    }

    /**
     * Profile variant: hides the profile action buttons instead of the feed menus, and reports
     * through onProfileCardImageSaved and onSaveProfileCardImageError instead of
     * onCardImageSaved and onSaveCardImageError.
     */
    fun saveCardImageWithInfo(card: CardView) {
        view?.onCardImageSaving()
        val file =
            MediaStorageHelper.getFilePathInDir(context, Environment.DIRECTORY_PICTURES, "/TempSharedPoemCard.jpg")
        updateCardVisibility(card, true, true)
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val fileOutputStream = FileOutputStream(file)
                val bitmap = Bitmap.createBitmap(
                    card.width,
                    card.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                card.draw(canvas)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.close()
                view?.onProfileCardImageSaved()
                view?.onCardImageSaveEnded()
                updateCardVisibility(card, false, true)
            } catch (e: FileNotFoundException) {
                view?.onCardImageSaveEnded()
                view?.onSaveProfileCardImageError()
                updateCardVisibility(card, false, true)
                e.printStackTrace()
            } catch (e: IOException) {
                view?.onCardImageSaveEnded()
                view?.onSaveProfileCardImageError()
                updateCardVisibility(card, false, true)
                e.printStackTrace()
            }
        }, 2000L)
    }

    // Switches the card between its action controls and the share footer used in the saved image
    private fun updateCardVisibility(card: CardView, show: Boolean, fromProfile: Boolean) {
        // show=true is the capture state: (card, true, false) hides option_menu and
        // card_action_bar and shows share_bottom_card_info, while (card, false, false) reverses
        // all three. Each view is looked up by id inside the card, so the card's layout must
        // contain these ids.
        if (fromProfile) {
            if (show) {
                card.findViewById<View>(R.id.profile_action_buttons).visibility = View.GONE
                card.findViewById<View>(R.id.share_bottom_card_info).visibility = View.VISIBLE
            } else {
                card.findViewById<View>(R.id.profile_action_buttons).visibility = View.VISIBLE
                card.findViewById<View>(R.id.share_bottom_card_info).visibility = View.GONE
            }
        } else {
            if (show) {
                card.findViewById<View>(R.id.option_menu).visibility = View.GONE
                card.findViewById<View>(R.id.card_action_bar).visibility = View.GONE
                card.findViewById<View>(R.id.share_bottom_card_info).visibility = View.VISIBLE
            } else {
                card.findViewById<View>(R.id.option_menu).visibility = View.VISIBLE
                card.findViewById<View>(R.id.card_action_bar).visibility = View.VISIBLE
                card.findViewById<View>(R.id.share_bottom_card_info).visibility = View.GONE
            }
        }
    }
}
