package modes

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import app.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.Flow

/** Job 10: Bharat QR (PaymentFragment) and its bank page in the fragment's own WebView. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrTest {
    @Test
    fun theBankPagesQrIsShownAndItsCallbackEndsThePayment() {
        val screen = Flow.openMode(Flow.openOptions(), R.id.debitcard_layout)
        Flow.tap(screen.findViewById(R.id.qrContainer))
        val webView = screen.findViewById<WebView>(R.id.webView)
        Flow.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        val bankUrl = shadowOf(webView).lastLoadedUrl

        // The browser finishes the page and answers the fragment's script with the page as a JS string.
        val html = OkHttpClient().newCall(Request.Builder().url(bankUrl).build()).execute().body!!.string()
        shadowOf(webView).webViewClient.onPageFinished(webView, bankUrl)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(Modes.jsString(html))
        val qr = screen.findViewById<ImageView>(R.id.qrImage)
        assertEquals(View.VISIBLE, qr.visibility)
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertTrue(link, link.startsWith("upi://pay?") && link.contains("am=500.00"))

        shadowOf(webView).webViewClient.onPageFinished(webView, Flow.bankPage(bankUrl, "pay"))
        assertEquals(902, shadowOf(screen).resultCode)
        val response = shadowOf(screen).resultIntent.getParcelableExtra<TransactionResponsesModel>(SabPaisaActivity.EXTRA_RESPONSE)!!
        assertEquals("SUCCESS", response.status)
        assertEquals("Bharat QR", response.paymentMode)
        assertTrue(screen.isFinishing)
    }
}
