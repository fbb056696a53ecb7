/*
 * Opens the options screen and taps the two donation rows to check that each tap toggles that
 * row's checkbox and moves the shown total by the row's amount. It then checks that the payment
 * details keep the selected donation. The row helpers read views through the RecyclerView's view
 * holders, so they work only for rows that are laid out.
 */
package options

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow

/** Job 2: the donations of the options screen. */
@RunWith(RobolectricTestRunner::class)
class DonationTest {
    @Test
    fun addingAndRemovingDonationsChangesTheAmountAndTheSummary() {
        val options = Flow.openOptions()
        val amount = options.findViewById<TextView>(R.id.amount_value)
        val rows = options.findViewById<RecyclerView>(R.id.recycler_view)
        // The lookup goes by adapter position, not child index, and `!!` fails the test if no
        // bound holder exists at that position.
        fun row(i: Int): View = rows.findViewHolderForAdapterPosition(i)!!.itemView
        fun added() = (0..1).map { row(it).findViewById<CheckBox>(R.id.donationCheck).isChecked }
        assertEquals(View.VISIBLE, options.findViewById<View>(R.id.order_summary_value).visibility)
        assertEquals(listOf("\u20b910.0", "\u20b925.0"), (0..1).map { row(it).findViewById<TextView>(R.id.donationAmount).text.toString() })
        assertEquals("500.00", amount.text.toString())

        // Worked numbers: 500.00 plus 10 from row 0 gives 510.00, plus 25 from row 1 gives 535.00,
        // and removing row 0 leaves 525.00.
        Flow.tap(row(0))
        assertEquals("510.00", amount.text.toString())
        Flow.tap(row(1))
        assertEquals("535.00", amount.text.toString())
        assertEquals(listOf(true, true), added())
        Flow.tap(row(0))
        assertEquals("525.00", amount.text.toString())
        assertEquals(listOf(false, true), added())
        // Only row 1 is still checked, and the details record its selection as index 2 and its
        // amount as 25.
        assertEquals(listOf(2), options.getPaymentDetails()!!.donationSelectedIndex)
        assertEquals(25f, options.getPaymentDetails()!!.donationAmount)
    }
}
