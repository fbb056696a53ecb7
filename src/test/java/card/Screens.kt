package card

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.R
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import testing.Flow

/** Helpers of this package: the bank page the SDK opened, and what the screens show. */
object Screens {
    fun openOptions() = Flow.openOptions()

    /** The bank page's HTML, as the WebView would have loaded it. */
    fun page(web: WebViewActivity): String = OkHttpClient().newCall(
        Request.Builder().url(web.intent.getStringExtra(WebViewActivity.EXTRA_URL)!!).build(),
    ).execute().body!!.string()

    /** Follows the bank page's [link] and hands the callback URL to the WebView's client, as a browser would. */
    fun finishOnBankPage(web: WebViewActivity, link: String) {
        val callback = Flow.bankPage(web.intent.getStringExtra(WebViewActivity.EXTRA_URL)!!, link)
        val view = web.findViewById<WebView>(R.id.webView)
        shadowOf(view).webViewClient.onPageStarted(view, callback, null)
    }

    fun shown(activity: FragmentActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) != null

    /** The message of the error dialog, once it shows. */
    fun errorMessage(activity: FragmentActivity): String {
        Flow.waitUntil { shown(activity, "MessageDialogFragment") }
        val dialog = activity.supportFragmentManager.findFragmentByTag("MessageDialogFragment") as DialogFragment
        return dialog.dialog!!.findViewById<TextView>(R.id.message_text).text.toString()
    }

    fun opened(activity: Activity) = shadowOf(activity).nextStartedActivityForResult != null

    fun visible(view: View) = view.visibility == View.VISIBLE
}
