/*
 * Shows each dialog of the dialog package the way its caller does, then checks its text and
 * buttons. Dialogs are found by fragment tag. The SDK's screens tag them with the class's simple
 * name, while dialogs created here through a factory use the tag passed to show. Some tests reach
 * a dialog by driving the real flow against the test gateway, and others create one directly on a
 * host activity. The last test recreates the activity and checks that every dialog comes back.
 */
package result

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.R
import androidx.recyclerview.widget.RecyclerView
import app.checkout.UpiPaymentFragment as CheckoutUpiPaymentFragment
import callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import dialog.CallbackDialogFragment
import dialog.FailureDialogFragment
import dialog.MessageDialogFragment
import dialog.PaymentSummaryDialogFragment
import dialog.TextLoadingDialogFragment
import example.MerchantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.Screens.Companion.click
import result.Screens.Companion.dialog
import result.Screens.Companion.shown
import testing.Flow

/** Job 12: each dialog of dialog/ as its caller shows it, and its button. (Progress and failure: BankPageResultTest.) */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * This reads a TextView by id from the dialog's own view. requireView fails if that view is
     * not created yet.
     */
    private fun text(dialog: DialogFragment, id: Int) = dialog.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun refusedStartShowsAClosableMessageWhoseOkClosesTheGatewayScreen() {
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        // With an amount of 0.0, the gateway refuses the start with 400, and that code appears in
        // the message.
        val gateway = Robolectric.buildActivity(GatewayActivity::class.java, Screens.started(merchant).putExtra("amount", 0.0)).setup().get()
        Flow.waitUntil { dialog(gateway, "MessageDialogFragment") != null }
        val message = dialog(gateway, "MessageDialogFragment")!!
        assertEquals(listOf("Error", "Payment could not be started (400)"), listOf(text(message, R.id.title_text), text(message, R.id.message_text)))
        // The loading dialog is closed before the error shows.
        assertNull(dialog(gateway, "TextLoadingDialogFragment"))
        click(message, R.id.ok_button)
        assertNull(dialog(gateway, "MessageDialogFragment"))
        // OK on this message finishes the gateway activity.
        assertTrue(gateway.isFinishing)
    }

    @Test
    fun refusedPaymentShowsAMessageWhoseOkKeepsTheModeScreen() {
        val screens = Screens()
        val (_, web) = screens.bankPage()
        // Paying the transaction first makes the wallet payment below hit an order that is already
        // paid.
        Flow.bankPage(web.intent.getStringExtra(WebViewActivity.EXTRA_URL)!!, "pay")
        // the paid transaction again, with a wallet: the gateway refuses it
        val wallets = Flow.openMode(screens.options.get(), R.id.wallet_layout)
        val list = wallets.findViewById<RecyclerView>(R.id.walletList)
        // The wallet list fills asynchronously, so its first child exists only after this wait.
        Flow.waitUntil { list.childCount > 0 }
        Flow.tap(list.getChildAt(0))
        Flow.tap(wallets.findViewById(R.id.proceedButton))
        Flow.waitUntil { dialog(wallets, "MessageDialogFragment") != null }
        val message = dialog(wallets, "MessageDialogFragment")!!
        assertEquals(listOf("Error", "Transaction already paid"), listOf(text(message, R.id.title_text), text(message, R.id.message_text)))
        message.requireDialog().onBackPressed() // not closable: only OK closes it
        assertNotNull(dialog(wallets, "MessageDialogFragment"))
        click(message, R.id.ok_button)
        assertNull(dialog(wallets, "MessageDialogFragment"))
        // Unlike the start error, OK here leaves the mode screen open.
        assertFalse(wallets.isFinishing)
    }

    @Test
    fun tileWithoutACoveringFeeSlabShowsTheButtonDialogWhichOnlyCloses() {
        val options = Screens(amount = 0.5).options.get()
        // With no covering fee slab, the fallback tile shows the notice instead of starting a
        // screen, as the check below confirms.
        Flow.tap(options.findViewById(R.id.fallback))
        val notice = dialog(options, "ButtonDialogFragment")!!
        click(notice, R.id.primary_button)
        assertNull(dialog(options, "ButtonDialogFragment"))
        assertNull(shadowOf(options).nextStartedActivityForResult)
        assertFalse(options.isFinishing)
    }

    @Test
    fun upiTileShowsTheLoaderUntilTheGatewayAnswers() {
        val options = Flow.openOptions()
        CheckoutUpiPaymentFragment.responseMap.clear() // the process's cache of UPI links, kept across tests
        // The returned list collects the tags of dialogs shown from here on, so the assertion can
        // see the loader even though it is gone by then.
        val shown = shown(options)
        Flow.tap(options.findViewById(R.id.upi_intent))
        Flow.waitUntil { options.findViewById<View>(R.id.upiLayout).visibility == View.VISIBLE }
        // Exactly one loader was shown across both steps that open the panel.
        assertEquals(listOf("LoadingDialogFragment"), shown)
        assertNull(dialog(options, "LoadingDialogFragment"))
    }

    @Test
    fun cardHelpIconShowsTheCenteredHelpClosedByOk() {
        val card = Flow.openMode(Flow.openOptions(), R.id.netbanking)
        Flow.tap(card.findViewById(R.id.helpIcon))
        click(dialog(card, "CenteredDialogFragment")!!, R.id.ok_button)
        assertNull(dialog(card, "CenteredDialogFragment"))
        assertFalse(card.isFinishing)
    }

    @Test
    fun callbackDialogFromALibraryCallerReportsItsButtonAndStaysOpen() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var selected = 0
        // The factory takes the callback, and showing the dialog under a tag makes it findable.
        CallbackDialogFragment.factory.create(object : SelectionCallback {
            override fun onSelection() { selected++ }
        }).show(host.supportFragmentManager, "callback")
        click(dialog(host, "callback")!!, R.id.action_button)
        // The button reports once and does not dismiss the dialog.
        assertEquals(1, selected)
        assertNotNull(dialog(host, "callback"))
    }

    @Test
    fun paymentSummaryFromALibraryCallerShowsMerchantAndTotalAndPayOrCancelClose() {
        val options = Flow.openOptions()
        val details = options.getPaymentDetails()!!
        // The mapping with paymode id 3 is taken as net banking. Safe calls skip null entries.
        val netBanking = details.activeMapping!!.first { it?.paymode?.paymodeId == 3 }
        // Each button is checked on a fresh dialog shown under the same tag.
        for (button in listOf(R.id.primary_button, R.id.cancel_button)) {
            PaymentSummaryDialogFragment.factory.create(details, netBanking).show(options.supportFragmentManager, "summary")
            val summary = dialog(options, "summary")!!
            // 500 + fixed fee 10 + 18% GST on it
            assertEquals(listOf("Test Merchant", "511.80"), listOf(text(summary, R.id.title_text), text(summary, R.id.amount_text)))
            click(summary, button)
            assertNull(dialog(options, "summary"))
        }
        // no fee slab at all: the amount alone
        PaymentSummaryDialogFragment.factory.create(details, netBanking.copy(feeList = arrayListOf())).show(options.supportFragmentManager, "summary")
        // With an empty feeList, no fee or tax is added, so the amount is the bare 500.00.
        assertEquals("500.00", text(dialog(options, "summary")!!, R.id.amount_text))
        click(dialog(options, "summary")!!, R.id.cancel_button)
        Thread.sleep(300) // the timer bar's thread chain ends with the dialog
        // No live thread may still be running code of the summary dialog class once it has closed.
        assertFalse(Thread.getAllStackTraces().values.any { trace -> trace.any { it.className == PaymentSummaryDialogFragment::class.java.name } })
    }

    @Test
    fun aRotatedScreenShowsItsDialogsAgainAndOneThatLostItsCallbackClosesOnItsButton() {
        val screen = Screens().options
        val details = screen.get().getPaymentDetails()!!
        // The callback does nothing, so closing each dialog depends only on the dialog's own
        // button handling.
        val none = object : SelectionCallback { override fun onSelection() {} }
        val dialogs = screen.get().supportFragmentManager
        CallbackDialogFragment.factory.create(none).show(dialogs, "callback")
        FailureDialogFragment.factory.create(none).show(dialogs, "failure")
        TextLoadingDialogFragment.factory.create("Please wait...").show(dialogs, "loading")
        MessageDialogFragment.factory.create(none, "Error", "Declined", false).show(dialogs, "message")
        PaymentSummaryDialogFragment.factory.create(details, details.activeMapping!!.first { it?.paymode?.paymodeId == 3 }).show(dialogs, "summary")
        // Idling commits all five shows before the activity is recreated.
        Screens.idle()
        val rotated = screen.recreate().get()
        assertEquals("Please wait...", text(dialog(rotated, "loading")!!, R.id.loading_text))
        assertEquals(listOf("Error", "Declined"), listOf(text(dialog(rotated, "message")!!, R.id.title_text), text(dialog(rotated, "message")!!, R.id.message_text)))
        // The false passed to create, which makes the dialog not cancelable, survives recreation.
        assertFalse(dialog(rotated, "message")!!.isCancelable)
        // The summary shows the same merchant and the 511.80 total after recreation.
        assertEquals(listOf("Test Merchant", "511.80"), listOf(text(dialog(rotated, "summary")!!, R.id.title_text), text(dialog(rotated, "summary")!!, R.id.amount_text)))
        // After recreation the callback dialog has lost its callback, so its action button closes
        // it, unlike the open one in the earlier test.
        for ((tag, button) in listOf("callback" to R.id.action_button, "failure" to R.id.action_button, "message" to R.id.ok_button, "summary" to R.id.cancel_button)) {
            click(dialog(rotated, tag)!!, button)
            assertNull(dialog(rotated, tag))
        }
    }
}
