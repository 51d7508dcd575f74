/*
 * Lets the user share a poem from a bottom sheet, either as plain text through AppUtils or as an
 * image of the card view given to the constructor. The card path runs in steps: the button checks
 * write permission, then asks the presenter for a save directory. The presenter's callbacks then
 * show progress, save the card and finally share the image. The presenter and progress dialog are
 * built in onCreateView and released in onDestroy.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.feed.ShareCardPresenter
import ixveria.com.br.meupoema.callbacks.ContentCallbacks
import ixveria.com.br.meupoema.util.AppUtils

/**
 * Reports the presenter's save progress and results back to this sheet through ContentCallbacks.
 * A sheet restored by the system has no card view, and its card share closes the sheet.
 */
class ShareOptionsSheet(private val itemView: View? = null) : BottomSheetDialogFragment(), ContentCallbacks {
    private lateinit var titleTV: TextView
    private lateinit var closeBTN: ImageView
    private lateinit var sharePoemBTN: Button
    private lateinit var shareCardBTN: Button
    /**
     * Set in onCreateView, so the callbacks that read it must only run after the view is created.
     */
    private lateinit var poem: Poem

    /**
     * Both are null until onCreateView runs, and the safe calls let callbacks and onDestroy run
     * without them.
     */
    private var presenter: ShareCardPresenter? = null
    private var progressDialog: ProgressAlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.bottom_sheet_share_options, container, false)
        titleTV = view.findViewById(R.id.title)
        closeBTN = view.findViewById(R.id.close_button)
        sharePoemBTN = view.findViewById(R.id.btn_share_poem_text)
        shareCardBTN = view.findViewById(R.id.btn_share_poem_card)

        presenter = ShareCardPresenter(requireContext(), this)

        progressDialog = ProgressAlertDialog(requireActivity()).apply {
            setTitle(R.string.saving_image_alert_title)
        }

        // The "poem" argument must be set before the sheet is shown, since a missing value fails
        // this non-nullable cast.
        poem = arguments?.get("poem") as Poem
        titleTV.text = getString(R.string.como_deseja_compartilhar)

        sharePoemBTN.setOnClickListener {
            AppUtils.sharePoem(context, poem)
            dismiss()
        }
        shareCardBTN.setOnClickListener {
            // If the permission check fails, the directory step is skipped for this click.
            if (AppUtils.checkWriteStoragePermission(activity)) {
                presenter?.ensureSaveDirectory()
            }
        }
        closeBTN.setOnClickListener { dismiss() }

        onCancel(dialog!!)
        dialog?.setOnShowListener(ExpandOnShowListener())

        return view
    }

    override fun onCardImageSaved() {
        dismiss()
        // The sheet closes before the presenter shares the image, and a null poem title throws
        // here.
        presenter?.shareCardImage(poem.title!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
        progressDialog?.dismiss()
    }

    // Opens the sheet fully expanded as soon as it is shown.
    private class ExpandOnShowListener : DialogInterface.OnShowListener {
        override fun onShow(di: DialogInterface?) {
            val d = di as BottomSheetDialog
            // If the dialog has no design_bottom_sheet view, the non-null assertion below throws.
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet)

            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onSaveProfileCardImageError() {}

    override fun onSaveDirectoryError() {
        Toast.makeText(context, R.string.error_when_create_image_dir_msg, Toast.LENGTH_SHORT).show()
    }

    override fun onCardImageSaveEnded() {
        progressDialog?.dismiss()
    }

    override fun onSaveDirectoryReady() {
        // The given view must be a CardView, or the cast throws before saving starts.
        itemView?.let { presenter?.saveCardImageWithoutMenu(it as CardView) } ?: dismiss()
    }

    override fun onCardImageSaving() {
        // The progress dialog is shown here and hidden in onCardImageSaveEnded and onDestroy, so it
        // cannot outlive the sheet.
        progressDialog?.show()
    }

    override fun onProfileCardImageSaved() {
    }

    override fun onSaveCardImageError() {
    }
}
