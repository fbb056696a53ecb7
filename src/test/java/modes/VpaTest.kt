/*
 * Drives the UPI ID screen, where each edit of the ID is checked for shape and, after a debounce,
 * validated with the gateway before Proceed is enabled. The tests time the debounce with
 * Modes.later, which moves both the looper's clock and the wall clock. They use sendValidation to
 * stop right after the validation request is sent, so an edit or leaving can land before its
 * answer.
 */
package modes

import android.view.View
import android.widget.Button
import android.widget.EditText
import app.R
import modes.Modes.text
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Flow

/** Job 7: UPI ID (VpaPaymentFragment). */
@RunWith(RobolectricTestRunner::class)
class VpaTest {
    @Test
    fun aRegisteredUpiIdIsValidatedAndPaidThroughItsBankPage() {
        val screen = Modes.open(R.id.fallback)
        val input = screen.findViewById<EditText>(R.id.vpaInput)
        val proceed = screen.findViewById<Button>(R.id.proceedButton)
        // Proceed is off straight after a wrong-shaped ID, with no wait.
        input.setText("payer@")
        assertFalse(proceed.isEnabled)
        input.setText("payer@okbank")
        Modes.later(1000)
        Flow.waitUntil { proceed.isEnabled }
        assertEquals("Proceed (₹500.00)", screen.text(R.id.proceedButton))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.statusIcon).visibility)

        Flow.tap(proceed)
        // Request code 6 for UPI; the paid amount stays at 500 with no fee added.
        val (code, response) = Modes.bankPage(screen, 6)
        assertEquals(902, code)
        assertEquals("UPI", response!!.paymentMode)
        assertEquals("500.0", response.paidAmount)
    }

    /** The debounce passes (its check reads the wall clock) and sends the validation; its answer is still to come. */
    private fun sendValidation() {
        Thread.sleep(600)
        Modes.untilSent("/vpa/validate")
    }

    @Test
    fun anAnswerForAnIdSinceEditedIntoAWrongShapeKeepsProceedDisabled() {
        val screen = Modes.open(R.id.fallback)
        val input = screen.findViewById<EditText>(R.id.vpaInput)
        input.setText("payer@okbank")
        sendValidation()
        // The ID turns wrong-shaped while its validation is in flight, so the answer for
        // "payer@okbank" that arrives later must not enable Proceed.
        input.setText("payer@")
        Modes.later(1000)
        assertFalse(screen.findViewById<Button>(R.id.proceedButton).isEnabled)
    }

    @Test
    fun leavingBeforeOrAfterTheValidationIsSentEndsQuietly() {
        // Runs once leaving before the validation is sent and once after; each round passes if the
        // 1100 ms that follow raise nothing.
        for (sent in listOf(false, true)) {
            val screen = Modes.open(R.id.fallback)
            screen.findViewById<EditText>(R.id.vpaInput).setText("payer@okbank")
            if (sent) sendValidation()
            Modes.leave(screen)
            Modes.later(1100)
        }
    }

    @Test
    fun anUnregisteredUpiIdKeepsProceedDisabled() {
        val screen = Modes.open(R.id.fallback)
        screen.findViewById<EditText>(R.id.vpaInput).setText("nobody@okbank")
        Modes.later(2000) // the debounce, then the gateway's answer
        assertFalse(screen.findViewById<Button>(R.id.proceedButton).isEnabled)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.statusIcon).visibility)
    }

    /** Without verification the shape check and the debounce alone open Proceed; the gateway has the last word. */
    @Test
    fun withoutVerificationTheShapeAndDebounceGateProceedAndTheGatewayRefusesAnUnknownId() {
        val screen = Modes.open(6) { it.copy(isVpaVerify = false) }
        val input = screen.findViewById<EditText>(R.id.vpaInput)
        val proceed = screen.findViewById<Button>(R.id.proceedButton)
        // Each of these stays disabled after a full 1100 ms wait, while "ab@cd" later passes.
        for (text in listOf("a@okbank", "ab@cd@ef", "abcd", "ab@c")) {
            input.setText(text)
            Modes.later(1100)
            assertFalse(text, proceed.isEnabled)
        }
        input.setText("ab@cd")
        Modes.later(500)
        input.setText("ab@c") // a wrong shape before the debounce of the right one
        Modes.later(1100)
        assertFalse(proceed.isEnabled)
        input.setText("ab@cd")
        Modes.later(700)
        input.setText("ab@cde")
        Modes.later(900) // the first edit's run at 1000 does nothing: the second came in its last 500 ms
        assertFalse(proceed.isEnabled)
        Modes.later(100)
        // The second edit at 700 ms has its run at 1700 ms, so Proceed opens only after the last
        // 100 ms.
        assertTrue(proceed.isEnabled)

        Flow.tap(proceed)
        // The gateway refuses the unknown ID on payment with this message and starts no bank page.
        assertEquals("UPI id not registered", Modes.message(screen))
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }
}
