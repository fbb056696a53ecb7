/*
 * Lists wallet endpoints as rows with a name, a check mark and a logo. The check mark is visible
 * only when selectedAndroid is true. The logo is set in two steps: first a bundled drawable chosen
 * by a case-insensitive match of bankName against seven names, then PaymentHelper.loadCachedIcon
 * keyed by the bank id. The cache step runs for every row and comes second, so anything it puts
 * into logoView lands on top of the bundled drawable. Row clicks reach the shared listener with
 * the position in the view's tag.
 */
package app.payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import app.payment2.PaymentHelper
import app.R

internal class WalletEndpointAdapter(
    private var listData: ArrayList<ActiveMapping>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<WalletEndpointAdapter.WalletEndpointViewHolder>() {

    class WalletEndpointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.walletLogo)
        val nameView: TextView = itemView.findViewById(R.id.walletName)
        val checkView : ImageView = itemView.findViewById(R.id.walletCheck)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletEndpointAdapter.WalletEndpointViewHolder {
        // This reuses wallet_layout from WalletAdapter, so that layout must also contain
        // walletCheck.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.wallet_layout, parent, false)
        return WalletEndpointViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: WalletEndpointAdapter.WalletEndpointViewHolder, position: Int) {
        val item = listData[position]
        // Each space becomes a line break, and a null endpoint or name leaves the text null.
        holder.nameView.text = item.endpoint?.bankName?.replace(" ", "\n")
        // A null flag counts as unselected, so the check is hidden.
        val isSelected = item.selectedAndroid == true
        if (isSelected)
            holder.checkView.visibility = View.VISIBLE
        else
           holder.checkView.visibility = View.GONE

        // bank names are matched ignoring case
        when {
            // The match ignores case, so "amazonpay" matches here. A null bankName matches none of
            // the branches, and the when statement then changes nothing.
            item.endpoint?.bankName.equals("AMAZONPAY", true) -> {
                holder.logoView.setImageResource(R.drawable.amazon_pay)
            }
            item.endpoint?.bankName.equals("Airtel money", true) -> {
                holder.logoView.setImageResource(R.drawable.airtel_money)
            }
            item.endpoint?.bankName.equals("Phonepe", true) -> {
                holder.logoView.setImageResource(R.drawable.phone_pe)
            }
            item.endpoint?.bankName.equals("Paytm", true) -> {
                holder.logoView.setImageResource(R.drawable.paytm)
            }
            item.endpoint?.bankName.equals("FreeCharge", true) -> {
                holder.logoView.setImageResource(R.drawable.free_charge)
            }
            item.endpoint?.bankName.equals("OLAMoney", true) -> {
                holder.logoView.setImageResource(R.drawable.ola_money)
            }
            item.endpoint?.bankName.equals("Reliance Jio Money", true) -> {
                holder.logoView.setImageResource(R.drawable.jio_money)
            }
        }

        // The Boolean result is ignored here. A null bankId is passed as the key "null".
        PaymentHelper.loadCachedIcon(
            holder.itemView.context, holder.logoView,
            listData[position].endpoint?.bankId.toString()
        )
        holder.itemView.setOnClickListener{
            // The listener reads this tag to find the tapped row.
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
