/*
 * Edits one stored poem draft, chosen by the `draftId` intent extra, and lets the user save it
 * locally or publish it. `onCreate` checks the session, creates the submitter and the loading
 * dialog, binds the views and registers a `DraftObserver` on the view model's draft `LiveData`.
 * Each non-null draft the observer receives fills the title, text, category and alignment.
 * Publishing goes in stages: `publishPoem` validates the input, sets `publishing` and saves. The
 * observer's next delivery opens the confirmation dialog. `PoemSubmitter` then reports success
 * through `showPoemSent`, which deletes the draft and opens the success screen.
 */
package ixveria.com.br.meupoema.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.callbacks.ProfileSettingsView
import ixveria.com.br.meupoema.dialog.ProgressAlertDialog
import ixveria.com.br.meupoema.draft_room_implementation.DraftViewModel
import ixveria.com.br.meupoema.feed.interaction.PoemSubmitter
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.Draft
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.models.poem.ComposePoemPostBody
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.util.Navigator
import ixveria.com.br.meupoema.util.showShortToast

class DraftWriterActivity : AppCompatActivity(), ProfileSettingsView {

	/*
	References to views
	 */
	private var titleEditText: EditText? = null
	private var poemEditText: EditText? = null
	private var characterCountView: TextView? = null
	private var categorySpinner: Spinner? = null

	/*
	Other variables
	 */
	private var draftId = -1
	/**
	 * Starts at 2048 and is replaced by the text length on every change to the poem field; nothing
	 * here stops input beyond 2048.
	 */
	private var characterCount = 2048
	/**
	 * Set by the exit dialog's positive button so that the next `onBackPressed` closes the screen
	 * without comparing against the draft again.
	 */
	private var leaving = false
	private var draft: Draft? = null
	private var category = "Sem categoria"
	private var viewModel: DraftViewModel? = null
	/**
	 * Holds one of `"AC"`, `"AL"` or `"AR"`, which `setAlignmentIcon` and `cycleAlignment` turn
	 * into gravity. It is sent with both the save and the publish body.
	 */
	private var textAlignment = "AC"
	/**
	 * True after `publishPoem` and false after a plain save. `DraftObserver` reads it to decide
	 * whether to show the publish confirmation.
	 */
	private var publishing = false
	private var presenter: PoemSubmitter? = null
	private var loadingDialog: ProgressAlertDialog? = null
	private var account: SessionUser? = null

