package card

import android.util.Log
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.Flow

/** Job 5: net banking (the options screen's `creditcard_layout` tile) and the merchant init call it makes. */
@RunWith(RobolectricTestRunner::class)
class NetBankingTest {
    @Test
    fun chooseABankPayAndEndOnTheBankPage() {
        val screen = Flow.openMode(Screens.openOptions(), R.id.creditcard_layout)
        // the multipart merchant init (9000000000 / 123456) is accepted by the gateway
        Flow.waitUntil {
            ShadowLog.getLogsForTag("SABPAISA API CALL...").any { it.type == Log.DEBUG && it.msg.contains("Merchant 9000000000 initialised") }
        }

        val list = screen.findViewById<RecyclerView>(R.id.netBankingList)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("First Test Bank", "Second Test Bank"), rows.map { it.findViewById<TextView>(R.id.bankName).text.toString() })
        val pay = screen.findViewById<Button>(R.id.proceedButton)
        assertEquals(listOf("Pay", false, 0.5f), listOf(pay.text.toString(), pay.isEnabled, pay.alpha)) // no bank chosen yet
        Flow.tap(rows[0])
        assertEquals(listOf(true, 1f), listOf(pay.isEnabled, pay.alpha))
        Flow.tap(rows[1])
        val checked = { (0 until list.childCount).map { list.getChildAt(it).findViewById<RadioButton>(R.id.radioSelection).isChecked } }
        assertEquals(listOf(false, true), checked())

        Flow.tap(pay)
        val web = Flow.next(screen, WebViewActivity::class.java)
        assertTrue(Screens.page(web), Screens.page(web).contains("<h3>Second Test Bank</h3>"))
        Screens.finishOnBankPage(web, "pay")
        assertEquals(902, shadowOf(web).resultCode)
        val result = shadowOf(web).resultIntent.getParcelableExtra<TransactionResponsesModel>(SabPaisaActivity.EXTRA_RESPONSE)!!
        // 500 + the fixed fee of 10 with 18% GST, which the gateway adds as the screen sends no paid amount
        assertEquals(listOf("SUCCESS", "511.8", "Net Banking", "Second Test Bank"),
            listOf(result.status, result.paidAmount, result.paymentMode, result.bankName))

        // paying the paid transaction again: the gateway refuses, the progress ends, no bank page opens
        Flow.tap(pay)
        Flow.waitUntil { !Screens.shown(screen, "TextLoadingDialogFragment") }
        assertFalse(Screens.opened(screen))
    }
}
