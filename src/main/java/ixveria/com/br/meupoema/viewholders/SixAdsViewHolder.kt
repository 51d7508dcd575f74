/*
 * Shows one ad suggestion card and routes its two buttons to a ProfileLoadListener. bindAd fills
 * text and images from an AdSuggestion without keeping it. onClick instead looks up the item in
 * poemList at the current adapterPosition, so that list must be the one the adapter binds from, in
 * the same order. The holder is itself the click listener for both buttons and tells them apart by
 * view id.
 */
package ixveria.com.br.meupoema.viewholders

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ixveria.com.br.meupoema.GlideApp
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.ProfileLoadListener
import ixveria.com.br.meupoema.models.AdSuggestion
import ixveria.com.br.meupoema.util.UserAgentProvider

class SixAdsViewHolder(
    itemView: View, private val context: Context, private val poemList: List<Any?>,
    private val sixAdsAdapterListeners: ProfileLoadListener
) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {
    private val ivProductPicture: ImageView = itemView.findViewById(R.id.product_picture)
    private val ownerPicture: CircleImageView = itemView.findViewById(R.id.product_owner_picture)
    private val ownerName: TextView = itemView.findViewById(R.id.product_owner_name)
    private val adsLabel: TextView = itemView.findViewById(R.id.product_ads_label)
    private val productInfo: TextView = itemView.findViewById(R.id.product_info)
    private val visitButton: Button = itemView.findViewById(R.id.view_product_button)
    private val optionMenuButton: ImageView = itemView.findViewById(R.id.option_menu)

    init {
        visitButton.setOnClickListener(this)
        optionMenuButton.setOnClickListener(this)
    }

    /**
     * Owner name, button title and product info are set on every bind. A suggestionType or adType
     * that is null or unmatched leaves the label text or picture visibility as the layout or an
     * earlier bind left them, since holders are reused.
     */
    fun bindAd(sixAdsItem: AdSuggestion) {

        //Set profile picture
        GlideApp
            .with(context)
            .load(UserAgentProvider.toGlideUrl(sixAdsItem.advertiserProfilePicture))
            .override(context.resources.getInteger(R.integer.default_card_profile_pic_thumb_size))
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture).into(ownerPicture)
        ownerName.text = sixAdsItem.productOwnerName
        visitButton.text = sixAdsItem.visitButtonTitle
        productInfo.text = sixAdsItem.productInfo
        if (null != sixAdsItem.suggestionType) {
            when (sixAdsItem.suggestionType) {
                "TYPE_APP" -> {
                    adsLabel.setText(R.string.sugestao_de_aplicativo)
                }
                "TYPE_AD" -> {
                    adsLabel.setText(R.string.anuncio)
                }
            }
        }

        //Load ads image
        if (null != sixAdsItem.adType) {
            when (sixAdsItem.adType) {
                "TYPE_IMAGE" -> {
                    // Made visible again because an earlier TYPE_TEXT bind on this reused holder
                    // may have hidden it.
                    ivProductPicture.visibility = View.VISIBLE
                    GlideApp
                        .with(context)
                        .load(UserAgentProvider.toGlideUrl(sixAdsItem.productPicture))
                        .placeholder(R.drawable.six_ads_template_600_315_loading)
                        .error(R.drawable.six_ads_template_600_315_loading)
                        .into(ivProductPicture)
                }
                "TYPE_TEXT" -> {
                    ivProductPicture.visibility = View.GONE
                }
            }
        }
    }

    override fun onClick(view: View) {
        // adapterPosition is -1 (RecyclerView.NO_POSITION) while the item is being removed or is
        // not yet laid out, and the list lookup below would throw for it.
        if (adapterPosition <= -1) {
            return
        }
        // Assumes the item at this position is an AdSuggestion; any other type throws
        // ClassCastException.
        val item = poemList[adapterPosition] as AdSuggestion
        if (view.id == R.id.view_product_button) {
            sixAdsAdapterListeners.onAdProductClicked(item)
        } else if (view.id == R.id.option_menu) {
            // Only the menu view is passed on, not the ad item.
            sixAdsAdapterListeners.onAdOptionsClicked(optionMenuButton)
        }
    }
}
