/*
 * Recycler adapter that lists donation amounts, each with a check box; items whose id is in the
 * selected list start checked. Row clicks are not handled here. The row's position goes into the
 * clicked view's tag, and the shared listener gets the view, which it can map back to an item
 * through getItems.
 */
package app.payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.models.DonationData
import app.R

internal class DonationAdapter(
    private var donationList: List<DonationData?>,
    selectedIds: List<Int?>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<DonationAdapter.DonationViewHolder>() {

    init {
        // Donations chosen before this screen opened start as added.
        donationList.forEach { if (it != null && selectedIds.contains(it.donationDetailsId)) it.amountAdded = true }
    }

    class DonationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val amountView: TextView = itemView.findViewById(R.id.donationAmount)
        val checkBox: CheckBox = itemView.findViewById(R.id.donationCheck)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonationAdapter.DonationViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.donation_layout, parent, false)
        return DonationViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DonationAdapter.DonationViewHolder, position: Int) {
        val item = donationList[position]
        holder.amountView.text = "\u20b9${item?.donationAmount}"
        // The box only mirrors amountAdded, and the adapter sets that flag only in init. A
        // listener that toggles it must notify the adapter for the box to change.
        holder.checkBox.isChecked = item?.amountAdded == true
        holder.itemView.setOnClickListener {
            // This is the position at bind time. The listener reads it back from the tag.
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return donationList.size
    }

    fun getItems(): List<DonationData?> = donationList
}
