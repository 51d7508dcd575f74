/*
 * Runs the second compose step: it takes a draft bundle nested in the fragment arguments, shows
 * the poem text in an editor whose gravity follows a two-letter alignment code, and keeps a
 * character counter in step with typing. Each text change and each alignment change writes the
 * text and alignment back into that same bundle and passes it to the host through
 * onPoemDraftUpdated. The continue button checks the text and title lengths before handing the
 * bundle to onPoemComplete. The host activity must implement ComposeStepTwoListener, and the
 * lateinit bundle must be set from the arguments before sendPoemBundle runs.
 */
package ixveria.com.br.meupoema.compose

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.toggleKeyboard

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [ComposeStepTwoFragment.ComposeStepTwoListener] interface
 * to handle interaction events.
 *
 */
class ComposeStepTwoFragment : Fragment() {

    private var poemTitle: String = ""
    private var poemText: String = ""
    /**
     * Alignment code, one of "AC", "AL" or "AR"; applyAlignment and cycleAlignment ignore any
     * other value, leaving the icon and gravity unchanged.
     */
    private var alignment: String = "AC"
    /**
     * Counter value, taken from the untrimmed text length, so trailing spaces count here even
     * though poemText is trimmed.
     */
    private var charCount = 2048

    private var listener: ComposeStepTwoListener? = null
    private lateinit var composeStepTwoBundle: Bundle

    /**
     * These getters call findViewById on each access through requireView(), so they throw if used
     * before onCreateView returns a view or after it is destroyed.
     */
    private val character_count_text_view: TextView get() = requireView().findViewById(R.id.character_count_text_view)
    private val compose_poem_edit_text: EditText get() = requireView().findViewById(R.id.compose_poem_edit_text)
    private val continue_button: View get() = requireView().findViewById(R.id.continue_button)
    private val ivBtnAlign: ImageView get() = requireView().findViewById(R.id.ivBtnAlign)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resources.getStringArray(R.array.text_align_list)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_compose_step_two, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // Needs a non-null bundle under this key, as newInstance puts it; this same object is
            // later written to and passed to the listener.
            composeStepTwoBundle = it.getBundle("COMPOSE_FINAL_BUNDLE")!!

            val title = composeStepTwoBundle.getString("POEM_TITLE")
            val text = composeStepTwoBundle.getString("POEM_TEXT")
            val align = composeStepTwoBundle.getString("POEM_ALIGNMENT")

            if (title != null) {
                poemTitle = title
            }

            if (text != null) {
                poemText = text
                // The counter starts at the stored length, e.g. a 35-character draft shows "35 de
                // 2048".
                charCount = text.length
            }

            if (align != null) {
                alignment = align
                applyAlignment()
            }

