/*
 * Shows card types as RecyclerView rows, each with an image loaded by Picasso from the item's
 * imageUrl and a state icon chosen from selectedIndex. Clicks from every row go to one shared
 * listener, and the row's position at bind time is stored in the clicked view's tag so the
 * listener can tell rows apart. Changing selectedIndex does not redraw anything by itself; rows
 * pick up the new value only when they are bound again, for example after updateList.
 */
package app.payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.models.CardTypeModel
import app.R
import com.squareup.picasso.Picasso

internal class CardTypeAdapter(
    private var listData: ArrayList<CardTypeModel>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<CardTypeAdapter.CardTypeViewHolder>() {

    /**
     * -1 means nothing is chosen, and every row shows card_type_default. Any other value is
     * compared with item.index, not with the row position: with selectedIndex = 2, the row whose
     * item.index is 2 gets card_type_selected and all other rows get card_type_unselected.
     */
    var selectedIndex = -1
    private var imageLoader: Picasso? = null

    class CardTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.cardIcon)
        val titleView: ImageView = itemView.findViewById(R.id.cardTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardTypeAdapter.CardTypeViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.card_type_layout, parent, false)
        // A new Picasso instance is built for each holder created and replaces the previous one,
        // so imageLoader stays null until the first holder exists.
        imageLoader = Picasso.Builder(parent.context).build()
        return CardTypeViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CardTypeAdapter.CardTypeViewHolder, position: Int) {
        val item = listData[position]
        imageLoader?.load(listData[position].imageUrl)?.into(holder.titleView)
        if (selectedIndex != -1) {
            if (selectedIndex == item.index)
                holder.iconView.setImageResource(R.drawable.card_type_selected)
            else
                holder.iconView.setImageResource(R.drawable.card_type_unselected)
        } else {
            holder.iconView.setImageResource(R.drawable.card_type_default)
        }
        holder.itemView.setOnClickListener{
            // The listener reads this tag to find the row, so it must match the position used by
            // the caller's list.
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * Only the reference is swapped, and the list is not copied. notifyDataSetChanged then rebinds
     * every visible row, which also applies any pending selectedIndex change.
     */
    fun updateList(listdata: ArrayList<CardTypeModel>) {
        this.listData = listdata
        // below line is to notify our adapter
        // as change in recycler view data.
        notifyDataSetChanged()
    }
}
