/*
 * Wraps an AlertDialog.Builder in a chainable API for message dialogs. Each setter returns this so
 * calls can be chained, and create is the only way to get an instance. Title, message and
 * cancelable go to the builder at once. The OK button and the cancel listener wiring are added
 * only in show, so listeners set before show take effect. show returns without showing anything
 * when the activity is finishing.
 */
package ixveria.com.br.meupoema.dialog

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import ixveria.com.br.meupoema.R

class MessageDialog {

    private val activity: Activity
    private val builder: AlertDialog.Builder

    private var cancelListener: CancelListener? = null
    private var showCancelButton = true
    /**
     * Null means use R.string.ok; show fills in that default at display time.
     */
    private var okText: String? = null
    private var okListener: OkListener? = null


    private constructor(activity: Activity) {
        this.activity = activity
        this.builder = AlertDialog.Builder(activity)
        builder.create()
    }

    fun setCancelable(cancelable: Boolean): MessageDialog {
        builder.setCancelable(cancelable)
        return this
    }

    fun setMessage(text: String): MessageDialog {
        // Newlines become br tags before HTML parsing, because the parser would otherwise fold
        // them into spaces; for example "a\nb" displays on two lines.
        builder.setMessage(
            HtmlCompat.fromHtml(
                text.replace("\n", "<br>"),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        )
        return this
    }

    fun setCancelListener(cancelListener: CancelListener?): MessageDialog {
        this.cancelListener = cancelListener
        return this
    }

    fun setOkListener(listener: OkListener): MessageDialog {
        this.okListener = listener
        return this
    }

    fun setTitle(title: String?): MessageDialog {
        builder.setTitle(title)
        return this
    }

    fun show() {
        if (activity.isFinishing)
            return

        if (okText == null)
            okText = activity.getString(R.string.ok)

        // okListener is read when the button is clicked, not when show runs; with no listener the
        // click just closes the dialog.
        builder.setPositiveButton(okText, DialogInterface.OnClickListener { dialog, which ->
            if (okListener != null) okListener!!.onOk()
        })

        // A cancel listener adds a Cancel button and handles Back or an outside tap, and both
        // paths call onCancel. This button replaces any set earlier by setShowCancelButton.
        if (cancelListener != null) {
            builder.setNegativeButton(
                R.string.cancelar,
                DialogInterface.OnClickListener { dialog, which -> cancelListener!!.onCancel() }
            ).setOnCancelListener(
                DialogInterface.OnCancelListener { cancelListener!!.onCancel() }
            )
        }

        builder.show()
    }

    fun setShowCancelButton(showCancelButton: Boolean): MessageDialog {
        this.showCancelButton = showCancelButton
        // Passing false adds nothing, but it does not remove a Cancel button added by an earlier
        // true call.
        if (showCancelButton)
            builder.setNegativeButton(
                R.string.cancelar,
                DialogInterface.OnClickListener { dialog, which ->
                    if (cancelListener != null) cancelListener!!.onCancel()
                    onCancelClicked()
                }
            )
        return this
    }

    fun onCancelClicked() {}

    interface CancelListener {
        fun onCancel()
    }

    interface OkListener {
        fun onOk()
    }

    companion object {
        /**
         * The constructor is private, so every instance comes from this factory.
         */
        @JvmStatic
        fun create(activity: Activity): MessageDialog {
            return MessageDialog(activity)
        }
    }
}
