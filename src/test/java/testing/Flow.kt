package testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import example.MerchantActivity
import gateway.GatewayStub
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.BindException
import java.time.Duration

/** Drives the SDK as the program joins itself: the example merchant app, the gateway stand-in, the screens. */
object Flow {
    const val GATEWAY = "http://127.0.0.1:18089/"
    val TILES = listOf(R.id.upi_intent, R.id.netbanking, R.id.fallback, R.id.debitcard_layout, R.id.creditcard_layout, R.id.wallet_layout, R.id.extended_layout)

    init {
        try {
            GatewayStub.start(18089)
        } catch (e: BindException) {
            // already serving this JVM from another sandbox
        }
    }

    /** Runs the main looper, its clock moving on, until [done] holds: network answers arrive on other threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The next activity [from] started for a result, created and resumed. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        waitUntil { shadowOf(from).nextStartedActivityForResult?.intent.also { intent = it } != null }
        check(intent!!.component!!.className == type.name) { "started " + intent!!.component }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The merchant app starts the SDK; GatewayActivity opens the options screen from the gateway's data. */
    fun openOptions(): CheckoutPaymentInformationActivity {
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        val gateway = next(merchant, GatewayActivity::class.java)
        return next(gateway, CheckoutPaymentInformationActivity::class.java)
    }

    /** Taps an option tile, as a person would after the click debounce's first second. */
    fun tap(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The mode screen that the tile [tile] of the options screen opens. */
    fun openMode(options: CheckoutPaymentInformationActivity, tile: Int): FinalCheckOutPageActivity {
        tap(options.findViewById<FrameLayout>(tile))
        return next(options, FinalCheckOutPageActivity::class.java)
    }

    fun offered(options: Activity): List<String> = TILES.map { options.findViewById<View>(it) }
        .filter { it.visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.option).text.toString() }

    /** Plays the payer on the stand-in's bank page: follows its pay or decline link and returns where it leads. */
    fun bankPage(url: String, link: String): String {
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val page = client.newCall(Request.Builder().url(url).build()).execute().body!!.string()
        val href = Regex("id=\"$link\" href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        return client.newCall(Request.Builder().url(href).build()).execute().header("Location")!!
    }
}
