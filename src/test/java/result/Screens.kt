package result

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import example.MerchantActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.Flow

/** The screens of a payment as the program opens them, kept so results and new intents can reach them. */
class Screens(amount: Double? = null) {
    val merchant: MerchantActivity = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
    val gateway: GatewayActivity
    val options: ActivityController<CheckoutPaymentInformationActivity>

    init {
        // the merchant's order amount, as SabPaisaGateway.init put it in the start intent
        amount?.let { shadowOf(merchant).peekNextStartedActivityForResult().intent.putExtra("amount", it) }
        gateway = Flow.next(merchant, GatewayActivity::class.java)
        options = Robolectric.buildActivity(CheckoutPaymentInformationActivity::class.java, started(gateway)).setup()
    }

    /** Net banking (type 3, the credit card tile): the first bank, pay, and the bank page screen it opens. */
    fun bankPage(): Pair<FinalCheckOutPageActivity, WebViewActivity> {
        val mode = Flow.openMode(options.get(), R.id.creditcard_layout)
        val banks = mode.findViewById<RecyclerView>(R.id.netBankingList)
        Flow.waitUntil { banks.childCount > 0 }
        Flow.tap(banks.getChildAt(0))
        Flow.tap(mode.findViewById(R.id.proceedButton))
        return mode to Flow.next(mode, WebViewActivity::class.java)
    }

    companion object {
        fun started(from: android.app.Activity): Intent {
            var intent: Intent? = null
            Flow.waitUntil { shadowOf(from).nextStartedActivityForResult?.intent.also { intent = it } != null }
            return intent!!
        }

        /** Hands the finished [from]'s result to [to], which started it. */
        fun handBack(from: android.app.Activity, to: android.app.Activity) {
            check(from.isFinishing) { "${from.javaClass.simpleName} still open" }
            shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
            idle()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun dialog(activity: FragmentActivity, tag: String): DialogFragment? {
            idle()
            return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
        }

        fun click(dialog: DialogFragment, button: Int) = Flow.tap(dialog.requireView().findViewById<View>(button))

        /** Names of the dialogs [activity] shows from now on, even those already closed again. */
        fun shown(activity: FragmentActivity): List<String> = mutableListOf<String>().also { names ->
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    if (f is DialogFragment) names.add(f.javaClass.simpleName)
                }
            }, false)
        }
    }
}
