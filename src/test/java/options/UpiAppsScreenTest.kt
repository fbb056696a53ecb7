/*
 * Drives the UPI apps screen opened from the options screen's fallback tile. The screen lists the
 * apps, launches the cached link of the tapped app, runs a countdown and finishes with a result
 * code. Its links come from the process-wide intent-response cache, which each test empties first
 * and then waits for, so taps only work once the cache holds an answer. A fake UPI app is
 * installed wherever a launch must succeed. Without it, the screen shows an error dialog instead
 * of starting anything.
 */
package options

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import dialog.FailureDialogFragment
import dialog.MessageDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Flow
import java.time.Duration
import app.checkout.UpiPaymentFragment as IntentCache

/** Job 8: the UPI apps screen (app/checkout/UpiPaymentFragment), beside the UPI id one, from the options' fallback tile. */
@RunWith(RobolectricTestRunner::class)
class UpiAppsScreenTest {
    /**
     * This runs before each test because the cache outlives a single test in the same process. A
     * stale answer would let openScreen return before the screen had fetched its own links.
     */
    @Before
    fun freshCache() = Upi.forgetIntentResponses()

    private fun openScreen(): FinalCheckOutPageActivity {
        val screen = Flow.openMode(Flow.openOptions(), R.id.fallback)
        // Waiting on lastResponse makes sure the grid's apps have links before a test taps one.
        Flow.waitUntil { IntentCache.lastResponse != null }
        return screen
    }

    private fun tapApp(screen: FinalCheckOutPageActivity, position: Int) {
        screen.findViewById<RecyclerView>(R.id.upiAppList).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Idling the main looper runs the work the click posted, so the launch and view changes
        // are in place for the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchedAppsReplyEndsTheScreenWithItsResult() {
        val options = Flow.openOptions()
        Upi.openPanel(options) // the screen's apps take the links that the panel cached
        val screen = Flow.openMode(options, R.id.fallback)
        val grid = screen.findViewById<RecyclerView>(R.id.upiAppList)
        assertEquals(listOf("Google\nPay", "PhonePe", "Paytm", "BHIM"),
            (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.walletName).text.toString() })
        // Position 1 is PhonePe in the grid order asserted above, so this link must be the one
        // that the tap below starts.
        val link = IntentCache.lastResponse!!.phonepe!!
        assertTrue(link, link.startsWith("upi://pay?pa=testmerchant@bank&") && link.contains("&mc=5411&tr=SP"))

        Upi.install()
        tapApp(screen, 1)
        val started = Upi.launched(screen)!!
        assertEquals(link, started.dataString)
        // While the payer is away in the app, the grid is hidden with INVISIBLE, which keeps its
        // space, and the loader shows.
        assertEquals(View.INVISIBLE, grid.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.loaderLayout).visibility)
        Upi.reply(screen, started, "SUCCESS")
        Flow.waitUntil { screen.isFinishing }
        // A SUCCESS reply ends the screen with 902. The reply's txnId, ApprovalRefNo, Status and
        // responseCode come back as clientTxnId, bankTxnId, status and responseCode.
        assertEquals(902, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent.getParcelableExtra<TransactionResponsesModel>("TransactionResponsesModel")!!
        assertEquals(listOf("UPI123", "REF456", "SUCCESS", "00"), listOf(result.clientTxnId, result.bankTxnId, result.status, result.responseCode))
    }

    @Test
    fun aLaterCheckoutLaunchesItsOwnLinks() {
        openScreen()
        val next = Flow.openMode(Flow.openOptions(), R.id.fallback)
        // The tid parameter carries the new checkout's client transaction id. The surrounding '&'
        // signs stop it matching inside a longer value.
        val tid = "&tid=" + next.getPaymentDetails()!!.clientTxnid + "&"
        Flow.waitUntil { IntentCache.lastResponse!!.phonepe!!.contains(tid) } // its own links, fetched anew
        Upi.install()
        tapApp(next, 1)
        assertTrue(Upi.launched(next)!!.dataString!!.contains(tid))
    }

    @Test
    fun countdownShowsNineMinutesThenEndsWith905() {
        val screen = openScreen()
        Upi.install()
        tapApp(screen, 0)
        val timer = screen.findViewById<TextView>(R.id.timerText)
        // Worked numbers: 9m:00s is 540 s. After 1 + 537 s, 2 s remain. Three more seconds pass
        // zero, and the screen ends with 905.
        assertEquals("9m:00s", timer.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("8m:59s", timer.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(537))
        assertEquals("0m:02s", timer.text.toString())
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(screen.isFinishing)
        assertEquals(905, shadowOf(screen).resultCode)
    }

    @Test
    fun missingAppShowsTheErrorAndAFailedReplyTheFailureScreen() {
        val screen = openScreen()
        // No UPI app is installed yet, so nothing is launched. A message dialog explains and the
        // grid stays visible.
        tapApp(screen, 2)
        assertNull(Upi.launched(screen))
        assertTrue(Upi.message(screen, MessageDialogFragment::class.java)!!.startsWith("Seems like you don't have the required UPI App"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.upiAppList).visibility)

        Upi.install()
        tapApp(screen, 2)
        Upi.reply(screen, Upi.launched(screen)!!, "FAILURE")
        Flow.waitUntil { Upi.dialog(screen, FailureDialogFragment::class.java) != null }
        // A FAILURE reply shows the failure dialog and keeps the screen open instead of returning
        // a result.
        assertFalse(screen.isFinishing)
    }
}
