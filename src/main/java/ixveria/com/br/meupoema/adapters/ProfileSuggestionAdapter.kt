/*
 * Shows suggested profiles as cards with an avatar, a cover, a name and a follow button. The
 * adapter works on the caller's MutableList directly and offers index-based changes through
 * removeProfile, replaceProfiles and setFollowInProgress, each followed by the matching notify
 * call. Taps on the avatar or follow button go to PoemActionListener unless setClickEnabled(false)
 * has turned taps off. setFollowInProgress flags the model and rebinds the row, so the follow
 * button stays disabled while the flag is set.
 */
package ixveria.com.br.meupoema.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.PoemActionListener
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.util.UserAgentProvider

class ProfileSuggestionAdapter(
    profileList: MutableList<ProfileData>,
    private val profileSuggestionAdapterClickListener: PoemActionListener
) : RecyclerView.Adapter<ProfileSuggestionAdapter.ProfileSuggestionViewHolder>() {
    private val profiles: MutableList<ProfileData> = profileList
    /**
     * Shared by every holder; when false, onClick returns before reading any position.
     */
    private var clickEnabled = true

    fun isClickEnabled(): Boolean {
        return clickEnabled
    }

    override fun onBindViewHolder(holder: ProfileSuggestionViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_PROFILE -> {
                // getItemViewType always yields TYPE_PROFILE, so every position binds.
                holder.bind(profiles[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileSuggestionViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.profile_sugestion_card_layout, parent, false)
        return ProfileSuggestionViewHolder(view, parent.context)
    }

    fun removeProfile(position: Int) {
        // position must be a current index; removeAt throws for an out-of-range value.
        profiles.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setClickEnabled(clickEnabled: Boolean) {
        this.clickEnabled = clickEnabled
    }

    fun replaceProfiles(list: List<ProfileData>) {
        profiles.clear()
        profiles.addAll(0, list)
        notifyDataSetChanged()
    }

    fun setFollowInProgress(position: Int, isFollowInProgress: Boolean) {
        // The flag is stored on the model itself, so it survives rebinding; notifyItemChanged
        // leads to bind, which disables followButton while the flag is true.
        profiles[position].isFollowInProgress = isFollowInProgress
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return profiles.size
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_PROFILE
    }

    inner class ProfileSuggestionViewHolder(itemView: View, private val context: Context) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private var profileImage: CircleImageView = itemView.findViewById(R.id.profileImg)
        private var coverImage: ImageView = itemView.findViewById(R.id.profileCoverImg)
        private val usernameView: TextView = itemView.findViewById(R.id.usernameTV)
        private val followButton: Button = itemView.findViewById(R.id.followButton)

        init {
            // Only the avatar and the follow button are clickable; onClick tells them apart by
            // view id.
            profileImage.setOnClickListener(this)
            followButton.setOnClickListener(this)
        }

        fun bind(profileData: ProfileData) {
            GlideApp.with(context)
                .load(UserAgentProvider.toGlideUrl(profileData.profilePicture))
                .override(context.resources.getInteger(R.integer.default_profile_picture_size))
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(profileImage)

            // The cover has its own placeholder and error drawable but the same size override as
            // the avatar.
            GlideApp.with(context)
                .load(UserAgentProvider.toGlideUrl(profileData.coverPicture))
                .override(context.resources.getInteger(R.integer.default_profile_picture_size))
                .placeholder(R.drawable.default_cover)
                .error(R.drawable.default_cover)
                .into(coverImage)

            usernameView.text = profileData.name
            followButton.isEnabled = !profileData.isFollowInProgress
        }

        override fun onClick(view: View) {
            if (!isClickEnabled()) {
                return
            }
            // bindingAdapterPosition is read again for each use. A tap after removal, when it is
            // -1, would throw on this index.
            val data = profiles[bindingAdapterPosition]
            when (view.id) {
                // The position passed here is the same index that setFollowInProgress and
                // removeProfile take.
                R.id.followButton -> profileSuggestionAdapterClickListener.onSuggestionFollowClicked(data, bindingAdapterPosition)
                R.id.profileImg -> profileSuggestionAdapterClickListener.onSuggestionAvatarClicked(data, view)
            }
        }
    }

    companion object {
        private const val TYPE_PROFILE = 2
    }
}
