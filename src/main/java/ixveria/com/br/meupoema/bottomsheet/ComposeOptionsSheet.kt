/*
 * Shows a bottom sheet that asks the user to pick text or audio for a new post, and reports the
 * choice through listener interfaces. The caller sets the text, audio and optional dismiss
 * listeners, then calls showSheet. That method either brings an existing back stack entry to the
 * top or shows the sheet. Once the view exists, each button calls its listener and then dismisses
 * the sheet. Every dismissal then reaches onDismiss, which notifies the dismiss listener. When the
 * dialog is shown, the shared ComposeSheetExpander opens the sheet fully expanded.
 */
package ixveria.com.br.meupoema.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds

class ComposeOptionsSheet : BottomSheetDialogFragment() {

    private var textListener: ComposeTextListener? = null
    private var audioListener: ComposeAudioListener? = null
    private var dismissListener: ComposeDismissListener? = null

    /**
     * Scans the back stack by entry name and returns true on the first entry whose name equals
     * tag.
     */
    private fun hasBackStackEntry(fragmentManager: FragmentManager, tag: String): Boolean {
        // With an empty back stack the range is 0..-1, which is empty, so the method returns
        // false.
        for (entry in 0..fragmentManager.backStackEntryCount - 1) {
            val fragmentTag = fragmentManager.getBackStackEntryAt(entry).name
            if (tag == fragmentTag) {
                return true
            }
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = requireView().findViewById<TextView>(ViewIds.title)
        title.setText(getString(R.string.como_deseja_publicar))

        // The text and audio listeners are both required, so the sheet closes itself when either
        // is missing; the dismiss listener is optional.
        if (textListener == null || audioListener == null)
            dismissAllowingStateLoss()

        val closeView = requireView().findViewById<ImageView>(ViewIds.close_button)
        closeView.setOnClickListener {
            dismiss()
        }

        val textButton = requireView().findViewById<Button>(ViewIds.text_button)
        textButton.setOnClickListener {
            // The listener runs before dismiss, so onTextSelected always comes before the dismiss
            // listener's onDismissed.
            this.textListener?.onTextSelected()
            dismiss()
        }

        val audioButton = requireView().findViewById<Button>(ViewIds.audio_button)
        audioButton.setOnClickListener {
            this.audioListener?.onAudioSelected()
            dismiss()
        }
    }

    fun setAudioListener(onComposeAudioEventListener: ComposeAudioListener) {
        this.audioListener = onComposeAudioEventListener
    }

    fun setTextListener(onComposeTextEventListener: ComposeTextListener) {
        this.textListener = onComposeTextEventListener
    }

    fun setDismissListener(onDismissEventListener: ComposeDismissListener) {
        this.dismissListener = onDismissEventListener
    }

    /**
     * Does nothing if the fragment is already added or visible; manager and tag must be non-null
     * or this throws.
     */
    fun showSheet(manager: FragmentManager?, tag: String?) {
        if (isAdded || isVisible)
            return

        if (hasBackStackEntry(manager!!, tag!!))
            // Flag 0 pops only the entries above the one named tag, leaving that entry on top
            // rather than adding a second sheet.
            manager.popBackStack(tag, 0)
        else
            show(manager, tag)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_compose_options, container, false)
        onCancel(dialog!!)
        // The shared stateless expander is set before the dialog is shown, so the sheet opens
        // expanded rather than peeking.
        dialog?.setOnShowListener(ComposeSheetExpander.instance)
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after super, for every dismissal: the close button, a text or audio choice, or a
        // self-dismiss for missing listeners.
        dismissListener?.onDismissed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
