package modes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSystemClock
import options.Upi
import testing.Flow
import java.time.Duration

/** Helpers of the mode tests: the mode screens, both clocks, the payer on the bank page. */
object Modes {
    /** The screen that the options screen's [tile] opens. */
    fun open(tile: Int) = Flow.openMode(Flow.openOptions(), tile)

    /** The screen of mode [type] as the options screen opens it, from details changed by [change]. */
    fun open(type: Int, change: (PaymentDetailsModel) -> PaymentDetailsModel): FinalCheckOutPageActivity {
        val options = Flow.openOptions()
        val intent = Intent(options, FinalCheckOutPageActivity::class.java).putExtra(FinalCheckOutPageActivity.EXTRA_TYPE, type)
            .putExtra(SabPaisaActivity.EXTRA_DETAILS, change(options.getPaymentDetails()!!))
        return Robolectric.buildActivity(FinalCheckOutPageActivity::class.java, intent).setup().get()
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rows of a grid or list once its animations have run. */
    fun rows(list: RecyclerView): List<View> {
        later(500)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Lets [ms] pass on both clocks, as on a device: the looper's and the wall clock of System.currentTimeMillis. */
    fun later(ms: Long) = repeat((ms / 10).toInt()) {
        Thread.sleep(10)
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user leaves the mode's screen: its fragment is destroyed and detached. */
    fun leave(screen: FragmentActivity) =
        screen.supportFragmentManager.run { beginTransaction().remove(findFragmentById(R.id.contentFrame)!!).commitNow() }

    /** Runs the main looper a task at a time, its clock following them, until a request to [path] is sent: its answer is still to come. */
    fun untilSent(path: String) {
        fun sent() = Upi.requested().count { it.endsWith(path) }
        val before = sent()
        repeat(1000) { if (sent() > before) return else shadowOf(Looper.getMainLooper()).runOneTask() }
        error("no request to $path")
    }

    /** Runs the main looper, its clock standing still, until [done] holds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The message dialog's text over [screen], once it shows. */
    fun message(screen: FragmentActivity): String {
        fun shown() = (screen.supportFragmentManager.findFragmentByTag("MessageDialogFragment") as DialogFragment?)?.view
        Flow.waitUntil { shown() != null }
        return shown()!!.text(R.id.message_text)
    }

    /** Plays the bank page that [screen] opened for [paymodeId] in WebViewActivity: the result it ends with. */
    fun bankPage(screen: Activity, paymodeId: Int): Pair<Int, TransactionResponsesModel?> {
        var started: ShadowActivity.IntentForResult? = null
        Flow.waitUntil { shadowOf(screen).nextStartedActivityForResult.also { started = it } != null }
        assertEquals(paymodeId, started!!.requestCode)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started!!.intent).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.onPageStarted(webView, Flow.bankPage(shadowOf(webView).lastLoadedUrl, "pay"), null)
        return shadowOf(page).resultCode to shadowOf(page).resultIntent?.getParcelableExtra(SabPaisaActivity.EXTRA_RESPONSE)
    }

    /** [text] as WebView.evaluateJavascript hands a string back: a JSON string literal with "<" as \u003C. */
    fun jsString(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("<", "\\u003C") + "\""
}
