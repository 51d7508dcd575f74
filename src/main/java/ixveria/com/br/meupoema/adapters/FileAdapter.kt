/*
 * Lists media files in a RecyclerView as audio file cards, with a progress row for the string
 * "loading_more_progress_bar", which is matched by reference identity. The marker gets view type 1
 * and every other item gets type 2. Type-2 items are cast to MediaFile when bound, and only type 2
 * is bound. Each card's option menu has a delete choice that passes the file to
 * ProfileSelectListener.onFileDeleteClicked.
 */
package ixveria.com.br.meupoema.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.listeners.ProfileSelectListener
import ixveria.com.br.meupoema.models.MediaFile

/**
 * File rows are file cards; the loading marker's row is a progress bar.
 */
class FileAdapter(context: Context,
                  private val fileList: MutableList<Any?>,
                  private val fileAdapterListeners: ProfileSelectListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            fileList[position] === "loading_more_progress_bar" -> 1
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, adapterPosition: Int) {
        // Type 1 rows are skipped because the progress layout has nothing to bind.
        when (getItemViewType(adapterPosition)) {
            2 -> {
                val castedHolder: FileViewHolder = holder as FileViewHolder
                castedHolder.bind(fileList[adapterPosition] as MediaFile)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_more_progress_bar, parent, false)) {}
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_layout_audio_file, parent, false)
        return FileViewHolder(view, parent.context)
    }

    inner class FileViewHolder(itemView: View,
                               val context: Context)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are found with findViewById on every bind rather than cached in the holder.
         */
        fun bind(file: MediaFile) {
            val authorName: TextView = itemView.findViewById(R.id.autor_name_text)
            // A null authorName throws NullPointerException here, and an empty one hides the
            // author line.
            authorName.visibility = if (file.authorName!!.isEmpty()) View.GONE else View.VISIBLE
            val title: TextView = itemView.findViewById(R.id.title_text)
            title.text = file.name // file name
            authorName.text = file.authorName
            val info: TextView = itemView.findViewById(R.id.file_info_text)
            info.text = file.fileInfo

            val optionMenu: ImageView = itemView.findViewById(R.id.option_menu)

                // The listener is replaced on every bind, and its closure captures the file from
                // this bind, so delete reports the file the card currently shows.
                optionMenu.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val menu = PopupMenu(context, optionMenu)
                        menu.inflate(R.menu.file_card_option_menu)
                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                when (item.itemId) {
                                    R.id.act_delete -> fileAdapterListeners.onFileDeleteClicked(file)
                                }
                                // Returning false reports the menu click as not consumed.
                                return false
                            }
                        })
                        menu.show()
                    }
                })

        }


    }


}