	/*
	Overriding methods for Activity lifecycle
	 */

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_draft_writer)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		viewModel = ViewModelProvider(this).get(DraftViewModel::class.java)

		if (intent.hasExtra("draftId")) {
			draftId = intent.getIntExtra("draftId", draftId)
		} else {
			Toast.makeText(this, R.string.draft_writer_error_when_recover_draft_info, Toast.LENGTH_SHORT).show()
			finish()
		}

		// A missing session triggers logout and returns before any view is bound, so the view
		// fields stay null on that path.
		if (!UserSession.getInstance().isLoggedIn(this)) {
			LogoutHelper.logout(this)

			return
		}

		account = UserSession.getInstance().getLoggedUser(this)

		// `account` is non-null here because the logged-in check above has passed.
		presenter = PoemSubmitter(this, this, account!!)
		loadingDialog = ProgressAlertDialog(this)

		findViews()
		setupListeners()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_draft_writer, menu)

		return true
	}

	override fun onDestroy() {
		super.onDestroy()
		// Asks the submitter to cancel its pending work and removes the loading dialog before the
		// activity goes away.
		presenter?.cancel()
		loadingDialog?.dismiss()
	}

	override fun onBackPressed() {
		if (!leaving) {
			// Leaving without a prompt is allowed when no draft has loaded yet, or when both text and
			// title equal the stored draft.
			if (draft == null || poemEditText!!.text.toString() == draft!!.text && titleEditText!!.text.toString() == draft!!.title) {
				super.onBackPressed()
			} else {
				confirmExit()
			}
		} else {
			super.onBackPressed()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// The toolbar arrow uses the same unsaved-changes rule as the back key. It returns
			// true because the activity handles the press itself.
			android.R.id.home -> {
				if (!leaving) {
					if (draft == null || poemEditText!!.text.toString() == draft!!.text && titleEditText!!.text.toString() == draft!!.title) {
						onBackPressed()
					} else {
						confirmExit()
					}
				} else {
					onBackPressed()
				}

				return true
			}
			R.id.action_publish_draft -> {
				publishPoem()

				true
			}
			R.id.action_save_draft -> {
				// Cleared so that this save's next observer delivery does not open the publish
				// dialog.
				publishing = false
				saveDraft()

				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}


	/*
	Private utils
	 */


	private fun setAlignmentIcon() {
		// Brings the button icon and the poem field's gravity in line with `textAlignment`. An
		// unknown code leaves both as they are.
		when(textAlignment){
			"AC" -> {
				findViewById<ImageView>(ViewIds.alignmentButton).setImageResource(R.drawable.ic_format_align_center)
				findViewById<AppCompatEditText>(ViewIds.draftPoemEditText).gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
			}
			"AL" -> {
				findViewById<ImageView>(ViewIds.alignmentButton).setImageResource(R.drawable.ic_format_align_left)
				findViewById<AppCompatEditText>(ViewIds.draftPoemEditText).gravity = Gravity.TOP or Gravity.START
			}
			"AR" -> {
				findViewById<ImageView>(ViewIds.alignmentButton).setImageResource(R.drawable.ic_format_align_right)
				findViewById<AppCompatEditText>(ViewIds.draftPoemEditText).gravity = Gravity.TOP or Gravity.END
			}
		}
	}

	private fun setupListeners() {
		poemEditText!!.addTextChangedListener(object : TextWatcher {
			@SuppressLint("SetTextI18n")
			override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
				characterCount = charSequence.length
				// With 20 characters typed, the label reads "20 de 2048".
				characterCountView!!.text = "$characterCount de 2048"
			}

			override fun afterTextChanged(editable: Editable) {}
			override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
		})

		categorySpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// `category` keeps its default until the spinner reports a selection.
				category = categorySpinner!!.selectedItem.toString()
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}

		//Mount categories' spinner
		val adapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_dropdown_item)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		categorySpinner!!.adapter = adapter

		// Bound to this activity's lifecycle, so deliveries stop when it is destroyed.
		viewModel!!.getDraftById(draftId).observe(this, DraftObserver(this))
	}

	private fun findViews() {
		titleEditText = findViewById(R.id.draft_poem_title)
		poemEditText = findViewById(R.id.draft_poem_edit_text)
		characterCountView = findViewById(R.id.character_count_text_view)
		categorySpinner = findViewById(R.id.category_picker)
	}

	/**
	 * Shows confirmation dialog if there are unsaved changes.
	 */
	private fun confirmExit() {
		// Closes without a dialog when nothing differs from the draft. This relies on `draft`
		// being non-null, which every caller checks first.
		if (poemEditText!!.text.toString() == draft!!.text && titleEditText!!.text.toString() == draft!!.title) {
			return
		}

		val builder = androidx.appcompat.app.AlertDialog.Builder(this)

		//Build dialog
		builder.setTitle(getString(R.string.exiting_from_compose_alert_title))
		builder.setMessage(getString(R.string.exiting_from_compose_alert_message))
		builder.setPositiveButton(getString(R.string.Sair)) { _, _ ->
			leaving = true
			// With `leaving` now true, this call skips the comparison and finishes the activity.
			onBackPressed()
		}
		builder.setNegativeButton(getString(R.string.Continuar)) { _, _ ->
			leaving = false
		}

		builder.create()
		builder.show()
	}

	/**
	 * Listener for the Cancel button that does nothing; the dialog still dismisses itself on the
	 * click.
	 */
	private object NoOpClickListener : DialogInterface.OnClickListener {
		override fun onClick(dialog: DialogInterface?, which: Int) {}
	}

	/**
	 * Shows confirmation dialog for publishing the draft.
	 */
	private fun showPublishDialog() {
		val builder = androidx.appcompat.app.AlertDialog.Builder(this)

		//Build dialog
		builder.setTitle(getString(R.string.publish_draft_now_alert_title))
		builder.setMessage(getString(R.string.publish_draft_now_alert_message) + getString(R.string.Tem_certeza))
		// The body is built from the current field contents and `textAlignment`, not from the
		// stored draft.
		builder.setPositiveButton(getString(R.string.publicar)) { _, _ ->
			presenter?.submitPoem(ComposePoemPostBody(titleEditText!!.text.toString(),
					poemEditText!!.text.toString(),
					category,
					textAlignment))
		}
		builder.setNegativeButton(getString(R.string.cancelar), NoOpClickListener)

		builder.create()
		builder.show()
	}


	/**
	 * Validates poem text and title, informing the user when they are too short.
	 *
	 * If they are valid the draft is saved and flagged for publishing.
	 */
	private fun publishPoem() {
		// A poem needs at least 20 characters and a title at least 2. For example, a 19-character
		// poem gets the poem warning. A 20-character poem with a 1-character title gets the title
		// warning.
		if (poemEditText!!.text.length < 20 || poemEditText!!.text.isEmpty()) {
			Toast.makeText(this, R.string.write_a_large_poem_alert, Toast.LENGTH_LONG).show()
		} else if (titleEditText!!.text.length <= 1) {
			Toast.makeText(this, R.string.write_a_large_poem_title_alert, Toast.LENGTH_LONG).show()
		} else {
			// Publishing is not submitted directly. The draft is saved first, and the dialog waits
			// for the observer.
			publishing = true

			saveDraft()
		}
	}


	private fun saveDraft() {
		// Nothing to save into until the observer has delivered the draft.
		draft ?: return
		// Updating the in-memory draft means the back-key comparison afterwards treats the saved
		// text as unchanged.
		draft!!.title = titleEditText!!.text.toString()
		draft!!.text = poemEditText!!.text.toString()
		draft!!.category = category

		// The alignment goes straight to the view model, while `draft.textAlignment` in memory
		// stays as it was last delivered.
		viewModel!!.updateDraft(draft!!.title, draft!!.text, draft!!.category, draftId, textAlignment)
	}

	/**
	 * Rotates `AC` to `AL` to `AR` and back to `AC`, changing the icon, the stored code and the
	 * field gravity together.
	 */
	private fun cycleAlignment(alignView: ImageView) {
		when(textAlignment){
			"AC" -> {
				alignView.setImageResource(R.drawable.ic_format_align_left)
				textAlignment = "AL"
				findViewById<AppCompatEditText>(ViewIds.draftPoemEditText).gravity = Gravity.TOP or Gravity.START
			}
			"AL" -> {
				alignView.setImageResource(R.drawable.ic_format_align_right)
				textAlignment = "AR"
				findViewById<AppCompatEditText>(ViewIds.draftPoemEditText).gravity = Gravity.TOP or Gravity.END
			}
			"AR" -> {
				alignView.setImageResource(R.drawable.ic_format_align_center)
				textAlignment = "AC"
				findViewById<AppCompatEditText>(ViewIds.draftPoemEditText).gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
			}
		}
	}



	/*
	Publishing methods implementation
	 */

	override fun showProfileEditMessage(message: String) {
		showShortToast(this, message)
	}

	override fun showProfileEditWarning(message: String) {

	}

	/**
	 * PoemSubmitter reports an accepted publish here (its failures go to showProfileEditMessage and
	 * showUsernameError): the local draft is deleted and the success screen opens before finishing.
	 */
	override fun showPoemSent(message: String) {
		// `draft` is set here because the publish dialog only opens from the observer after a
		// draft has arrived.
		viewModel!!.deleteDraft(draft!!.id)

		Navigator.openPoemPublishedSuccess(this)

		finish()
	}

	override fun showAudioPoemSent(message: String) {

	}

	override fun hideProfileEditLoading() {
		loadingDialog?.dismiss()
	}

	override fun showPoemUpdated(message: String) {

	}

	override fun showUsernameError(message: String) {
		showShortToast(this, message)
	}

	override fun showBioError(message: String) {

	}

	override fun showSettingsSaveError(message: String) {

	}

	override fun showAvatarError(message: String) {

	}

	override fun showProfileEditLoading() {
		loadingDialog?.setTitle(getString(R.string.sending_info_text))
		// Made non-cancelable so it stays up while sending; `hideProfileEditLoading` dismisses it.
		loadingDialog?.setCancelable(false)
		loadingDialog?.show()
	}


	/*
	Local data implementation
	 */

	private class DraftObserver(val activity: DraftWriterActivity) : Observer<Draft?> {
		/**
		 * Null deliveries are ignored. Each non-null one overwrites the fields with the stored
		 * values, which discards any edits not yet saved.
		 */
		override fun onChanged(draftEntity: Draft?) {

			if (draftEntity != null) {
				activity.draft = draftEntity

				if (activity.supportActionBar != null) {
					activity.title = activity.draft!!.title
				}
				activity.titleEditText!!.setText(activity.draft!!.title)
				activity.poemEditText!!.setText(activity.draft!!.text)
				// A draft with no alignment stored falls back to centered.
				activity.textAlignment = activity.draft!!.textAlignment?:"AC"

				// `index` tracks each entry's position in the categories array. A category in the
				// third entry selects position 2. A category missing from the array leaves the
				// spinner where it was.
				var index = -1
				activity.resources.getStringArray(R.array.categories).toList().forEach {

					index++
					if (it == activity.draft!!.category) {
						activity.categorySpinner!!.setSelection(index)
					}
				}


				// This is the second stage of `publishPoem`: after its save, this delivery asks
				// the user to confirm.
				if (activity.publishing) {
					activity.showPublishDialog()
				}

				activity.setAlignmentIcon()
				val alignmentButton = activity.findViewById<ImageView>(ViewIds.alignmentButton)
				// The click listener is set again on every delivery, replacing the previous one.
				alignmentButton.setOnClickListener(object:
					View.OnClickListener {
					override fun onClick(v: View?) {
						activity.cycleAlignment(alignmentButton)
					}

				})

			}
		}

	}
}
