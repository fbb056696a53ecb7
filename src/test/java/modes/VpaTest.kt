package modes

import android.view.View
import android.widget.Button
import android.widget.EditText
import app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow

/** Job 7: the UPI ID screen (VpaPaymentFragment). */
@RunWith(RobolectricTestRunner::class)
class VpaTest {
    @Test
    fun aRegisteredUpiIdIsValidatedAndPaidThroughItsBankPage() {
        val screen = Flow.openMode(Flow.openOptions(), R.id.fallback)
        val input = screen.findViewById<EditText>(R.id.vpaInput)
        val proceed = screen.findViewById<Button>(R.id.proceedButton)
        input.setText("payer@")
        assertFalse(proceed.isEnabled)
        input.setText("payer@okbank")
        Flow.waitUntil { proceed.isEnabled }
        assertEquals("Proceed (₹500.00)", proceed.text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.statusIcon).visibility)

        Flow.tap(proceed)
        val (code, response) = Modes.bankPage(screen, 6)
        assertEquals(902, code)
        assertEquals("UPI", response!!.paymentMode)
        assertEquals("500.0", response.paidAmount)
    }
}
