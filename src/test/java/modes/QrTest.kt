/*
 * Drives the Bharat QR screen, whose fragment loads the bank page in its own WebView, reads the
 * page's HTML back through a script and shows a QR image from it. The tests play the browser's
 * part: they fetch the HTML with OkHttp, hand it to the script's callback, then call
 * onPageFinished with the callback URL of a bank-page link to end the payment. One test never
 * finishes the page, to see the read happen by the clock alone; another leaves the screen before a
 * refusal arrives.
 */
package modes

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import app.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.Endpoint
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import testing.Flow
import java.time.Duration

/** Job 10: Bharat QR (PaymentFragment), its bank page in the fragment's own WebView. */
@RunWith(RobolectricTestRunner::class)
class QrTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real bitmap to read the QR from
    fun theBankPagesQrIsShownAndItsCallbackEndsThePayment() {
        val screen = Modes.open(R.id.debitcard_layout)
        Flow.tap(screen.findViewById(R.id.qrContainer))
        val webView = screen.findViewById<WebView>(R.id.webView)
        Flow.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        val bankUrl = shadowOf(webView).lastLoadedUrl
        // Finishing the bank page's load is what makes the fragment evaluate its script here, so
        // showPage finds a callback waiting.
        shadowOf(webView).webViewClient.onPageFinished(webView, bankUrl)
        val qr = showPage(screen, webView, bankUrl)
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // ZXing decodes the shown bitmap back to its text, which must be a UPI pay link for the
        // order's 500.00.
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertTrue(link, link.startsWith("upi://pay?") && link.contains("am=500.00"))

        shadowOf(webView).webViewClient.onPageFinished(webView, Flow.bankPage(bankUrl, "pay"))
        assertEquals(902, shadowOf(screen).resultCode)
        assertEquals("Bharat QR", result(screen).paymentMode)
        assertEquals("SUCCESS", result(screen).status)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aPageThatNeverFinishesIsReadAfterTenSecondsAndADeclineEndsWith903() {
        val screen = Modes.open(R.id.debitcard_layout)
        Flow.tap(screen.findViewById(R.id.qrContainer))
        val webView = screen.findViewById<WebView>(R.id.webView)
        Modes.await { shadowOf(webView).lastLoadedUrl != null }
        // The clock jumps 9000 ms and due tasks run; no script has been evaluated yet, so the read
        // is not due before then.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9000))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        // Another 1000 ms in 10 ms steps makes the read due at about ten seconds after the load,
        // without onPageFinished ever being called.
        Modes.later(1000)
        assertEquals("document.documentElement.outerHTML", shadowOf(webView).lastEvaluatedJavascript)
        showPage(screen, webView, shadowOf(webView).lastLoadedUrl)

        // The "decline" link's callback ends the payment with 903 and a FAILED status.
        shadowOf(webView).webViewClient.onPageFinished(webView, Flow.bankPage(shadowOf(webView).lastLoadedUrl, "decline"))
        assertEquals(903, shadowOf(screen).resultCode)
        assertEquals("FAILED", result(screen).status)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRefusalThatComesAfterTheUserLeftEndsQuietly() {
        // The QR mapping, paymode 8, points at endpoint 39, which the gateway refuses. The screen
        // is left right after the click and 3 s pass, so the test passes as long as the late
        // refusal raises nothing.
        val screen = Modes.open(8) { details ->
            details.activeMapping!!.replaceAll { if (it?.paymode?.paymodeId == 8) it.copy(endpoint = Endpoint(39, "Closed Branch")) else it }
            details
        }
        screen.findViewById<View>(R.id.qrContainer).performClick()
        Modes.leave(screen)
        Modes.later(3000)
    }

    /** Answers the fragment's script with the bank page, as a browser would; the QR image it then shows. */
    private fun showPage(screen: FinalCheckOutPageActivity, webView: WebView, bankUrl: String): Bitmap {
        val html = OkHttpClient().newCall(Request.Builder().url(bankUrl).build()).execute().body!!.string()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(Modes.jsString(html))
        val qr = screen.findViewById<ImageView>(R.id.qrImage)
        assertEquals(View.VISIBLE, qr.visibility)
        return (qr.drawable as BitmapDrawable).bitmap
    }

    private fun result(screen: FinalCheckOutPageActivity) =
        shadowOf(screen).resultIntent.getParcelableExtra<TransactionResponsesModel>(SabPaisaActivity.EXTRA_RESPONSE)!!
}
