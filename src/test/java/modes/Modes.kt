package modes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import testing.Flow

/** Helpers of the mode tests: a mode screen from changed details, and the payer on the bank page the screen opens. */
object Modes {
    /** The screen of mode [type] as the options screen would open it, with details changed by [change]. */
    fun openMode(options: CheckoutPaymentInformationActivity, type: Int, change: (PaymentDetailsModel) -> PaymentDetailsModel): FinalCheckOutPageActivity {
        val details = change(options.getPaymentDetails()!!)
        val intent = Intent(options, FinalCheckOutPageActivity::class.java).putExtra(SabPaisaActivity.EXTRA_DETAILS, details)
            .putExtra(FinalCheckOutPageActivity.EXTRA_TYPE, type)
        return Robolectric.buildActivity(FinalCheckOutPageActivity::class.java, intent).setup().get()
    }

    /** The rows of a grid or list, laid out. */
    fun rows(list: RecyclerView): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The bank page that [screen] opened for [paymodeId]: its WebViewActivity, the payer's [link], the result it ends with. */
    fun bankPage(screen: Activity, paymodeId: Int, link: String = "pay"): Pair<Int, TransactionResponsesModel?> {
        var started: ShadowActivity.IntentForResult? = null
        Flow.waitUntil { shadowOf(screen).nextStartedActivityForResult.also { started = it } != null }
        assertEquals(WebViewActivity::class.java.name, started!!.intent.component!!.className)
        assertEquals(paymodeId, started!!.requestCode)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started!!.intent).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageStarted(webView, Flow.bankPage(url, link), null)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(page).resultCode to shadowOf(page).resultIntent?.getParcelableExtra(SabPaisaActivity.EXTRA_RESPONSE)
    }

    /** [text] as WebView.evaluateJavascript hands a string back: a JSON string literal with "<" as \u003C. */
    fun jsString(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("<", "\\u003C") + "\""
}
