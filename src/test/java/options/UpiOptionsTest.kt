/*
 * Covers the UPI panel of the options screen. Opening it takes two gateway steps that fill a cache
 * keyed by amount, the app tiles launch those links, and a reply or a later status check ends the
 * payment. The cache is static on the UPI fragment, so every test clears it first, and assertions
 * read it directly to learn the links. Flow.bankPage marks a transaction paid or declined at the
 * test gateway, which controls what the status check and later steps see. Upi.requested reads the
 * SDK's logged request URLs, so ShadowLog is cleared just before the step being measured.
 */
package options

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import dialog.ButtonDialogFragment
import dialog.LoadingDialogFragment
import dialog.MessageDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.Flow
import app.checkout.UpiPaymentFragment as IntentCache

/** Job 3: the UPI apps panel of the options screen (paymode 15). */
@RunWith(RobolectricTestRunner::class)
class UpiOptionsTest {
    /**
     * The order matches the panel's tiles. The last entry is the generic app tile, which is the
     * only one shown when just the default link exists.
     */
    private val apps = listOf(R.id.google_pay_view, R.id.phonepe_view, R.id.paytm, R.id.bhim, R.id.default_upi)

    @Before
    fun freshCache() = Upi.forgetIntentResponses()

    /**
     * This returns the panel's visibility rather than the view, so tests compare it with View
     * constants.
     */
    private fun panel(options: CheckoutPaymentInformationActivity) = options.findViewById<View>(R.id.upiLayout).visibility

    /**
     * Row 0 is the 10.0 donation, so each call toggles the total between 500.00 and 510.00.
     */
    private fun donate(options: CheckoutPaymentInformationActivity) =
        Flow.tap(options.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView)

    @Test
    fun upiAppPaysAndTheStatusCheckEndsThePayment() {
        val options = Flow.openOptions()
        assertEquals(View.GONE, panel(options))
        Upi.openPanel(options)
        assertEquals(List(5) { View.VISIBLE }, apps.map { options.findViewById<View>(it).visibility })
        val link = IntentCache.lastResponse!!.paytm!!
        assertTrue(link, link.startsWith("upi://pay?pa=testmerchant@bank&") && link.contains("&am=500.00&cu=INR"))
        Flow.bankPage(Flow.GATEWAY + "bank/" + Upi.tr(link), "pay") // the payer approves in the app; the gateway records it

        Flow.tap(options.findViewById(R.id.paytm))
        val started = Upi.launched(options)!!
        // The Paytm tile targets that app's package. The Google Pay tile in the next test leaves
        // the package null instead.
        assertEquals("net.one97.paytm", started.`package`)
        // The launched link keeps only pa, pn, mc, tr, am and cu from the cached one. Other
        // parameters, such as the tid that cached links carry, do not reach the app.
        assertEquals("upi://pay?pa=testmerchant@bank&pn=${Regex("pn=([^&]+)").find(link)!!.groupValues[1]}&mc=5411&tr=${Upi.tr(link)}&am=500.00&cu=INR",
            started.dataString)
        Upi.reply(options, started, "SUCCESS")
        Flow.waitUntil { options.isFinishing }
        assertEquals(902, shadowOf(options).resultCode)
        val result = shadowOf(options).resultIntent.getParcelableExtra<TransactionResponsesModel>("TransactionResponsesModel")!!
        // sabpaisaTxnId equals the link's tr value, while clientTxnId is the checkout's own id.
        assertEquals(listOf("SUCCESS", options.getPaymentDetails()!!.clientTxnid, Upi.tr(link)), listOf(result.status, result.clientTxnId, result.sabpaisaTxnId))

        // a new checkout, the first one's links still cached: its UPI ID screen asks the stage URL setting, its panel's
        // second step the epUrl of its first step, each for links of its own transaction
        val next = Flow.openOptions()
        val tid = "&tid=" + next.getPaymentDetails()!!.clientTxnid + "&"
        // Clearing the log here leaves requested() with only the fallback screen's calls.
        ShadowLog.clear()
        Flow.openMode(next, R.id.fallback)
        Flow.waitUntil { IntentCache.lastResponse!!.default!!.contains(tid) }
        val screenAsked = Upi.requested()
        // The UPI ID screen asks the bare gateway URL and never the upi/intent/ path. Both checks
        // are exact matches against each logged URL.
        assertTrue(screenAsked.toString(), Flow.GATEWAY in screenAsked && Flow.GATEWAY + "upi/intent/" !in screenAsked)
        ShadowLog.clear()
        Upi.openPanel(next)
        val panelAsked = Upi.requested()
        // The panel's steps go only to the upi/intent/ URL, even though a previous checkout's
        // links are still cached.
        assertTrue(panelAsked.toString(), Flow.GATEWAY + "upi/intent/" in panelAsked && Flow.GATEWAY !in panelAsked)
        assertTrue(IntentCache.lastResponse!!.paytm!!.contains(tid))
    }

