/*
 * Shows the user's drafts as cards in a RecyclerView and routes card actions back to the hosting
 * DraftsActivity. setDrafts swaps in a whole list and refreshes the view. onBindViewHolder fills
 * each card's title, category and preview text. It also wires a tap on the card to opening the
 * draft and the menu button to a popup menu. That menu's choices call the activity to delete, open
 * or rename the draft.
 */
package ixveria.com.br.meupoema.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.activities.DraftsActivity;
import ixveria.com.br.meupoema.models.Draft;

public class DraftsAdapter extends RecyclerView.Adapter<DraftsAdapter.DraftViewHolder> {
    private final Context context;
    /**
     * Null until setDrafts is first called; getItemCount then reports 0, so no row is bound before
     * data arrives.
     */
    private List<Draft> drafts;

    static class DraftViewHolder extends RecyclerView.ViewHolder {

        final ImageView menuButton;
        final TextView titleText;
        final TextView categoryText;
        final TextView previewText;

        DraftViewHolder(View itemView, Context context) {
            super(itemView);
            this.titleText = itemView.findViewById(R.id.card_poem_title);
            this.categoryText = itemView.findViewById(R.id.card_category_text);
            this.previewText = itemView.findViewById(R.id.card_preview_text);
            this.menuButton = itemView.findViewById(R.id.menu_more);
        }
    }

    public DraftsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Maps the popup's item id to the matching DraftsActivity call; ids outside the three cases do
     * nothing. Returns false in every case, so the PopupMenu does not treat the click as consumed.
     */
    private boolean handleMenuAction(Draft draft, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.act_delete:
                ((DraftsActivity) context).showRemoveDialog(draft.getId());
                break;
            case R.id.act_open:
                ((DraftsActivity) context).openDraft(draft);
                break;
            case R.id.act_rename:
                ((DraftsActivity) context).renameDraft(draft);
                break;
        }
        return false;
    }

    private void showOptionsMenu(DraftViewHolder holder, Draft draft, View v) {
        // Anchored on the card's own menu button so the popup opens beside the card that was
        // tapped.
        PopupMenu popup = new PopupMenu(this.context, holder.menuButton);
        popup.inflate(R.menu.draft_card_option_menu);
        popup.setOnMenuItemClickListener(item -> handleMenuAction(draft, item));
        popup.show();
    }

    private void openDraftFromCard(Draft draft, View v) {
        // Card taps from any other host Context are ignored.
        if (this.context instanceof DraftsActivity) {
            ((DraftsActivity) this.context).openDraft(draft);
        }
    }

    @Override
    public void onBindViewHolder(DraftViewHolder holder, int position) {
        if (this.drafts != null && this.drafts.size() > 0) {
            Draft draft = this.drafts.get(position);
            holder.titleText.setText(draft.getTitle());
            holder.categoryText.setText(draft.getCategory());
            // A draft with empty text shows the fixed placeholder instead of a blank preview;
            // getText() must not return null here.
            holder.previewText.setText(draft.getText().isEmpty() ? "Arquivo vazio..." : draft.getText());
            // Listeners are set again on each bind so a recycled holder acts on the draft it now
            // shows.
            holder.menuButton.setOnClickListener(v -> showOptionsMenu(holder, draft, v));
            holder.itemView.setOnClickListener(v -> openDraftFromCard(draft, v));
        }
    }

    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new DraftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_draft, parent, false), parent.getContext());
    }

    public void setDrafts(List<Draft> drafts) {
        this.drafts = drafts;
        // Full refresh with no per-item animations, since the whole list reference is replaced.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.drafts != null ? this.drafts.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }
}
