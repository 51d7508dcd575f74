/*
 * Shows community cards in a RecyclerView, with a progress row for the string
 * "loading_more_progress_bar". The marker is matched by reference identity (===), so only that
 * same String instance is recognised. Community rows always use view type 2, while the marker uses
 * the view type given to the constructor, which defaults to 1. onCreateViewHolder inflates a
 * progress row for any type other than 2. Each card's open button passes its community to the
 * ItemSelectListener.
 */
package ixveria.com.br.meupoema.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.ItemSelectListener
import ixveria.com.br.meupoema.models.Community
import ixveria.com.br.meupoema.util.UserAgentProvider

/**
 * If 2 were passed as viewType, marker rows would share the community view type, and binding would
 * cast the marker string to Community, throwing ClassCastException.
 */
class CommunityAdapter(context: Context,
                       private val communityList: MutableList<Any?>,
                       private val communityAdapterClickListener: ItemSelectListener,
                       // view type reported for the loading marker
                       private val viewType: Int = 1)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun getItemCount(): Int {
        return communityList.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            communityList[position] === "loading_more_progress_bar" -> viewType
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, adapterPosition: Int) {
        // Only community rows are bound; the loading marker's row is a progress bar.
        when (getItemViewType(adapterPosition)) {
            // The branch for 2 is checked first, so it wins even when viewType is also 2.
            2 -> {
                val castedHolder: CommunityViewHolder = holder as CommunityViewHolder
                castedHolder.bind(communityList[adapterPosition] as Community)
            }
            viewType -> {
            }
            else -> {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 2 gets the progress layout, so a custom marker view type needs no
        // change here.
        if (viewType != 2) return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.loading_more_progress_bar, parent, false)) {}
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.community_card_layout, parent, false)
        return CommunityViewHolder(view, parent.context)
    }

    inner class CommunityViewHolder(itemView: View,
                                    private val context: Context)
        : RecyclerView.ViewHolder(itemView) {

        private val profileImage: CircleImageView = itemView.findViewById(R.id.card_profile_img)
        private val nameText: TextView = itemView.findViewById(R.id.card_name_text)
        private val infoText: TextView = itemView.findViewById(R.id.card_info_text)
        private val memberCountText: TextView = itemView.findViewById(R.id.member_count_text)
        private val topicCountText: TextView = itemView.findViewById(R.id.topic_count_text)
        private val openButton: Button = itemView.findViewById(R.id.open_button)

        @SuppressLint("SetTextI18n")
        fun bind(community: Community) {
            GlideApp.with(context)
                .load(UserAgentProvider.toGlideUrl(community.profilePictureUrl))
                .override(context.resources.getInteger(R.integer.default_profile_picture_size))
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(profileImage)

            nameText.text = community.name
            infoText.text = community.bio
            // Counts are shown as Portuguese text; for example, memberCount 12 renders as "12
            // membros".
            memberCountText.text = "${community.memberCount} membros"
            topicCountText.text = "${community.topicCount} tópicos"

            // The click listener is replaced on every bind, so a recycled holder reports the
            // community it currently shows.
            openButton.setOnClickListener {
                communityAdapterClickListener.onItemSelected(community)
            }
        }

    }


}
