/*
 * Lists saved drafts from a DraftViewModel in a RecyclerView and lets the user create, open,
 * rename and delete them. onCreate calls setUpList, which builds the adapter and then subscribes
 * to getAllDrafts. Each emitted list replaces the adapter's contents and switches the empty-state
 * views. The create, rename and delete dialogs only call the view model and never touch the
 * adapter, so any change in the list has to arrive through that observer. openDraft passes the
 * draft's id to DraftWriterActivity under the "draftId" extra.
 */
package ixveria.com.br.meupoema.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.DraftsAdapter
import ixveria.com.br.meupoema.dialog.TextInputDialog
import ixveria.com.br.meupoema.draft_room_implementation.DraftViewModel
import ixveria.com.br.meupoema.models.Draft
import ixveria.com.br.meupoema.util.showShortToast

class DraftsActivity : AppCompatActivity() {

    private lateinit var viewModel: DraftViewModel
    private lateinit var adapter: DraftsAdapter

    /**
     * Negative-button listener that does nothing; the dialog still closes, because AlertDialog
     * dismisses itself after a button's callback runs.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private fun deleteDraft(draftId: Int) {
        viewModel.deleteDraft(draftId)
    }

    private fun setUpList() {
        adapter = DraftsAdapter(this)

        // setHasFixedSize tells the RecyclerView that changes to the adapter's items do not change
        // its own size, so item updates need no full relayout.
        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter

        // The view model is fetched only after the adapter is assigned, because the observer
        // writes into the adapter. ViewModelProvider(this) scopes it to this activity.
        viewModel = ViewModelProvider(this).get(DraftViewModel::class.java)
        viewModel.getAllDrafts().observe(this, Observer<List<Draft>> { list ->
            adapter.setDrafts(list)

            // A null list still goes to setDrafts but leaves the empty-state views as they were.
            // With 0 drafts, both the info layout and the image become VISIBLE; with 3 drafts,
            // both become GONE.
            if (list != null) {
                if (list.isNotEmpty()) {
                    findViewById<LinearLayout>(ViewIds.layoutInfoDraft).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.imgEmptyRecyclerview).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(ViewIds.layoutInfoDraft).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.imgEmptyRecyclerview).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Only the positive button calls deleteDraft with the captured draftId; cancel removes
     * nothing.
     */
    fun showRemoveDialog(draftId: Int){
        AlertDialog.Builder(this)
            .apply {
                setTitle(getString(R.string.remove_draft_alert_title))
                setMessage(getString(R.string.remove_draft_alert_message))
                setPositiveButton(getString(R.string.remover)) { dialog, which ->
                    deleteDraft(draftId)
                }
                setNegativeButton(getString(R.string.cancelar), CancelClickListener)
                create()
            }.show()
    }

    fun openDraft(draft: Draft) {
        val draftIntent = Intent(this, DraftWriterActivity::class.java)
        draftIntent.putExtra("draftId", draft.id)
        // SINGLE_TOP: if DraftWriterActivity is already on top of the task, that instance gets the
        // intent through onNewIntent instead of a new one being created.
        draftIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(draftIntent)
    }

    fun renameDraft(draft: Draft){
        val textDialog = TextInputDialog.create(this)
        textDialog.setTitle("Renomear Rascunho")
        textDialog.setHint("Digite o título")
        textDialog.setText(draft.title)

        textDialog.setCallback(object : TextInputDialog.TextSubmitListener {
            override fun onSubmit(inputValue: String) {
                when {
                    // Only an empty string is rejected, so a title of just spaces passes.
                    // Otherwise the draft's text, category, id and alignment are passed back
                    // unchanged, so only the title differs.
                    inputValue.isEmpty() -> Toast.makeText(this@DraftsActivity, "Escreva algo!", Toast.LENGTH_SHORT).show()
                    else -> viewModel.updateDraft(inputValue, draft.text, draft.category, draft.id, draft.textAlignment)
                }
            }
        })

        textDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drafts)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        setUpList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_draft, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item goes back but does not return here; it is not action_new_draft, so it
            // falls through to super.onOptionsItemSelected.
            android.R.id.home -> onBackPressed()
        }

        if (item.itemId == R.id.action_new_draft) {
            val textDialog = TextInputDialog.create(this)
            textDialog.setTitle(getString(R.string.novo_rascunho))
            textDialog.setHint(getString(R.string.digite_o_titulo))
            textDialog.setInfo(true, getString(R.string.draft_warning_local_save_message))

            textDialog.setCallback(object : TextInputDialog.TextSubmitListener {
                override fun onSubmit(inputValue: String) {
                    when {
                        inputValue.isEmpty() -> showShortToast(this@DraftsActivity, getString(R.string.digite_o_titulo))
                        else -> {
                            // The new draft gets the entered title plus fixed starting values. The
                            // success toast is shown right after insertDraft is called, without
                            // waiting for the insert to finish.
                            val draft = Draft(inputValue, "", "Sem categoria", "AC")
                            viewModel.insertDraft(draft)
                            showShortToast(this@DraftsActivity, getString(R.string.rascunho_criado))
                        }
                    }
                }
            })

            textDialog.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
