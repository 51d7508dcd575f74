/*
 * Wraps an item view and adds no binding, fields or listeners.
 */
package ixveria.com.br.meupoema.viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView)
