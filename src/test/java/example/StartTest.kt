/*
 * Opens the options screen through the merchant start path, checks the payer details and the seven
 * offered modes filled in from the gateway, then draws the whole window into a bitmap and saves it
 * as a PNG. The class runs under native graphics so that drawing yields real pixels.
 */
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.Flow
import java.io.File

/** Job 1, and the README's start command: merchant app -> gateway -> the options screen, drawn to a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun merchantStartOpensTheOptionsScreenFilledFromTheGateway() {
        val options = Flow.openOptions()
        assertEquals("9876543210", options.findViewById<TextView>(R.id.phoneno).text.toString())
        assertEquals("asha@example.com", options.findViewById<TextView>(R.id.email).text.toString())
        val offered = Flow.offered(options)
        assertEquals(listOf("UPI", "Cards", "UPI ID", "QR", "Net Banking", "Wallet", "Cash / NEFT / RTGS"), offered)

        // The decor view covers the full window, so the PNG shows the screen as laid out, at the
        // window's own width and height.
        val screen = options.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png", "target/options-screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Options screen drawn to " + png.absolutePath)
        println("Options offered: " + offered.joinToString(", "))
    }
}
