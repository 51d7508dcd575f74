/*
 * Runs the first step of poem composition. It collects a title from the text field and a category
 * from the spinner. On continue, it writes both into the compose bundle received in arguments and
 * passes that bundle to the host activity. The host must implement OnStepOneListener, and the
 * fragment must be built with newInstance so onCreate finds the bundle under COMPOSE_FINAL_BUNDLE.
 * The title watcher keeps title trimmed and the continue button enabled only while the title is
 * non-empty; the watcher is detached in onPause and reattached in onResume.
 */
package ixveria.com.br.meupoema.compose

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.util.toggleKeyboard

class ComposeStepOneFragment : Fragment() {

    private var listener: OnStepOneListener? = null
    private var title: String = ""
    /**
     * Default sent as CATEGORY_LABEL until the spinner reports a selection.
     */
    private var category: String = "Sem categoria"
    /**
     * Set in onCreate only when arguments exist; the continue click reads it, so a fragment
     * created without newInstance throws on that click.
     */
    private lateinit var composeStepOneBundle: Bundle

    /**
     * Each getter looks the view up again through requireView on every access, so these work only
     * while the fragment has a view.
     */
    private val category_picker: Spinner get() = requireView().findViewById(R.id.category_picker)
    private val continue_button: View get() = requireView().findViewById(R.id.continue_button)
    private val poem_title_input: EditText get() = requireView().findViewById(R.id.poem_title_input)

    interface OnStepOneListener {
        fun onStepOneCompleted(stepOneActions: Bundle)
    }


    private val titleWatcher = object : TextWatcher {
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            // Trimming turns a title of only spaces, such as "   ", into an empty string, which
            // keeps the button disabled.
            title = sequence.toString().trim()
            continue_button.isEnabled = title.isNotEmpty()
        }

        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts disabled because the field begins empty and the watcher reacts only to edits.
        continue_button.isEnabled = false
        poem_title_input.addTextChangedListener(titleWatcher)

        setupCategorySpinner()


        continue_button.setOnClickListener {

            // These keys are the ones PoemOverviewFragment reads back when showing the poem.
            composeStepOneBundle.putString("POEM_TITLE", title)
            composeStepOneBundle.putString("CATEGORY_LABEL", category)

            // After onDetach the listener is null, so a click then does nothing.
            listener?.onStepOneCompleted(composeStepOneBundle)
        }
    }

    private fun setupCategorySpinner() {
        val spinnerAdapter = ArrayAdapter.createFromResource(this.requireContext(), R.array.categories, android.R.layout.simple_spinner_dropdown_item)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner: Spinner = category_picker
        spinner.adapter = spinnerAdapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Stores the item's text rather than pos, so CATEGORY_LABEL carries the label from
                // R.array.categories.
                category = category_picker.selectedItem.toString()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

        }
    }

    override fun onPause() {
        super.onPause()
        // Stops title updates while paused; onResume adds the watcher back.
        poem_title_input.removeTextChangedListener(titleWatcher)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnStepOneListener) {
            listener = context
        } else {
            // Failing at attach time means a host without the interface crashes on entry rather
            // than on the first continue click.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws when the arguments hold no nested bundle, which is what happens when
            // newInstance was given null.
            composeStepOneBundle = it.getBundle("COMPOSE_FINAL_BUNDLE")!!
        }
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compose_step_one, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps a single watcher, since onViewCreated attached it already.
        poem_title_input.removeTextChangedListener(titleWatcher)
        poem_title_input.addTextChangedListener(titleWatcher)
        toggleKeyboard(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(composeBundle:Bundle?) =
                ComposeStepOneFragment().apply {
                    arguments = Bundle().apply {
                        putBundle("COMPOSE_FINAL_BUNDLE", composeBundle)
                    }
                }
    }
}
