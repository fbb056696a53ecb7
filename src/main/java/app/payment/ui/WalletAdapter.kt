/*
 * Shows wallet pay modes as rows with a name and a bundled logo. The logo comes from an exact
 * match of paymodeName against four fixed names, and nothing is loaded from the network. The list
 * is set only by the constructor. Each row click reaches the shared listener with the row position
 * in the clicked view's tag.
 */
package app.payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import app.R

internal class WalletAdapter(
    private var listData: ArrayList<ActiveMapping>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<WalletAdapter.WalletViewHolder>() {

    class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.walletLogo)
        val walletNameView: TextView = itemView.findViewById(R.id.walletName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletAdapter.WalletViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.wallet_layout, parent, false)
        return WalletViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: WalletAdapter.WalletViewHolder, position: Int) {
        val item = listData[position]
        // Each space becomes a line break, so "A B" shows as two lines. If paymode or its name is
        // null, the text is set to null and the row shows no name.
        holder.walletNameView.text = item.paymode?.paymodeName?.replace(" ", "\n")

        // The match is exact and case-sensitive. A null paymode or name matches nothing. A name
        // outside these four clears logoView, so a recycled row shows no other wallet's image.
        if (item.paymode?.paymodeName.equals("Google Pay")) {
            holder.logoView.setImageResource(R.drawable.google_pay)
        } else if (item.paymode?.paymodeName.equals("Paytm")) {
            holder.logoView.setImageResource(R.drawable.paytm)
        } else if (item.paymode?.paymodeName.equals("PhonePe")) {
            holder.logoView.setImageResource(R.drawable.phone_pe)
        } else if (item.paymode?.paymodeName.equals("BHIM")) {
            holder.logoView.setImageResource(R.drawable.bhim)
        } else {
            holder.logoView.setImageDrawable(null)
        }

        holder.itemView.setOnClickListener{
            // The position comes from bind time and is read back by the listener.
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
