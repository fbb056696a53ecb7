package options

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import example.MerchantActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import testing.Flow
import app.checkout.UpiPaymentFragment as IntentCache

/** The payer's UPI app and the trip to it, for the options screen's panel and the UPI apps screen. */
object Upi {
    /** Both UPI screens share the intent-response cache for the life of the process: each test starts without it. */
    fun forgetIntentResponses() {
        IntentCache.lastResponse = null
        IntentCache.responseMap.clear()
    }

    /** The options screen with its controller, to take it through the pause and resume of a trip to a UPI app. */
    fun openOptions(): ActivityController<CheckoutPaymentInformationActivity> {
        val gateway = Flow.next(Robolectric.buildActivity(MerchantActivity::class.java).setup().get(), GatewayActivity::class.java)
        var intent: Intent? = null
        Flow.waitUntil { shadowOf(gateway).nextStartedActivityForResult?.intent.also { intent = it } != null }
        return Robolectric.buildActivity(CheckoutPaymentInformationActivity::class.java, intent).setup()
    }

    /** Opens the options screen's UPI panel: its two steps fill the intent-response cache. */
    fun openPanel(options: CheckoutPaymentInformationActivity) {
        Flow.tap(options.findViewById(R.id.upi_intent))
        Flow.waitUntil { options.findViewById<View>(R.id.upiLayout).visibility == View.VISIBLE }
    }

    /** The URLs of the requests that the SDK logged since the log was last cleared. */
    fun requested(): List<String> = ShadowLog.getLogsForTag("SABPAISA API CALL...").map { it.msg }
        .filter { it.startsWith("Request : ") }.map { it.removePrefix("Request : ") }

    /** Installs a UPI app: an activity that opens upi:// links. */
    fun install() {
        val app = ComponentName("test.upi.app", "test.upi.app.PayActivity")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(app)
        packages.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
    }

    /** The link that [activity] launched for a result, or null. */
    fun launched(activity: Activity): Intent? = shadowOf(activity).nextStartedActivityForResult?.intent

    /** The UPI app answers the launched [link] with [status]. */
    fun reply(activity: Activity, link: Intent, status: String) {
        val response = "txnId=UPI123&responseCode=00&Status=$status&ApprovalRefNo=REF456"
        shadowOf(activity).receiveResult(link, Activity.RESULT_OK, Intent().putExtra("response", response))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialog(activity: FragmentActivity, type: Class<out DialogFragment>): DialogFragment? =
        activity.supportFragmentManager.findFragmentByTag(type.simpleName) as DialogFragment?

    fun message(activity: FragmentActivity, type: Class<out DialogFragment>): String? =
        dialog(activity, type)?.view?.findViewById<TextView>(R.id.message_text)?.text?.toString()

    /** The sabpaisa transaction id that a upi://pay link carries. */
    fun tr(link: String) = Regex("[?&]tr=([^&]+)").find(link)!!.groupValues[1]
}
