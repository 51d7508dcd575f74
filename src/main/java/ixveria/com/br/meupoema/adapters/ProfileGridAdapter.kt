/*
 * Lays out profiles in a RecyclerView grid with an optional trailing loading row for paging. The
 * backing list is the caller's MutableList itself and mixes ProfileData entries with a sentinel
 * string. getItemViewType maps that sentinel to the loading layout and everything else to the
 * profile layout. removeLoadingItem drops whatever entry is last, so it belongs only where the
 * loading row is last. A tap on a profile goes to PoemImageListener, and a long press opens a
 * ProfileSheet bottom sheet.
 */
package ixveria.com.br.meupoema.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.activities.HotPoemsActivity
import ixveria.com.br.meupoema.bottomsheet.ProfileSheet
import ixveria.com.br.meupoema.listeners.PoemImageListener
import ixveria.com.br.meupoema.models.ProfileData
import ixveria.com.br.meupoema.util.UserAgentProvider

class ProfileGridAdapter(
        profileList: MutableList<Any>,
        private val profileListAdapterListeners: PoemImageListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Same list object that was passed to the constructor, so changes made here and by the caller
     * affect each other.
     */
    private val items: MutableList<Any> = profileList

    fun addLoadingItem() {
        // Appends the sentinel without any notify call.
        items.add(items.size, "loading_more_progress_bar")
    }

    fun appendItems(list: List<Any>) {
        // The whole batch is skipped only when every element is already present; a partly
        // overlapping batch is appended in full. Example: with items [a, b], [b] is ignored while
        // [b, c] adds both.
        if (!items.containsAll(list)) {
            items.addAll(list)
            // The range starts at the old size: 3 items plus a batch of 2 gives size 5 and inserts
            // at positions 3 and 4.
            notifyItemRangeInserted(items.size - list.size, list.size)
        }
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun removeLoadingItem() {
        if (items.size > 0) {
            // Removes the last entry whatever it is; after removal items.size equals the removed
            // index, which is what is notified.
            items.removeAt(items.size - 1)
            notifyItemRemoved(items.size)
        }
    }

    fun replaceItems(list: List<Any>) {
        items.clear()
        items.addAll(0, list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // === compares references and matches because the literal here and in addLoadingItem is
        // the same interned string constant.
        return if (items[position] === "loading_more_progress_bar") TYPE_LOADING else TYPE_PROFILE
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        when (getItemViewType(position)) {
            TYPE_PROFILE -> {
                val profileGridViewHolder = holder as ProfileGridViewHolder
                val item = items[position]
                // A non-ProfileData entry at a profile position is left unbound.
                if (item is ProfileData) {
                    profileGridViewHolder.bind(item)
                }
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_PROFILE) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.profile_grid_layout, parent, false)
            ProfileGridViewHolder(view, parent.context)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.profile_grid_layout_loading_more, parent, false)
            // Every viewType other than TYPE_PROFILE gets the loading layout.
            LoadingViewHolder(view, parent.context)
        }
    }

    inner class LoadingViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView)
    inner class ProfileGridViewHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener {
        private var profileImage: AppCompatImageView = itemView.findViewById(R.id.card_profile_img)
        private val nameLabel: TextView
        /**
         * Set in bind; reading it before any bind throws UninitializedPropertyAccessException.
         */
        private lateinit var profileData: ProfileData
        fun bind(profileData: ProfileData) {
            this.profileData = profileData
            GlideApp.with(context)
                    .load(UserAgentProvider.toGlideUrl(profileData.profilePicture))
                    .override(context.resources.getInteger(R.integer.default_profile_picture_size))
                    .placeholder(R.drawable.default_profile_picture)
                    .error(R.drawable.default_profile_picture)
                    .into(profileImage)
            nameLabel.text = profileData.name
        }

        override fun onClick(view: View) {
            // -1 is RecyclerView.NO_POSITION, seen while the row is being removed or an adapter
            // update is pending, so taps are ignored then.
            if (bindingAdapterPosition <= -1) {
                return
            }
            profileListAdapterListeners.onProfileClicked(profileData, view)
        }

        override fun onLongClick(view: View): Boolean {
            if (bindingAdapterPosition <= -1) {
                return false
            }
            val bundle = Bundle()
            val profileSheet = ProfileSheet()
            bundle.putParcelable("data", profileData)
            profileSheet.arguments = bundle
            // The cast requires the holder's context to be a HotPoemsActivity; any other host
            // throws ClassCastException on a long press. Returning true consumes the long press.
            profileSheet.show((context as HotPoemsActivity).supportFragmentManager, "ProfileBottomSheet")
            return true
        }

        init {
            nameLabel = itemView.findViewById(R.id.tvUserNameLabel)
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }
    }

    companion object {
        private const val TYPE_PROFILE = 2
        private const val TYPE_LOADING = 1
    }
}
