/*
 * Lists payment modes as rows with a text label and an icon button, both chosen from the item's
 * paymode id. Ids 5, 13 and 4 have their own label and icons, and any other id, null included,
 * falls back to the E-IMPS label and the imps icons. The item's selectedAndroid flag picks the
 * selected or unselected icon variant and sets the button state; the adapter reads this flag but
 * never writes it. The list is set only by the constructor, and each row click reaches the shared
 * listener with the row position in the clicked view's tag.
 */
package app.payment.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import app.R

internal class CashModeAdapter(
    private var listData: ArrayList<ActiveMapping>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<CashModeAdapter.CashModeViewHolder>() {

    class CashModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkButton: ImageButton = itemView.findViewById(R.id.cashModeCheck)
        // we are displaying mode view
        val modeNameView: TextView = itemView.findViewById(R.id.cashModeName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CashModeAdapter.CashModeViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cash_mode_layout, parent, false)
        return CashModeViewHolder(itemView)
    }

    /**
     * A null id, or any id other than 5, 13 and 4, falls to the else branch. For example, an id of
     * 7 gives "E-IMPS".
     */
    private fun getModeLabel(paymodeId: Int?): CharSequence {
        return when (paymodeId) {
            5 -> "E-NEFT"
            13 -> "E-RTGS"
            4 -> "CASH"
            else -> "E-IMPS"
        }
    }

    /**
     *
     * 5  - E-NEFT
     *
     * 13 - E-RTGS
     *
     * 4  - CASH
     *
     * imps
     */
    override fun onBindViewHolder(holder: CashModeAdapter.CashModeViewHolder, position: Int) {
        val item = listData[position]

        holder.modeNameView.text = getModeLabel(item.paymode?.paymodeId)

        val icon: Int
        // selectedAndroid is nullable, and null counts as unselected. For example, an id of 13
        // with the flag set to true gives rtgs_selected; the same id with the flag null gives
        // rtgs_unselected.
        if (item.selectedAndroid == true) {
            //Selected
            icon = when (item.paymode?.paymodeId) {
                5 -> {
                    R.drawable.neft_selected
                }

                13 -> {
                    R.drawable.rtgs_selected
                }

                4 -> {
                    R.drawable.cash_selected
                }

                else -> {
                    R.drawable.imps_selected
                }
            }
        } else {
            //Unselected
            icon = when (item.paymode?.paymodeId) {
                5 -> {
                    R.drawable.neft_unselected
                }

                13 -> {
                    R.drawable.rtgs_unselected
                }

                4 -> {
                    R.drawable.cash_unselected
                }

                else -> {
                    R.drawable.imps_unselected
                }
            }
        }

        holder.checkButton.setImageResource(icon)
        // This uses the same flag as the icon choice, so the icon and the button state always
        // agree.
        holder.checkButton.isSelected = item.selectedAndroid == true

        holder.itemView.setOnClickListener{
            // The listener maps this tag back to an entry in its own copy of the list.
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