            character_count_text_view.text = String.format("%s de 2048", charCount)
        }

        compose_poem_edit_text.setText(poemText)
        // Spans are applied to the editor's own Editable, so markup in the restored text is styled
        // before any typing.
        CommentTextHandler.parseSpan(
            compose_poem_edit_text.context,
            compose_poem_edit_text.text.toString(),
            compose_poem_edit_text.text
        )
        // Removing before adding keeps a single registration when the view is recreated; onStart
        // repeats the pair for the same reason.
        compose_poem_edit_text.removeTextChangedListener(textWatcher)
        compose_poem_edit_text.addTextChangedListener(textWatcher)

        ivBtnAlign.setOnClickListener(AlignButtonClickListener(ivBtnAlign, this))

        continue_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Trimmed text shorter than 20 characters shows an alert instead of continuing; 19
                // characters block, 20 pass.
                if (poemText.length < 20 || poemText.count() == 0)
                    showLongToast(getString(R.string.write_a_large_poem_alert))
                else {

                    // The title needs at least two characters; it comes only from the arguments,
                    // since nothing here edits it.
                    if (poemTitle.length <= 1)
                        showLongToast(getString(R.string.write_a_large_poem_title_alert))
                    else {
                        // Writes the latest text and alignment into the bundle first, so
                        // onPoemComplete receives the current draft.
                        sendPoemBundle()
                        listener?.onPoemComplete(composeStepTwoBundle)
                    }
                }
            }
        })

        // Runs even without a stored alignment, so the default "AC" still sets the centered icon
        // and gravity.
        applyAlignment()
        continue_button.isEnabled = poemText.isNotEmpty()

    }

    private fun applyAlignment() {
        when (alignment) {
            "AC" -> {
                ivBtnAlign.setImageResource(R.drawable.ic_format_align_center)
                compose_poem_edit_text.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            "AL" -> {
                ivBtnAlign.setImageResource(
                    R.drawable.ic_format_align_left
                )
                compose_poem_edit_text.gravity = Gravity.TOP or Gravity.START
            }
            "AR" -> {
                ivBtnAlign.setImageResource(R.drawable.ic_format_align_right)
                compose_poem_edit_text.gravity = Gravity.TOP or Gravity.END
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting Context is used as the listener; any other host makes attaching throw.
        if (context is ComposeStepTwoListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    private fun sendPoemBundle() {
        // The title is not written here; the bundle keeps whatever title it already held.
        composeStepTwoBundle.run {
            putString("POEM_TEXT", poemText)
            putString("POEM_ALIGNMENT", alignment)
        }

        listener?.onPoemDraftUpdated(composeStepTwoBundle)
    }

    /**
     * Shared entry point for AlignButtonClickListener and the text watcher, both pushing the full
     * draft to the host.
     */
    internal fun notifyPoemChanged() {
        sendPoemBundle()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onStart() {
        super.onStart()
        compose_poem_edit_text.removeTextChangedListener(textWatcher)
        compose_poem_edit_text.addTextChangedListener(textWatcher)
    }

    override fun onStop() {
        super.onStop()
        // While stopped, edits do not trigger draft updates; onStart attaches the watcher again.
        compose_poem_edit_text.removeTextChangedListener(textWatcher)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        toggleKeyboard()
    }

    interface ComposeStepTwoListener {
        fun onPoemDraftUpdated(composeBundle: Bundle?)
        fun onPoemComplete(composeBundle: Bundle?)
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            CommentTextHandler.parseSpan(context, s.toString(), s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // poemText is trimmed but charCount on the next line is not; "abc  " gives poemText
            // "abc" and a count of 5.
            poemText = s.toString().trim()
            charCount = s!!.count()
            character_count_text_view.text = String.format("%s de 2048", charCount)
            // Each keystroke sends the whole draft to the host through onPoemDraftUpdated.
            notifyPoemChanged()
            continue_button.isEnabled = poemText.count() > 0
        }
    }


    /**
     * Cycles AC to AL to AR and back to AC, changing icon, stored code and editor gravity
     * together; an unknown code stays as it is.
     */
    private fun cycleAlignment(ivBtnAlign: ImageView) {
        when (alignment) {
            "AC" -> {
                ivBtnAlign.setImageResource(R.drawable.ic_format_align_left)
                alignment = "AL"
                compose_poem_edit_text.gravity = Gravity.TOP or Gravity.START
            }
            "AL" -> {
                ivBtnAlign.setImageResource(R.drawable.ic_format_align_right)
                alignment = "AR"
                compose_poem_edit_text.gravity = Gravity.TOP or Gravity.END
            }
            "AR" -> {
                ivBtnAlign.setImageResource(R.drawable.ic_format_align_center)
                alignment = "AC"
                compose_poem_edit_text.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
        }
    }

    internal fun toggleAlignment(ivBtnAlign: ImageView) {
        cycleAlignment(ivBtnAlign)
    }

    companion object {

        /**
         * Wraps the caller's draft under "COMPOSE_FINAL_BUNDLE", the key onViewCreated reads it
         * back from.
         */
        fun newInstance(composeBundle: Bundle?): ComposeStepTwoFragment {
            val fragment = ComposeStepTwoFragment()
            val args = Bundle()
            args.putBundle("COMPOSE_FINAL_BUNDLE", composeBundle)
            fragment.arguments = args
            return fragment
        }
    }

}
