package modes

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow

/** Job 9: cash, NEFT, RTGS and IMPS (CheckoutFragment with CashModeAdapter). */
@RunWith(RobolectricTestRunner::class)
class CashTest {
    @Test
    fun aModeAndItsBankProceedThroughTheBankPage() {
        val screen = Flow.openMode(Flow.openOptions(), R.id.extended_layout)
        val modes = Modes.rows(screen.findViewById<RecyclerView>(R.id.modeList))
        assertEquals(listOf("CASH", "E-NEFT", "E-RTGS", "E-IMPS"), modes.map { it.findViewById<TextView>(R.id.cashModeName).text.toString() })
        assertEquals("Cash Payment", screen.findViewById<TextView>(R.id.selectedModeText).text.toString())
        val proceed = screen.findViewById<Button>(R.id.proceedButton)
        assertFalse(proceed.isEnabled)

        Flow.tap(modes[1])
        assertEquals("E-NEFT Payment", screen.findViewById<TextView>(R.id.selectedModeText).text.toString())
        val status = screen.findViewById<TextView>(R.id.statusText)
        Flow.tap(status)
        val banks = Modes.rows(screen.findViewById<RecyclerView>(R.id.bankList))
        assertEquals(listOf("Test Bank NEFT"), banks.map { it.findViewById<TextView>(R.id.bankName).text.toString() })
        Flow.tap(banks[0])
        assertEquals("Test Bank NEFT", status.text.toString())
        assertTrue(proceed.isEnabled)
        assertEquals("Proceed (₹500.00)", proceed.text.toString())

        Flow.tap(proceed)
        val (code, response) = Modes.bankPage(screen, 5)
        assertEquals(902, code)
        assertEquals("Test Bank NEFT", response!!.bankName)
        assertEquals("NEFT", response.paymentMode)
    }
}
