/*
 * Backs a paginated list of profiles that can end with a loading row. items mixes ProfileData
 * entries with one string marker; getItemViewType maps that marker to type 2 and everything else
 * to type 3. onCreateViewHolder and onBindViewHolder use that type to choose the progress layout
 * or a filled profile card. A page load is expected to run showLoadingMore, then
 * removeLoadingMore, then addProfiles, while setProfiles and clearProfiles replace the contents.
 * Tapping a card or its picture reports the profile and view to
 * PoemImageListener.onProfileClicked.
 */
package ixveria.com.br.meupoema.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import ixveria.com.br.meupoema.GlideApp;
import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.listeners.PoemImageListener;
import ixveria.com.br.meupoema.models.ProfileData;
import ixveria.com.br.meupoema.util.UserAgentProvider;

public class ProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Typed as Object so profiles and the loading marker can share one list; the caller's list is
     * kept by reference.
     */
    private final List<Object> items;
    private PoemImageListener listener;

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds no view references; the row only displays the progress layout.
         */
        private LoadingViewHolder(View itemView, Context context) {
            super(itemView);
        }
    }

    static class ProfileViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView poemsCountText;
        final CircleImageView profileImage;

        ProfileViewHolder(View itemView, Context context) {
            super(itemView);
            this.profileImage = itemView.findViewById(R.id.card_profile_img);
            this.nameText = itemView.findViewById(R.id.tvUserNameLabel);
            this.poemsCountText = itemView.findViewById(R.id.tvPoemsCountLebel);
            ImageView followButton = itemView.findViewById(R.id.btn_follow_unfollow);
        }
    }

    public ProfileListAdapter(Context context, List<Object> items, PoemImageListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Picture taps and whole-card taps both end in the same listener method; listener must be
     * non-null when either fires.
     */
    private void onImageClick(ProfileData profile, View v) {
        this.listener.onProfileClicked(profile, v);
    }

    private void onItemClick(ProfileData profile, View v) {
        this.listener.onProfileClicked(profile, v);
    }

    public void showLoadingMore() {
        // Index size() appends the marker after every profile, so it is always the last row while
        // loading.
        this.items.add(this.items.size(), "loading_more_progress_bar");
    }

    public void addProfiles(ArrayList<ProfileData> profiles) {
        this.items.addAll(profiles);
        // The range start is computed after addAll: with 10 items and 5 new profiles, size becomes
        // 15, so rows 10 to 14 are reported inserted.
        notifyItemRangeInserted(this.items.size() - profiles.size(), profiles.size());
    }

    public void clearProfiles() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void removeLoadingMore() {
        // Guard keeps remove from being called with index -1 on an empty list.
        if (this.items.size() > 0) {
            // Removes whatever is last, which must be the marker appended by showLoadingMore.
            this.items.remove(this.items.size() - 1);
            // After removal, size equals the old last index: 11 items, remove index 10, size is
            // 10, and notifyItemRemoved(10) reports that row.
            notifyItemRemoved(this.items.size());
        }
    }

    public void setProfiles(ArrayList<ProfileData> profiles) {
        // Contents are replaced in place because the field is final and shared with the caller.
        this.items.clear();
        this.items.addAll(profiles);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The loading placeholder is the same string literal instance added in showLoadingMore
        if (this.items.get(position) == "loading_more_progress_bar") {
            return 2;
        }
        return 3;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Loading rows (type 2) need no binding.
        if (getItemViewType(position) == 3) {
            // Every item that is not the marker must be a ProfileData for this cast to succeed.
            ProfileData profile = (ProfileData) this.items.get(position);
            ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
            if (profile != null) {
                // Shown as name followed by the nickname in spaced parentheses.
                profileHolder.nameText.setText(profile.getName() + " ( " + profile.getNickname() + " )");
                profileHolder.poemsCountText.setText(profile.getPoemCount() + " poemas escritos.");
                // The profile picture URL goes through UserAgentProvider before loading. The same
                // default drawable is passed to both placeholder and error.
                GlideApp.with(this.context).load(UserAgentProvider.INSTANCE.toGlideUrl(profile.getProfilePicture())).override(this.context.getResources().getInteger(R.integer.default_card_profile_pic_thumb_size)).placeholder(R.drawable.default_profile_picture).error(R.drawable.default_profile_picture).into(profileHolder.profileImage);
                // Both listeners are reassigned on each bind so a recycled card reports the
                // profile it now shows.
                profileHolder.profileImage.setOnClickListener(v -> onImageClick(profile, v));
                holder.itemView.setOnClickListener(v -> onItemClick(profile, v));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 3 gets the loading holder.
        if (viewType == 3) {
            return new ProfileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card_layout, parent, false), parent.getContext());
        }
        return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_more_progress_bar, parent, false), parent.getContext());
    }
}
