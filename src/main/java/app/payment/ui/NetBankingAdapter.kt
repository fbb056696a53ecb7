/*
 * Lists banks as rows with a name, a radio button and an optional logo. The logo first tries
 * PaymentHelper.loadCachedIcon, keyed by the bank id as a string, and falls back to a Picasso
 * download of imageUrl only when that call returns false. listData can be read from outside but is
 * replaced only through updateList, which rebinds every row. Clicks reach the shared listener with
 * the row position in the clicked view's tag, and the caller can use that position to index
 * listData.
 */
package app.payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import app.payment2.PaymentHelper
import app.R
import com.squareup.picasso.Picasso

internal class NetBankingAdapter(
    listData: ArrayList<ActiveMapping>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<NetBankingAdapter.NetBankingViewHolder>() {

    /**
     * The getter is public so the click listener can turn the tagged position back into an
     * ActiveMapping.
     */
    var listData = listData
        private set

    class NetBankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.bankLogo)
        val bankNameView: TextView = itemView.findViewById(R.id.bankName)
        val radioButton: RadioButton = itemView.findViewById(R.id.radioSelection)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetBankingAdapter.NetBankingViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.net_banking_layout, parent, false)
        return NetBankingViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NetBankingAdapter.NetBankingViewHolder, position: Int) {
        holder.bankNameView.text = listData[position].endpoint?.bankName
        // A null flag leaves the button unchecked. The adapter never changes the flag itself, so a
        // new selection shows only after the caller updates the items and rebinds.
        holder.radioButton.isChecked = listData[position].selectedAndroid == true
        // Hidden on every bind too, so a recycled row shows no other bank's logo.
        holder.logoView.visibility = View.GONE
        listData[position].imageUrl?.let {
            // Only a non-empty imageUrl sets the logo or makes it visible.
            if (it.isNotEmpty()) {
                // toString on a null bankId yields the key "null", which is still passed to the
                // cache lookup.
                if (!PaymentHelper.loadCachedIcon(
                        holder.itemView.context,
                        holder.logoView,
                        listData[position].endpoint?.bankId.toString()
                    )
                )
                    // A new Picasso instance is built for each fallback load.
                    Picasso.Builder(holder.itemView.context).build()
                        .load(listData[position].imageUrl)
                        .into(holder.logoView)

                holder.logoView.visibility = View.VISIBLE
            }
        }

        holder.itemView.setOnClickListener{
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * The reference is replaced without a copy, and every row is rebound.
     */
    fun updateList(listdata: ArrayList<ActiveMapping>) {
        this.listData = listdata
        // below line is to notify our adapter
        // as change in recycler view data.
        notifyDataSetChanged()
    }
}
