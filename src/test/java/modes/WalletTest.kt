/*
 * Drives the wallet screen: picking a wallet from the list shows its check, prices the pay button
 * with that wallet's fee, and pays through the bank page. A second test makes one wallet's fee
 * slab miss the order, so the button follows whichever wallet was picked last.
 */
package modes

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.R
import modes.Modes.text
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow

/** Job 6: wallets (PaymentModeFragment). */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @Test
    fun choosingAWalletPaysItThroughItsBankPage() {
        val screen = Modes.open(R.id.wallet_layout)
        val wallets = Modes.rows(screen.findViewById(R.id.walletList))
        // The names show on two lines in the list, while the response carries the bank name with a
        // space.
        assertEquals(listOf("Test\nWallet", "Other\nWallet"), wallets.map { it.text(R.id.walletName) })
        val pay = screen.findViewById<Button>(R.id.proceedButton)
        assertFalse(pay.isEnabled)

        Flow.tap(wallets[1])
        assertEquals("Proceed (₹511.80)", screen.text(R.id.proceedButton)) // 500 + fixed fee 10 + 18% GST
        Flow.tap(pay)
        // Request code 7, the same paymode id the second test opens the screen with.
        val (code, response) = Modes.bankPage(screen, 7)
        assertEquals(902, code)
        assertEquals("Other Wallet", response!!.bankName)
        assertEquals("511.8", response.paidAmount)
    }

    @Test
    fun theCheckAndThePayButtonFollowThePickedWalletsFeeSlab() {
        val screen = Modes.open(7) { details -> // Test Wallet's only slab starts above the order's 500
            details.activeMapping!!.first { it?.endpoint?.bankId == 51 }!!.feeList!!.let { it[0] = it[0].copy(slabFloor = 1000.0) }
            details
        }
        val list = screen.findViewById<RecyclerView>(R.id.walletList)
        val pay = screen.findViewById<Button>(R.id.proceedButton)
        fun pick(row: Int) = Flow.tap(Modes.rows(list)[row])
        fun checked() = Modes.rows(list).map { it.findViewById<View>(R.id.walletCheck).visibility == View.VISIBLE }
        assertEquals(listOf(false, false), checked())

        pick(0)
        assertEquals(listOf(true, false), checked())
        // No slab covers 500 for the wallet with bank id 51, so the button shows no amount and
        // stays off.
        assertFalse(pay.isEnabled)
        assertEquals("Proceed ", screen.text(R.id.proceedButton))
        pick(1)
        assertEquals(listOf(false, true), checked())
        assertTrue(pay.isEnabled)
        assertEquals("Proceed (₹511.80)", screen.text(R.id.proceedButton))
        // Picking the first wallet again moves the check back and disables the button again.
        pick(0)
        assertEquals(listOf(true, false), checked())
        assertFalse(pay.isEnabled)
    }
}
