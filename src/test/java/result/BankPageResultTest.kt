/*
 * Checks how the bank page's WebViewActivity ends a payment as its WebView reaches URLs. A paid
 * callback returns 902 with the decrypted response, a decline shows a failure dialog whose button
 * restarts the options screen, and other pages keep the activity open. reach hands a URL directly
 * to the WebViewClient's onPageStarted, so the outcome depends only on that URL. Flow.bankPage
 * returns the callback URL the test gateway produced, with its encResponse parameter. Screens
 * builds the chain of merchant, gateway, options and mode screens, and handBack walks a result
 * back up that chain.
 */
package result

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import app.R
import app.payment2.PaymentHelper
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.Screens.Companion.click
import result.Screens.Companion.dialog
import result.Screens.Companion.handBack
import testing.Flow

/** Job 11: the bank page reaching the merchant's callback URL ends the payment through PaymentHelper.handleResponse. */
@RunWith(RobolectricTestRunner::class)
class BankPageResultTest {
    private fun reach(web: WebViewActivity, url: String) {
        val view = web.findViewById<WebView>(R.id.webView)
        // Calling onPageStarted directly delivers the URL without loading it, and idle runs
        // whatever the client posts in response.
        shadowOf(view).webViewClient.onPageStarted(view, url, null)
        Screens.idle()
    }

    /**
     * This is the URL the activity was started with, which is also the first one it loads.
     */
    private fun bankUrl(web: WebViewActivity) = web.intent.getStringExtra(WebViewActivity.EXTRA_URL)!!

    @Test
    fun paidBankPageHandsTheResponseBackToTheMerchantWith902() {
        val screens = Screens()
        val (mode, web) = screens.bankPage()
        val txn = screens.options.get().getPaymentDetails()!!.clientTxnid
        assertEquals(bankUrl(web), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // showProgress: the full-screen TextLoadingDialogFragment until the page ends
        val progress = dialog(web, "TextLoadingDialogFragment")!!
        assertEquals("Please wait...", progress.requireView().findViewById<TextView>(R.id.loading_text).text.toString())

        reach(web, Flow.bankPage(bankUrl(web), "pay"))
        // Reaching the callback closes the progress dialog.
        assertNull(dialog(web, "TextLoadingDialogFragment"))
        assertEquals(902, shadowOf(web).resultCode)
        val response = shadowOf(web).resultIntent.getParcelableExtra<TransactionResponsesModel>(SabPaisaActivity.EXTRA_RESPONSE)!!
        assertEquals(listOf("SUCCESS", txn), listOf(response.status, response.clientTxnId))

        // Each handBack passes one screen's result to the screen that started it. The chain ends
        // at the merchant, whose text shows the code, status, id and paid amount.
        handBack(web, mode)
        handBack(mode, screens.options.get())
        handBack(screens.options.get(), screens.gateway)
        handBack(screens.gateway, screens.merchant)
        assertEquals("Result 902: SUCCESS $txn ${response.paidAmount}", screens.merchant.resultView.text.toString())
    }

    @Test
    fun declinedBankPageShowsTheFailureScreenWhoseButtonRestartsThePayment() {
        val screens = Screens()
        val (_, web) = screens.bankPage()
        val details = screens.options.get().getPaymentDetails()!!
        // The container's fragment is kept from before the restart, to show later that the options
        // screen builds a new one.
        val before = screens.options.get().supportFragmentManager.findFragmentById(R.id.container)

        reach(web, Flow.bankPage(bankUrl(web), "decline"))
        assertFalse(web.isFinishing)
        click(dialog(web, "FailureDialogFragment")!!, R.id.action_button)
        assertNull(dialog(web, "FailureDialogFragment"))
        val restart = shadowOf(web).nextStartedActivity
        assertEquals(CheckoutPaymentInformationActivity::class.java.name, restart.component!!.className)
        // CLEAR_TOP with SINGLE_TOP brings back the existing options screen and delivers the
        // intent to it, which is why newIntent is used below.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, restart.flags)
        assertEquals(details.clientTxnid, restart.getParcelableExtra<PaymentDetailsModel>(SabPaisaActivity.EXTRA_DETAILS)!!.clientTxnid)

        // the options screen comes back with the same details and tiles
        screens.options.newIntent(restart)
        Screens.idle()
        val options = screens.options.get()
        assertNotSame(before, options.supportFragmentManager.findFragmentById(R.id.container))
        assertEquals(details.clientTxnid, options.getPaymentDetails()!!.clientTxnid)
        // The returned screen offers the same 7 tiles.
        assertEquals(7, Flow.offered(options).size)
    }

    @Test
    fun challanKeepsThePageAndOnlyTheCallbackUrlWithAResponseEndsIt() {
        val (_, first) = Screens().bankPage()
        val paid = Flow.bankPage(bankUrl(first), "pay")
        val key = "TESTKEY123456789"
        val iv = "TESTIV1234567890"
        // Only '+' is escaped in encResponse, as %2B, so it is turned back before decrypting with
        // the test's key and IV.
        val reply = PaymentHelper.decryptAes(paid.substringAfter("encResponse=").replace("%2B", "+"), key, iv)!!
        // The same reply, with its status changed, is encrypted again so that it still decrypts at
        // the page.
        val challan = PaymentHelper.encryptAes(reply.replace("status=SUCCESS", "status=CHALLAN_GENERATED"), key, iv)!!
        // Each page is a fresh WebViewActivity built from the first page's intent, so one check's
        // outcome does not carry into the next.
        fun page() = Robolectric.buildActivity(WebViewActivity::class.java, first.intent).setup().get()

        // CHALLAN_GENERATED: neither a result nor the failure screen, the page stays
        val web = page()
        // The '+' signs are escaped as %2B again to fit in the query.
        reach(web, paid.substringBefore("?") + "?encResponse=" + challan.replace("+", "%2B"))
        // The decrypted response is kept on the activity even though the page stays open.
        assertEquals("CHALLAN_GENERATED", web.response!!.status)
        assertFalse(web.isFinishing)
        assertNull(dialog(web, "FailureDialogFragment"))
        assertNull(dialog(web, "TextLoadingDialogFragment"))

        // another page on the way is not the end; the callback without a response is a failure
        val other = page()
        reach(other, bankUrl(first))
        // A page other than the callback keeps the progress dialog showing.
        assertNotNull(dialog(other, "TextLoadingDialogFragment"))
        // The callback URL without a query has no encResponse, so it shows the failure dialog.
        reach(other, paid.substringBefore("?"))
        assertFalse(other.isFinishing)
        assertNotNull(dialog(other, "FailureDialogFragment"))
        // as is a response that can't be decrypted
        val garbled = page()
        reach(garbled, paid.substringBefore("?") + "?encResponse=notEncrypted")
        assertNotNull(dialog(garbled, "FailureDialogFragment"))
    }
}