    @Test
    fun defaultAppGetsTheRawLinkAndIsCheckedOnceOnReturn() {
        // The controller is kept so the test can pause and resume the activity, as a trip to
        // another app would.
        val screen = Upi.openOptions()
        val options = screen.get()
        Upi.openPanel(options)
        Flow.tap(options.findViewById(R.id.google_pay_view))
        val started = Upi.launched(options)!!
        // A null package leaves the choice of app to the system, and the data is the cached gpay
        // link unchanged.
        assertNull(started.`package`)
        assertEquals(IntentCache.lastResponse!!.gpay, started.dataString)

        Upi.reply(options, started, "SUBMITTED")
        assertNull(Upi.dialog(options, LoadingDialogFragment::class.java)) // no check while away
        // The resume triggers the status check. The transaction is not yet approved at the
        // gateway, so the message reads INITIATED.
        screen.pause().resume()
        Flow.waitUntil { Upi.dialog(options, MessageDialogFragment::class.java) != null }
        // Idling again lets the dialog's view be created before its message text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("INITIATED", Upi.message(options, MessageDialogFragment::class.java))

        Flow.bankPage(Flow.GATEWAY + "bank/" + Upi.tr(started.dataString!!), "decline")
        screen.pause().resume()
        // The real-time sleep gives any background request time to answer before the looper runs
        // its callbacks. A second check would pick up the decline and finish the screen.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(options.isFinishing) // one check per submission: the decline is not picked up
    }

    @Test
    fun donationTotalIsPaidAndKeysTheCachedIntentResponse() {
        val options = Flow.openOptions()
        donate(options)
        Upi.openPanel(options)
        val withDonation = IntentCache.lastResponse!!
        // Worked numbers: 500 plus the 10 donation gives am=510.00 in the cached links.
        assertTrue(withDonation.gpay, withDonation.gpay!!.contains("&am=510.00&"))

        donate(options) // removed: the panel closes, the total changes
        assertEquals(View.GONE, panel(options))
        assertEquals("500.00", options.findViewById<TextView>(R.id.amount_value).text.toString())
        Upi.openPanel(options)
        assertTrue(IntentCache.lastResponse!!.gpay!!.contains("&am=500.00&"))
        // The keys are the totals the links were built for, with one entry for each distinct
        // amount.
        assertEquals(setOf(510.0, 500.0), IntentCache.responseMap.keys)

        donate(options)
        Flow.tap(options.findViewById(R.id.upi_intent))
        assertEquals(View.VISIBLE, panel(options)) // from the cache, without asking the gateway
        // assertSame shows that the stored 510.0 entry was reused rather than fetched again.
        assertSame(withDonation, IntentCache.lastResponse)
    }

    @Test
    fun panelStaysClosedWhenTheFirstStepFailsOrNoAppIsOffered() {
        val options = Flow.openOptions()
        Upi.openPanel(options)
        // Paying the 500.00 transaction at the gateway makes the later first step for this order
        // be refused.
        Flow.bankPage(Flow.GATEWAY + "bank/" + Upi.tr(IntentCache.lastResponse!!.gpay!!), "pay")
        donate(options)
        Flow.tap(options.findViewById(R.id.upi_intent)) // 510 is not cached: confirmIntentUpi is refused, the order being paid
        // The loader disappearing marks the end of the refused request, so the panel can then be
        // checked.
        Flow.waitUntil { Upi.dialog(options, LoadingDialogFragment::class.java) == null }
        assertEquals(View.GONE, panel(options))
        assertEquals(setOf(500.0), IntentCache.responseMap.keys)

        // An entry with no links keeps the panel closed. It is read from the cache without a
        // request.
        IntentCache.responseMap[510.0] = IntentUPIResponseModel(null, null, null, null, null)
        Flow.tap(options.findViewById(R.id.upi_intent))
        assertEquals(View.GONE, panel(options))
        // Only the default link is set, so only the last tile shows. Its tid matches this
        // checkout.
        IntentCache.responseMap[510.0] = IntentUPIResponseModel(null, null, null, null, "upi://pay?pa=testmerchant@bank&tid=" + options.getPaymentDetails()!!.clientTxnid)
        Flow.tap(options.findViewById(R.id.upi_intent))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE), apps.map { options.findViewById<View>(it).visibility })
        assertEquals(View.VISIBLE, panel(options))
    }

    @Test
    fun anAmountNoUpiFeeSlabCoversShowsTheFeeSlabErrorAndAsksNoLink() {
        // An amount of 0.5 falls outside every UPI fee slab, as the test name states.
        val options = result.Screens(amount = 0.5).options.get()
        ShadowLog.clear()
        Flow.tap(options.findViewById(R.id.upi_intent))
        assertNotNull(Upi.dialog(options, ButtonDialogFragment::class.java))
        // No request is logged, so the fee check comes before any link is asked for.
        assertEquals(listOf<String>(), Upi.requested())
        assertEquals(View.GONE, panel(options))
    }

    @Test
    fun rotatingWhileTheLinkLoadsKeepsTheScreen() {
        val screen = Upi.openOptions()
        Flow.tap(screen.get().findViewById(R.id.upi_intent))
        // recreate replaces the activity while the first request is still pending, and the new
        // instance must survive the old one's late answer.
        val rotated = screen.recreate().get()
        Flow.waitUntil { IntentCache.responseMap.isNotEmpty() } // the first screen's answer
        // The second tap is served from the cache that the first screen's request filled.
        Flow.tap(rotated.findViewById(R.id.upi_intent))
        assertEquals(View.VISIBLE, panel(rotated))
    }
}
