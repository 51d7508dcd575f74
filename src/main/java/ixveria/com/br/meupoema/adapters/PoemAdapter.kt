/*
 * Feeds a RecyclerView with a paged list of poems, with at most one ad slot and an optional
 * loading footer. Each page that comes in gets its first ad placed in the middle, is added to the
 * shared list, and is announced with a range insert (append) or a full refresh (replace).
 * getItemViewType picks the footer by identity and the ad by type, and treats everything else as a
 * poem. onCreateViewHolder and onBindViewHolder then pick among three holder classes. Listeners
 * and the fragment manager are passed through to the holders unchanged.
 */
package ixveria.com.br.meupoema.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.PoemItemListener
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.Poem
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.viewholders.EmptyViewHolder
import ixveria.com.br.meupoema.viewholders.AudioViewHolder
import ixveria.com.br.meupoema.viewholders.SixAdsViewHolder

/**
 * The list is shared, not copied, so changes the caller makes after construction show up here
 * without any notify call. Items are a Poem, an AdSuggestion, or the loading sentinel string.
 */
class PoemAdapter constructor(
    poemList: MutableList<Any>,
    poemAdapterListeners: PoemItemListener,
    fragmentManager: FragmentManager,
    sixAdsAdapterListeners: ProfileLoadListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: MutableList<Any> = poemList
    private val poemListeners: PoemItemListener = poemAdapterListeners
    private val fragmentManager: FragmentManager = fragmentManager
    private val adsListeners: ProfileLoadListener = sixAdsAdapterListeners

    // The sentinel string is rendered as the "loading more" footer
    fun addLoadingItem() {
        // No notify is made here, so the footer shows up only after a later notify covers that
        // position.
        items.add(items.size, "loading_more_progress_bar")
    }

    fun appendPoems(list: MutableList<Any>, tempAdsList: ArrayList<Any>?) {
        if (tempAdsList != null && tempAdsList.size > 0) {
            // The ad goes in at the middle of the incoming page, and the caller's list is changed
            // in place. With 10 poems the index is 5, so the ad becomes the sixth of 11 items. An
            // empty page gets it at index 0. Only the first ad in tempAdsList is ever used.
            val index = list.size / 2
            list.add(index, tempAdsList[0])
        }
        items.addAll(list)
        // The range is counted after the ad is added, so its start is the old size and its count
        // includes the ad.
        notifyItemRangeInserted(items.size - list.size, list.size)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun removeLoadingItem() {
        if (items.size > 0) {
            // This removes whatever item is last, without checking that it is the footer.
            items.removeAt(items.size - 1)
            // After the removal, items.size equals the index the removed item had. For example, 8
            // items become 7, and position 7 is reported as removed.
            notifyItemRemoved(items.size)
        }
    }

    fun replaceItems(list: MutableList<Any>, tempAdsList: ArrayList<Any>?) {
        if (tempAdsList != null && tempAdsList.size > 0) {
            val index = list.size / 2
            list.add(index, tempAdsList[0])
        }
        items.clear()
        // The ad is placed the same way as in appendPoems. A full refresh is used because every
        // position may have changed.
        items.addAll(0, list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return when {
            // The identity check works because the sentinel literal is interned, so it is the same
            // object that addLoadingItem added.
            items[position] === "loading_more_progress_bar" -> 1
            items[position] is AdSuggestion -> 6
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            2 -> {
                val poemHolder = holder as AudioViewHolder
                // Any item that is not the sentinel or an AdSuggestion is cast to Poem here, and
                // this cast throws for any other type.
                poemHolder.bindPoem(items[position] as Poem)
            }
            6 -> {
                val adsHolder = holder as SixAdsViewHolder
                adsHolder.bindAd(items[position] as AdSuggestion)
            }
        }
    }

    /**
     * The footer type 1 is never bound in onBindViewHolder, so its holder only shows the inflated
     * layout. The ad holder also gets the shared items list itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.loading_more_progress_bar,
                    parent,
                    false
                ),
                parent.context
            )
            6 -> SixAdsViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.card_layout_ads,
                    parent,
                    false
                ),
                parent.context,
                items,
                adsListeners
            )
            else -> AudioViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.card_layout_audio,
                    parent,
                    false
                ),
                parent.context,
                fragmentManager,
                poemListeners
            )
        }
    }
}
