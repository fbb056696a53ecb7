/*
 * Drives the card checkout screen end to end: it opens the screen from the options screen, types
 * into the card fields, and waits for the BIN lookup to pick the debit or credit tab, the brand
 * logo and the fee. It then pays through to the bank page in WebViewActivity. The private helpers
 * read the state the assertions need: whether a field shows the error background, which tab
 * carries a marker drawable, and the amount shown. The tests also cover taps made before the
 * lookup finishes, leaving during a lookup, and gateway refusals that end in the error dialog.
 */
package card

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import modes.Modes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.Flow
import java.time.Year
import java.util.Calendar

/** Job 4: the card screen (the options screen's `netbanking` tile), its BIN lookup, rules and payment. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    /**
     * December two years ahead in MM/YY form, so it is always in the future.
     */
    private val future = String.format("12/%02d", (Year.now().value + 2) % 100)

    private fun openCardScreen(): FinalCheckOutPageActivity {
        val screen = Flow.openMode(Screens.openOptions(), R.id.netbanking)
        // Waits until the card types have loaded, in the order VISA, MASTER, RuPay.
        Flow.waitUntil { FinalCheckOutPageActivity.cardTypes().map { it.cardType } == listOf("VISA", "MASTER", "RuPay") }
        return screen
    }

    private fun FinalCheckOutPageActivity.type(id: Int, text: String): String {
        val field = findViewById<EditText>(id)
        field.setText(text)
        // Returns the field's text after setText, so output from the formatting watchers can be
        // asserted.
        return field.text.toString()
    }

    private fun FinalCheckOutPageActivity.fill(number: String, expiry: String = future, cvv: String = "123", name: String = "Asha Rao") {
        type(R.id.cardNumber, number)
        type(R.id.expiryDate, expiry)
        type(R.id.cvv, cvv)
        type(R.id.cardHolderName, name)
    }

    private fun FinalCheckOutPageActivity.logo() = findViewById<ImageView>(R.id.brandLogo)
    private fun FinalCheckOutPageActivity.proceed() = findViewById<Button>(R.id.proceedButton)
    private fun FinalCheckOutPageActivity.amount() = getAmountView()!!.text.toString()
    private fun FinalCheckOutPageActivity.tabs() =
        listOf(R.id.debitTab, R.id.creditTab).map { findViewById<TextView>(it).compoundDrawables[0] != null }
    private fun FinalCheckOutPageActivity.flagged(id: Int) =
        shadowOf(findViewById<View>(id).background).createdFromResId == R.drawable.input_error_background

    @Test
    fun creditCardLooksUpItsBinPaysAndEndsOnTheBankPage() {
        val screen = openCardScreen()
        screen.fill("4000 0000 0000 0002")
        Flow.waitUntil { Screens.visible(screen.logo()) }
        // This number looks up as a VISA credit card, so only the credit tab is marked.
        assertEquals(listOf(false, true), screen.tabs())
        assertEquals(R.drawable.visa, shadowOf(screen.logo().drawable).createdFromResId)
        assertEquals("505.00", screen.amount()) // the credit card mapping's fixed fee of 5
        assertTrue(screen.proceed().isEnabled)
        // The proceed label repeats the shown total after the rupee sign.
        assertEquals("Proceed (\u20b9505.00)", screen.proceed().text.toString())

        Flow.tap(screen.proceed())
        val web = Flow.next(screen, WebViewActivity::class.java)
        // the gateway decrypted the card fields: the page names the card it read
        assertTrue(Screens.page(web), Screens.page(web).contains("INR 505.00 by Credit Card XXXXXXXXXXXX0002"))
        Screens.finishOnBankPage(web, "pay")
        // The pay outcome on the bank page ends the web screen with result code 902 and puts the
        // response in its result intent.
        assertEquals(902, shadowOf(web).resultCode)
        val result = shadowOf(web).resultIntent.getParcelableExtra<TransactionResponsesModel>(SabPaisaActivity.EXTRA_RESPONSE)!!
        assertEquals(listOf("SUCCESS", "505.0", "Credit Card"), listOf(result.status, result.paidAmount, result.paymentMode))
        // the requests' payloads, the card number and the payer's email among them, stay out of the API log
        assertTrue(ShadowLog.getLogsForTag("SABPAISA API CALL...").none { it.msg.contains("4000000000000002") || it.msg.contains("asha@example.com") })
    }

    @Test
    fun fieldsAreFormattedAndExpiryCvvAndNameValidated() {
        val screen = openCardScreen()
        // Digits are grouped in fours, and the expiry gets its slash as it is typed.
        assertEquals("4111 1111 1111 1111", screen.type(R.id.cardNumber, "4111111111111111"))
        assertEquals("12/30", screen.type(R.id.expiryDate, "1230"))
        Flow.waitUntil { Screens.visible(screen.logo()) }

        // An expiry in the past flags the field and disables proceed.
        screen.fill("4111111111111111", expiry = "01/20")
        assertTrue(screen.flagged(R.id.expiryDate))
        assertFalse(screen.proceed().isEnabled)

        screen.fill("4111111111111111", expiry = String.format("%1\$tm/%1\$ty", Calendar.getInstance())) // valid to the month's end
        assertFalse(screen.flagged(R.id.expiryDate))

        screen.fill("4111111111111111", cvv = "12")
        assertFalse(screen.flagged(R.id.expiryDate))
        // A two-digit CVV flags only the CVV field; the expiry stays clear.
        assertTrue(screen.flagged(R.id.cvv))
        assertFalse(screen.proceed().isEnabled)

        screen.fill("4111111111111111", name = "A")
        assertTrue(screen.flagged(R.id.cardHolderName))
        assertFalse(screen.proceed().isEnabled)

        // Leading spaces are dropped and runs of spaces collapse to one.
        assertEquals("Asha Rao", screen.type(R.id.cardHolderName, "  Asha   Rao"))
        assertFalse(screen.flagged(R.id.cardHolderName))
        assertTrue(screen.proceed().isEnabled)
    }

    @Test
    fun binLookupChoosesDebitOrCreditAndTheMapping() {
        val screen = openCardScreen()
        // Filling with an empty number sets a valid expiry, CVV and name once, so only the number
        // changes inside the loop.
        screen.fill("")
        // VISA debit -> paymode 1 (fee 5), RuPay debit -> paymode 12 (no fee), MASTER credit -> paymode 2
        for ((number, tabs, amount, logo) in listOf(
            listOf("4111111111111111", listOf(true, false), "505.00", R.drawable.visa),
            listOf("6070000000000002", listOf(true, false), "500.00", R.drawable.rupay),
            listOf("5555555555554444", listOf(false, true), "505.00", R.drawable.mastercard),
        )) {
            screen.type(R.id.cardNumber, "")
            // Clearing the number hides the logo, so each lookup's result is observed fresh.
            assertFalse(Screens.visible(screen.logo()))
            screen.type(R.id.cardNumber, number as String)
            Flow.waitUntil { Screens.visible(screen.logo()) }
            assertEquals(number, tabs, screen.tabs())
            assertEquals(number, amount, screen.amount())
            assertEquals(number, logo, shadowOf(screen.logo().drawable).createdFromResId)
        }
    }

    @Test
    fun tappedBeforeTheLookupTheActivityAsksForTheCardThenTheNextTapPays() {
        val screen = openCardScreen()
        screen.fill("6521500000000006")
        // performClick is used rather than Flow.tap so the tap lands while the lookup is still
        // pending.
        screen.proceed().performClick() // before the delayed lookup: SabPaisaActivity.requestCardInfo
        shadowOf(Looper.getMainLooper()).idle()
        // Waits for both the loader to close and the logo to appear, showing that the lookup
        // started by the tap has finished.
        Flow.waitUntil { !Screens.shown(screen, "LoadingDialogFragment") && Screens.visible(screen.logo()) }
        assertEquals(listOf(false, true), screen.tabs())
        assertEquals(R.drawable.rupay, shadowOf(screen.logo().drawable).createdFromResId)

        Flow.tap(screen.proceed())
        val web = Flow.next(screen, WebViewActivity::class.java)
        assertTrue(Screens.page(web).contains("by Rupay Credit Card XXXXXXXXXXXX0006"))

        // The next payment names a Debit Card, which shows the new lookup's type replaced the
        // earlier RuPay credit result.
        screen.type(R.id.cardNumber, "4111111111111111") // another card: looked up again
        Flow.waitUntil { screen.tabs() == listOf(true, false) }
        Flow.tap(screen.proceed())
        assertTrue(Screens.page(Flow.next(screen, WebViewActivity::class.java)).contains("by Debit Card XXXXXXXXXXXX1111"))
    }

    @Test
    fun fifteenDigitCardsAndFourDigitCodesPay() {
        val screen = openCardScreen()
        // A 15-digit number with a four-digit CVV passes validation.
        screen.fill("378282246310005", cvv = "1234")
        assertFalse(screen.flagged(R.id.cvv))
        assertTrue(screen.proceed().isEnabled)
        Flow.waitUntil { Screens.visible(screen.logo()) }
        Flow.tap(screen.proceed()) // AMEX is no listed brand: the activity asks for the card, the next tap pays
        // The loader closing marks that card lookup as done; only then does the second tap pay.
        Flow.waitUntil { !Screens.shown(screen, "LoadingDialogFragment") }
        Flow.tap(screen.proceed())
        assertTrue(Screens.page(Flow.next(screen, WebViewActivity::class.java)).contains("by Credit Card XXXXXXXXXXXX0005"))
    }

    @Test
    fun aTapLookupFindingACardTypeThatIsOffShowsItsErrorAndEndsTheLoader() {
        val screen = Modes.open(2) { details ->
            details.activeMapping!!.replaceAll { if (it?.paymode?.paymodeId == 1) it.copy(paymode = it.paymode!!.copy(active = false)) else it }
            details
        }
        Flow.waitUntil { FinalCheckOutPageActivity.cardTypes().size == 3 }
        screen.fill("4000000000000002")
        Flow.waitUntil { Screens.visible(screen.logo()) }
        screen.type(R.id.cardNumber, "4111111111111111") // a debit card, tapped before its own lookup
        // This tap's own lookup finds the debit type, which was switched off above.
        screen.proceed().performClick()
        Flow.waitUntil { Screens.visible(screen.findViewById(R.id.cardErrorText)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("We cannot process Debit Card.", screen.findViewById<TextView>(R.id.cardErrorText).text.toString())
        // The error must also dismiss the loading dialog.
        assertFalse(Screens.shown(screen, "LoadingDialogFragment"))
    }

    @Test
    fun leavingBeforeOrAfterTheLookupIsSentEndsQuietly() {
        for (sent in listOf(false, true)) {
            val screen = openCardScreen()
            screen.type(R.id.cardNumber, "4111111111111111")
            // In the second round, the screen is left only after the BIN request has gone out.
            if (sent) Modes.untilSent("/getByBinCode/")
            Modes.leave(screen)
            // Waiting 2.5 s gives any late reply or delayed lookup time to arrive; the test passes
            // if nothing throws.
            Modes.later(2500)
        }
    }

    @Test
    fun unknownBinAndDeclinedCardEndInTheErrorDialogWithoutABankPage() {
        // unknown BIN: "Not found." chooses no tab and no brand; the gateway refuses a card without a pay mode
        val unknown = openCardScreen()
        unknown.fill("9999 9999 9999 9995")
        unknown.proceed().performClick()
        // Running the main looper lets the tap's lookup start; the wait then needs the loader gone
        // and proceed enabled again.
        shadowOf(Looper.getMainLooper()).idle()
        Flow.waitUntil { !Screens.shown(unknown, "LoadingDialogFragment") && unknown.proceed().isEnabled }
        assertEquals(listOf(false, false), unknown.tabs())
        assertFalse(Screens.visible(unknown.logo()))
        Flow.tap(unknown.proceed())
        assertEquals("Pay mode not available for this merchant", Screens.errorMessage(unknown))
        assertFalse(Screens.opened(unknown))

        // a known BIN failing the gateway's Luhn check: its decline reaches the error dialog
        val declined = openCardScreen()
        // Only the last digit differs from 4111 1111 1111 1111, the number the earlier tests pay
        // with.
        declined.fill("4111 1111 1111 1112")
        Flow.waitUntil { Screens.visible(declined.logo()) }
        Flow.tap(declined.proceed())
        assertEquals("Invalid card number", Screens.errorMessage(declined))
        assertFalse(Screens.shown(declined, "LoadingDialogFragment"))
        assertFalse(Screens.opened(declined))
        // The request body log must not contain the payer's email.
        assertTrue(ShadowLog.getLogsForTag("SABPAISA API Body").none { it.msg.contains("asha@example.com") })
    }
}
