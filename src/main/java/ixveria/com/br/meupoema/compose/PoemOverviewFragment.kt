/*
 * Runs the final review step of poem composition. It reads the title, text, category and alignment
 * stored in the compose bundle and shows the title and text on a card, aligned through
 * GravityMapper. When all four values are present, continue builds a ComposePoemPostBody and hands
 * it to the host's OnPoemConfirmedListener. The bundle arrives in arguments under
 * COMPOSE_FINAL_BUNDLE via newInstance, and onAttach throws unless the host activity implements
 * the listener. Values are read once in onViewCreated, so later changes to the bundle appear only
 * after the view is recreated.
 */
package ixveria.com.br.meupoema.compose

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.poem.ComposePoemPostBody
import ixveria.com.br.meupoema.util.GravityMapper

class PoemOverviewFragment : Fragment() {

    private var listener: OnPoemConfirmedListener? = null
    private var composeBundle: Bundle? = null

    private val card_poem_title: TextView get() = requireView().findViewById(R.id.card_poem_title)
    private val card_poem_text: TextView get() = requireView().findViewById(R.id.card_poem_text)
    private val continue_button: View get() = requireView().findViewById(R.id.continue_button)


    interface OnPoemConfirmedListener {
        fun onPoemConfirmed(poem: ComposePoemPostBody)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title: String? = composeBundle?.getString("POEM_TITLE", null)
        val text: String? = composeBundle?.getString("POEM_TEXT", null)
        val category: String? = composeBundle?.getString("CATEGORY_LABEL", null)
        // AC is used only when the key is absent; if composeBundle is null the whole expression is
        // null and toGravity receives null.
        val poemAlignment : String? = composeBundle?.getString("POEM_ALIGNMENT", "AC")
        val poemAlignmentGravity : Int = GravityMapper.toGravity(poemAlignment)

        card_poem_title.text = title
        card_poem_text.text = text

        // Title and text share one gravity, so both align the same way.
        card_poem_title.setGravity(poemAlignmentGravity)
        card_poem_text.setGravity(poemAlignmentGravity)

        // Any missing value disables continue and leaves no click listener attached; poemAlignment
        // is null only when composeBundle is null or the key holds null.
        if (title!= null && text!= null && category!= null && poemAlignment!=null){
            continue_button.setOnClickListener{
                val postBody : ComposePoemPostBody = ComposePoemPostBody(title, text, category, textAlignment=poemAlignment)
                // After onDetach the listener is null and the click does nothing.
                listener?.onPoemConfirmed(poem = postBody)
            }

            continue_button.isEnabled = true

        }else{
            continue_button.isEnabled = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPoemConfirmedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Throws when the arguments lack the nested bundle; with no arguments at all,
            // composeBundle stays null and continue stays disabled.
            composeBundle = it.getBundle("COMPOSE_FINAL_BUNDLE")!!
        }
        UserSession.getInstance().getLoggedUser(context)
    }

    override fun onCreateView(
            inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_compose_text_overview, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(composeBundle: Bundle) =
                PoemOverviewFragment().apply {
                    arguments = Bundle().apply {
                        putBundle("COMPOSE_FINAL_BUNDLE", composeBundle)
                    }
                }
    }
}
