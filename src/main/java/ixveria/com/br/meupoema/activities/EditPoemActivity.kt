/*
 * Lets the logged-in owner of a poem edit its title, text, category and alignment, and pick
 * profiles to mention. The poem arrives as the "poemObject" extra. onCreate checks the session,
 * the extra and ownership, creates the PoemSubmitter and the loading dialog, and only then calls
 * setupViews. setupViews copies the poem into the title, text, category and alignment fields and
 * attaches listeners that keep those fields in step with the widgets. The send action checks the
 * fields and passes an EditPoemPostBody to updatePoem. The submitter answers through the
 * ProfileSettingsView callbacks: loading, warnings, or showPoemUpdated, which returns the edited
 * poem as RESULT_OK.
 */
package ixveria.com.br.meupoema.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.MentionAdapter
import ixveria.com.br.meupoema.dialog.MentionDialog
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.span.CommentTextHandler
import ixveria.com.br.meupoema.listeners.PoemImageListener
import ixveria.com.br.meupoema.listeners.PoemSelectListener
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.poem.EditPoemPostBody
import ixveria.com.br.meupoema.feed.interaction.PoemSubmitter
import ixveria.com.br.meupoema.callbacks.ProfileSettingsView
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.showLongToast
import ixveria.com.br.meupoema.util.showShortToast

class EditPoemActivity : AppCompatActivity(), PoemSelectListener, PoemImageListener, ProfileSettingsView {

