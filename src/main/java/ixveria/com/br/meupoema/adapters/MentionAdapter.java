/*
 * Shows the profiles mentioned so far as a row of round profile pictures. The list passed to the
 * constructor is kept by reference, so addProfile and removeProfile change the caller's list as
 * well. A tap passes that profile to PoemSelectListener.onMentionClicked. A long press opens a
 * ProfileSheet bottom sheet with the profile as its argument. Every position uses the single view
 * type 2.
 */
package ixveria.com.br.meupoema.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import ixveria.com.br.meupoema.GlideApp;
import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.bottomsheet.ProfileSheet;
import ixveria.com.br.meupoema.listeners.PoemSelectListener;
import ixveria.com.br.meupoema.models.ProfileData;
import ixveria.com.br.meupoema.util.UserAgentProvider;

public class MentionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final androidx.fragment.app.FragmentManager fragmentManager;
    private final PoemSelectListener listener;
    /**
     * Same list object the caller supplied; add and remove mutate it in place.
     */
    private final List<ProfileData> profiles;

    class MentionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CircleImageView profileImage;

        MentionViewHolder(View itemView, Context context) {
            super(itemView);
            this.profileImage = itemView.findViewById(R.id.card_profile_img);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getBindingAdapterPosition() returns -1 when the holder is not bound to an adapter
            // position, for example during removal. The check keeps get() from throwing.
            if (getBindingAdapterPosition() > -1) {
                ProfileData profile = MentionAdapter.this.profiles.get(getBindingAdapterPosition());
                if (MentionAdapter.this.profiles.get(getBindingAdapterPosition()) != null) {
                    MentionAdapter.this.listener.onMentionClicked(profile);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true, consuming the long press, whenever the holder is bound, even if the
            // entry is null; an unbound holder returns false.
            if (getBindingAdapterPosition() > -1) {
                ProfileData profile = MentionAdapter.this.profiles.get(getBindingAdapterPosition());
                if (MentionAdapter.this.profiles.get(getBindingAdapterPosition()) != null) {
                    ProfileSheet bottomSheetFragment = new ProfileSheet();
                    Bundle bundle = new Bundle();
                    // Passing the profile through fragment arguments under the "data" key keeps it
                    // available if the sheet is recreated.
                    bundle.putParcelable("data", profile);
                    bottomSheetFragment.setArguments(bundle);
                    bottomSheetFragment.show(MentionAdapter.this.fragmentManager, "ProfileBottomSheet");
                }
                return true;
            }
            return false;
        }
    }

    public MentionAdapter(Context context, List<ProfileData> profiles, PoemSelectListener listener, androidx.fragment.app.FragmentManager fragmentManager) {
        this.context = context;
        this.profiles = profiles;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    public void addProfile(ProfileData profile) {
        // Duplicates are skipped using ProfileData.equals.
        if (!this.profiles.contains(profile)) {
            this.profiles.add(profile);
            // The new profile is always appended, so its index is size - 1; with 3 profiles, the
            // added one is inserted at position 3.
            notifyItemInserted(this.profiles.size() - 1);
        }
    }

    public void removeProfile(ProfileData profile) {
        // Removes the first equal entry, or nothing if absent; the full refresh still runs in both
        // cases.
        this.profiles.remove(profile);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.profiles.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Always true, because getItemViewType returns 2 for every position.
        if (getItemViewType(position) == 2) {
            MentionViewHolder viewHolder = (MentionViewHolder) holder;
            ProfileData profile = this.profiles.get(position);
            // A null entry skips the load, so a recycled view keeps the picture it last showed.
            if (profile != null) {
                // override(int) sizes the image to the integer resource for both width and height
                // before it goes into the round view.
                GlideApp.with(this.context).load(UserAgentProvider.INSTANCE.toGlideUrl(profile.getProfilePicture())).override(this.context.getResources().getInteger(R.integer.default_card_profile_pic_thumb_size)).placeholder(R.drawable.default_profile_picture).error(R.drawable.default_profile_picture).into(viewHolder.profileImage);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MentionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_mention_card_item_layout, parent, false), parent.getContext());
    }

    @Override
    public int getItemViewType(int position) {
        // Single constant view type for every row.
        return 2;
    }
}
