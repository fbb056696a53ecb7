/*
 * Drives the cash, NEFT, RTGS and IMPS screen: picking a mode in the grid, opening its bank list
 * through the status text, and paying through the bank page. Three tests start the screen from
 * payment details edited before launch. They check how the grid groups mappings by paymode, how a
 * fee slab that misses the order blocks Proceed, and how a bank the gateway refuses ends with a
 * message. Modes.rows lets 500 ms pass on both clocks before it reads rows.
 */
package modes

import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.models.Endpoint
import modes.Modes.text
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Flow

/** Job 9: cash, NEFT, RTGS and IMPS (CheckoutFragment with CashModeAdapter). */
@RunWith(RobolectricTestRunner::class)
class CashTest {
    @Test
    fun aModeAndItsBankProceedThroughTheBankPage() {
        val screen = Modes.open(R.id.extended_layout)
        val modes = Modes.rows(screen.findViewById(R.id.modeList))
        assertEquals(listOf("CASH", "E-NEFT", "E-RTGS", "E-IMPS"), modes.map { it.text(R.id.cashModeName) })
        // Cash is the selected mode before any tap, and Proceed stays off until a bank is picked.
        assertEquals("Cash Payment", screen.text(R.id.selectedModeText))
        val proceed = screen.findViewById<Button>(R.id.proceedButton)
        assertFalse(proceed.isEnabled)

        Flow.tap(modes[1])
        assertEquals("E-NEFT Payment", screen.text(R.id.selectedModeText))
        // Tapping the status text opens the selected mode's bank list; once a bank is picked, the
        // same text shows its name.
        Flow.tap(screen.findViewById(R.id.statusText))
        val banks = Modes.rows(screen.findViewById(R.id.bankList))
        assertEquals(listOf("Test Bank NEFT"), banks.map { it.text(R.id.bankName) })
        Flow.tap(banks[0])
        assertEquals("Test Bank NEFT", screen.text(R.id.statusText))
        assertEquals("Proceed (₹500.00)", screen.text(R.id.proceedButton))

        Flow.tap(proceed)
        // Asserts that the bank page was started with request code 5 for E-NEFT, then plays its
        // "pay" link and returns the result the page ended with.
        val (code, response) = Modes.bankPage(screen, 5)
        assertEquals(902, code)
        assertEquals("NEFT", response!!.paymentMode)
        assertEquals("Test Bank NEFT", response.bankName)
    }

    /** Active modes, one cell each with all their banks; each cell's label and icon by paymode and selection. */
    @Test
    fun theGridShowsEachActiveModeOnceWithItsLabelAndIcon() {
        // A second mapping copied from paymode 4 with endpoint 35 adds a bank to the cash cell
        // rather than a new cell, and marking paymode 10 inactive drops E-IMPS, leaving three
        // cells.
        val screen = Modes.open(4) { details ->
            val mappings = details.activeMapping!!
            mappings.add(mappings.first { it?.paymode?.paymodeId == 4 }!!.copy(endpoint = Endpoint(35, "Second Branch")))
            val imps = mappings.indexOfFirst { it?.paymode?.paymodeId == 10 }
            mappings[imps] = mappings[imps]!!.copy(paymode = mappings[imps]!!.paymode!!.copy(active = false))
            details
        }
        val grid = screen.findViewById<RecyclerView>(R.id.modeList)
        // Reads each cell's icon back as the drawable resource it was created from; only the
        // selected cell carries a selected icon.
        fun icons() = Modes.rows(grid).map { shadowOf(it.findViewById<ImageButton>(R.id.cashModeCheck).drawable).createdFromResId }
        assertEquals(listOf("CASH", "E-NEFT", "E-RTGS"), Modes.rows(grid).map { it.text(R.id.cashModeName) })
        assertEquals(listOf(R.drawable.cash_selected, R.drawable.neft_unselected, R.drawable.rtgs_unselected), icons())
        Flow.tap(screen.findViewById(R.id.statusText))
        assertEquals(listOf("Test Bank Branch", "Second Branch"), Modes.rows(screen.findViewById(R.id.bankList)).map { it.text(R.id.bankName) })

        Flow.tap(Modes.rows(grid)[1])
        assertEquals(listOf(R.drawable.cash_unselected, R.drawable.neft_selected, R.drawable.rtgs_unselected), icons())
        Flow.tap(Modes.rows(grid)[2])
        assertEquals("E-RTGS Payment", screen.text(R.id.selectedModeText))
        assertEquals(listOf(R.drawable.cash_unselected, R.drawable.neft_unselected, R.drawable.rtgs_selected), icons())
    }

    @Test
    fun aBankWhoseFeeSlabsMissTheAmountCannotProceed() {
        val screen = Modes.open(4) { details -> // the cash bank's only slab starts above the order's 500
            details.activeMapping!!.first { it?.paymode?.paymodeId == 4 }!!.feeList!!.let { it[0] = it[0].copy(slabFloor = 1000.0) }
            details
        }
        Flow.tap(screen.findViewById(R.id.statusText))
        Flow.tap(Modes.rows(screen.findViewById(R.id.bankList))[0])
        // With no slab covering 500, picking the bank still leaves Proceed disabled.
        assertFalse(screen.findViewById<Button>(R.id.proceedButton).isEnabled)
    }

    @Test
    fun aBankTheGatewayDoesNotOfferShowsItsMessageAndNoBankPage() {
        val screen = Modes.open(4) { details ->
            val mappings = details.activeMapping!!
            val cash = mappings.indexOfFirst { it?.paymode?.paymodeId == 4 }
            // Endpoint 39 replaces the cash bank, so the gateway answers the payment with its
            // refusal message.
            mappings[cash] = mappings[cash]!!.copy(endpoint = Endpoint(39, "Closed Branch"))
            details
        }
        Flow.tap(screen.findViewById(R.id.statusText))
        Flow.tap(Modes.rows(screen.findViewById(R.id.bankList))[0])
        Flow.tap(screen.findViewById(R.id.proceedButton))
        assertEquals("Pay mode not available for this merchant", Modes.message(screen))
        // After the refusal the loading dialog is gone and no bank page was started.
        assertNull(screen.supportFragmentManager.findFragmentByTag("TextLoadingDialogFragment"))
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }
}