    private var user: SessionUser? = null
    private var mentionAdapter: MentionAdapter? = null
    private var editPresenter: PoemSubmitter? = null
    private var loadingDialog: ProgressAlertDialog? = null
    private var poem: Poem? = null
    private var mentionDialog: MentionDialog? = null
    /**
     * This list is handed to MentionAdapter, and the size checks after addProfile and
     * removeProfile read it, so they rely on the adapter changing this same list.
     */
    private val mentionedProfiles = ArrayList<ProfileData>()
    /**
     * Holds the untrimmed length of the text box and is only used for the "x de 2048" counter.
     */
    private var characterCount = 2048
    /**
     * title, text, category and alignment are working copies; setupViews overwrites them from the
     * poem, so these defaults are replaced before any edit.
     */
    private var title = ""
    private var text = ""
    private var category = "Sem categoria"
    /**
     * Alignment is one of the codes "AC", "AL" or "AR" (center, left, right), which applyAlignment
     * and onAlignClick map to gravity and icons.
     */
    private var alignment = "AC"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_poem)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a session the activity logs out and returns before any field or view is set up.
        if (!UserSession.getInstance().isLoggedIn(this)) {
            LogoutHelper.logout(this)
            return
        }

        user = UserSession.getInstance().getLoggedUser(this)

        val extras = intent.extras
        if (extras != null && extras.containsKey("poemObject")) {

            poem = extras.getParcelable<Poem>("poemObject")

            if (poem == null){
                showShortToast(this, (getString(R.string.extract_poem_for_edit_error)))
                finish()
                return
            }

            val ownerData = poem?.ownerData
            // Only the poem's owner may edit it; a missing owner or a different id closes the
            // screen.
            if (ownerData == null || ownerData.id != user?.id!!) {
                showShortToast(this, (getString(R.string.you_can_not_do_that)))
                finish()
                return
            }

            user = UserSession.getInstance().getLoggedUser(this)

            // The activity is passed twice, once as the context and once as the callback target,
            // so results come back to the show/hide methods below.
            editPresenter = PoemSubmitter(this, this, user!!)
            loadingDialog = ProgressAlertDialog(this)

            // setupViews runs only after poem, user, editPresenter and loadingDialog are set,
            // because it dereferences poem and user.
            setupViews()

            // Returning here skips the finish() below, which handles a missing "poemObject" extra.
            return
        }

        finish()
    }


    private fun setupViews() {

        mentionDialog = MentionDialog(this, user, this)
        mentionDialog!!.setupViews()

        val mentionRecyclerView = findViewById<RecyclerView>(R.id.mention_recycler_view)
        mentionRecyclerView.setHasFixedSize(true)
        mentionRecyclerView.layoutManager = LinearLayoutManager(this,  LinearLayoutManager.HORIZONTAL,false)
        mentionAdapter = MentionAdapter(this, mentionedProfiles, this, supportFragmentManager)
        mentionRecyclerView.adapter = mentionAdapter

        // The !! calls require each of these poem fields to be non-null; a null one throws here.
        category = poem?.categoryLabel!!
        title = poem?.title!!
        text = poem?.text!!
        alignment = poem?.poemAlignment!!

        findViewById<AppCompatEditText>(ViewIds.compose_poem_title).setText(title)

        findViewById<AppCompatEditText>(ViewIds.compose_poem_title).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val input = s.toString()
                // The title is stored trimmed, so "  Ode " becomes "Ode", and the send check at
                // the length test counts trimmed characters.
                title = input.trim()
            }

        })


        findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).setText(text)
        val charactersAvailableTextView = findViewById<TextView>(ViewIds.character_count_text_view)
        // Shows the starting count before any typing; a 150-character poem shows "150 de 2048".
        charactersAvailableTextView.text = String.format("%s de 2048", findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).length())

        findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The counter uses the raw length while text is stored trimmed, so "  abc  " shows
                // 7 but saves "abc".
                characterCount = charSequence.length
                charactersAvailableTextView.text = String.format("%s de 2048", characterCount)
                text = charSequence.toString().trim()
            }

            override fun afterTextChanged(editable: Editable) {
                // Spans are parsed again over the whole editable after every change.
                CommentTextHandler.parseSpan(this@EditPoemActivity, editable.toString(), editable)
            }

        })

        val edittext = findViewById<EditText>(ViewIds.compose_poem_edit_text)

        // This fires on every layout pass. While the keyboard is open, the mention and category
        // containers are hidden; once it closes, they return and both fields lose focus.
        edittext.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {

                val mEditText: AppCompatEditText? = findViewById(ViewIds.compose_poem_edit_text)

                if (AppUtils.isKeyboardVisible(mEditText!!.rootView)) {
                    findViewById<LinearLayout>(ViewIds.mention_container).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.categoryLayoutContainer).visibility = View.GONE
                }

                else {

                    // The mention row comes back only when at least one profile is mentioned.
                    if (mentionedProfiles.size > 0)
                        findViewById<LinearLayout>(ViewIds.mention_container).visibility = View.VISIBLE

                    findViewById<LinearLayout>(ViewIds.categoryLayoutContainer).visibility = View.VISIBLE

                    findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).clearFocus()
                    findViewById<AppCompatEditText>(ViewIds.compose_poem_title).clearFocus()

                }

            }

        })


        // Categories

        val categories = resources.getStringArray(R.array.categories)

        // This list serves only to find the spinner index of the poem's current category.
        val list = listOf(*categories)

        val dataAdapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_dropdown_item)

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        val mSpinner = findViewById<Spinner>(ViewIds.category_picker)

        mSpinner.adapter = dataAdapter

        mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The category is read from the spinner's selected item as text, not from the
                // position.
                category = findViewById<Spinner>(ViewIds.category_picker).selectedItem.toString()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}

        }


        // This runs after the listener is attached. A matching label selects that index; if
        // several labels match, the last one wins, and if none match, no selection call is made.
        list.forEachIndexed { index, text ->

            if (text == poem?.categoryLabel) {
                findViewById<Spinner>(ViewIds.category_picker).setSelection(index)
            }

        }

        val audioUrl = poem?.audioUrl

        // Poems that carry an audio recording keep their text locked
        findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).isEnabled = audioUrl.isNullOrEmpty()

        // Align

        applyAlignment()

        val mAlignImg = findViewById<ImageView>(ViewIds.move_poem_align)
        mAlignImg.setOnClickListener { onAlignClick(mAlignImg) }

    }

    // Cycles the alignment: center -> left -> right -> center
    private fun onAlignClick(view: ImageView) {

        // Each click advances one step and changes the icon to the new alignment; a code outside
        // the three known ones matches no branch, so the click does nothing.
        when (alignment) {

            "AC" -> {

                view.setImageResource(R.drawable.ic_format_align_left)
                alignment = "AL"
                findViewById<EditText>(ViewIds.compose_poem_edit_text).gravity = Gravity.START or Gravity.TOP
            }

            "AL" -> {

                view.setImageResource(R.drawable.ic_format_align_right)
                alignment = "AR"
                findViewById<EditText>(ViewIds.compose_poem_edit_text).gravity = Gravity.END or Gravity.TOP
            }

            "AR" -> {

                view.setImageResource(R.drawable.ic_format_align_center)
                alignment = "AC"
                findViewById<EditText>(ViewIds.compose_poem_edit_text).gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP

            }

        }

    }

    /**
     * Sets the icon and gravity from the current code without changing it; an unknown code leaves
     * both as they are.
     */
    private fun applyAlignment() {

        when (alignment) {

            "AC" -> {
                findViewById<ImageView>(ViewIds.move_poem_align).setImageResource(R.drawable.ic_format_align_center)
                findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            }

            "AL" -> {
                findViewById<ImageView>(ViewIds.move_poem_align).setImageResource(R.drawable.ic_format_align_left)
                findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).gravity = Gravity.START or Gravity.TOP
            }

            "AR" -> {
                findViewById<ImageView>(ViewIds.move_poem_align).setImageResource(R.drawable.ic_format_align_right)
                findViewById<AppCompatEditText>(ViewIds.compose_poem_edit_text).gravity = Gravity.END or Gravity.TOP
            }

        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_poem, menu)
        return true
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending submission and dismisses the dialog so neither outlives the
        // activity.
        editPresenter?.cancel()
        loadingDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.action_tag_friend -> {
                // mentionDialog is created in setupViews, which has run by the time the menu is
                // usable.
                mentionDialog!!.show()
                true
            }

            R.id.action_send -> {

                // The trimmed text must have at least 20 characters; 19 shows the alert and sends
                // nothing.
                if (text.length < 20 || text.isEmpty()) {
                    showLongToast(this@EditPoemActivity, getString(R.string.write_a_large_poem_alert))
                    return true
                }

                // A trimmed title of 0 or 1 characters is rejected; "Ab" passes.
                if (title.length <=1) {
                    showLongToast(this@EditPoemActivity, getString(R.string.write_a_large_poem_title_alert))
                    return true
                }

                // When text, title, category and alignment all match the original and audioUrl is
                // null, an "edit first" alert is shown. A poem whose audioUrl is not null passes
                // this check even when unchanged.
                if (poem?.text == text && poem?.title == title && poem?.categoryLabel == category) {

                    if (poem?.poemAlignment == alignment && poem?.audioUrl == null) {
                        showLongToast(this@EditPoemActivity, getString(R.string.edit_poem_first_alert))
                        return true
                    }

                }

                // The body takes the poem id plus the current working values.
                val body = EditPoemPostBody(poem?.id!!, title, text, category, alignment)

                // The outcome comes back through showProfileEditLoading, showProfileEditWarning,
                // showAvatarError or showPoemUpdated.
                editPresenter?.updatePoem(body)

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    // Mentions

    override fun onMentionClicked(profileData: ProfileData) {

        // Removing the last mentioned profile hides the mention row.
        mentionAdapter!!.removeProfile(profileData)

        if (mentionedProfiles.size <= 0)
            findViewById<LinearLayout>(ViewIds.mention_container).visibility = View.GONE

    }

    override fun onProfileClicked(profileData: ProfileData, view: View) {
        mentionAdapter!!.addProfile(profileData)

        // The row is shown once a profile is added, unless it is already visible.
        if (mentionedProfiles.size > 0 && findViewById<LinearLayout>(ViewIds.mention_container).visibility != View.VISIBLE)
            findViewById<LinearLayout>(ViewIds.mention_container).visibility = View.VISIBLE

    }
    // Presenter Override

    override fun showPoemSent(message: String) {

    }

    override fun showProfileEditMessage(message: String) {

    }


    override fun hideProfileEditLoading() {
        // Only dismisses the dialog; the fields disabled at loading are re-enabled by the warning
        // and error callbacks.
        loadingDialog?.dismiss()
    }

    override fun showSettingsSaveError(message: String) {

    }

    override fun showProfileEditLoading() {
        // Both fields are locked while a request is pending, and the dialog cannot be cancelled,
        // so values cannot change mid-send.
        findViewById<EditText>(ViewIds.compose_poem_edit_text).isEnabled = false
        findViewById<EditText>(ViewIds.compose_poem_title).isEnabled = false
        loadingDialog?.setTitle(getString(R.string.sending_info_text))
        loadingDialog?.setCancelable(false)
        loadingDialog?.show()
    }

    override fun showAudioPoemSent(message: String) {


    }

    override fun showProfileEditWarning(message: String) {

        // The text stays locked for audio poems, as when the screen opened.
        findViewById<EditText>(ViewIds.compose_poem_edit_text).isEnabled = poem?.audioUrl.isNullOrEmpty()
        // The title is always unlocked again after a warning.
        findViewById<EditText>(ViewIds.compose_poem_title).isEnabled = true

        showShortToast(this, message)

    }

    override fun showPoemUpdated(message: String) {

        // On success the working values are copied into the poem and returned under the same
        // "poemObject" key, so the caller can replace its copy; with no poem, the screen just
        // closes without a result.
        if (poem != null) {

            poem!!.text = text
            poem!!.title = title
            poem!!.categoryLabel = category
            poem!!.poemAlignment = alignment

            val returnIntent = Intent()
            returnIntent.putExtra("poemObject", poem)
            setResult(Activity.RESULT_OK, returnIntent)

        }

        finish()

        showShortToast(this, message)

    }

    override fun showAvatarError(message: String) {
        // The text stays locked for audio poems, as when the screen opened.
        findViewById<EditText>(ViewIds.compose_poem_edit_text).isEnabled = poem?.audioUrl.isNullOrEmpty()
        // The title is always unlocked again after this error.
        findViewById<EditText>(ViewIds.compose_poem_title).isEnabled = true

        showShortToast(this, message)

    }

    override fun showBioError(message: String) {

    }

    override fun showUsernameError(message: String) {

    }


}
