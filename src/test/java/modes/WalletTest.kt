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

/** Job 6: the wallet tile's screen (PaymentModeFragment). */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @Test
    fun choosingAWalletPaysItThroughItsBankPage() {
        val screen = Flow.openMode(Flow.openOptions(), R.id.wallet_layout)
        val wallets = Modes.rows(screen.findViewById<RecyclerView>(R.id.walletList))
        assertEquals(listOf("Test\nWallet", "Other\nWallet"), wallets.map { it.findViewById<TextView>(R.id.walletName).text.toString() })
        val pay = screen.findViewById<Button>(R.id.proceedButton)
        assertFalse(pay.isEnabled)

        Flow.tap(wallets[1])
        assertTrue(pay.isEnabled)
        assertEquals("Proceed (₹511.80)", pay.text.toString()) // 500 + fixed fee 10 + 18% GST
        Flow.tap(pay)
        val (code, response) = Modes.bankPage(screen, 7)
        assertEquals(902, code)
        assertEquals("Other Wallet", response!!.bankName)
        assertEquals("511.8", response.paidAmount)
    }
}
