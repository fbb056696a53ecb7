package calls

import app.payment2.PaymentHelper
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.FeeList
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: the convenience fee and the total over fixed and percentage slabs, GST, the round-off and fee forwarding. */
@RunWith(RobolectricTestRunner::class)
class FeeTest {
    private fun details(roundOff: Boolean) =
        Gson().fromJson("""{"requestAmount":999.99,"roundOffFlag":$roundOff}""", PaymentDetailsModel::class.java)

    private fun mapping(feeForward: String) = Gson().fromJson("""{"feeForward":"$feeForward"}""", ActiveMapping::class.java)

    @Test
    fun feeAndTotalOverFixedAndPercentageSlabs() {
        // 1.5% of 999.99 = 14.99985, up to 15.00, + 18% GST 2.70 = 17.70; endpoint 0.5% = 4.99995, up to 5.00, untaxed
        val percentage = FeeList(1.0, 5000.0, "percentage", 1.5, true, "percentage", 0.5, false, "percentage", 18.0)
        assertEquals(22.70, PaymentHelper.computeConvenienceFee(percentage, details(false)).toDouble(), 0.0)
        assertEquals(1022.69, PaymentHelper.computeTotalAmount(percentage, details(false), mapping("Yes")).toDouble(), 0.0)
        assertEquals(1023.0, PaymentHelper.computeTotalAmount(percentage, details(true), mapping("Yes")).toDouble(), 0.0)

        // fixed 1.10 untaxed; endpoint fixed 5.00 + 18% GST 0.90 = 5.90: fee 7.00
        val fixed = FeeList(1.0, 5000.0, "FIXED", 1.1, false, "fixed", 5.0, true, "percentage", 18.0)
        assertEquals(7.00, PaymentHelper.computeConvenienceFee(fixed, details(false)).toDouble(), 0.0)
        assertEquals(1006.99, PaymentHelper.computeTotalAmount(fixed, details(false), mapping("yes")).toDouble(), 0.0)
        assertEquals(1007.0, PaymentHelper.computeTotalAmount(fixed, details(true), mapping("Yes")).toDouble(), 0.0)

        // fixed GST is added once to each taxed charge: 10.00 + 1.80 and 5.00 + 1.80
        val fixedGst = FeeList(1.0, 5000.0, "fixed", 10.0, true, "fixed", 5.0, true, "Fixed", 1.8)
        assertEquals(18.60, PaymentHelper.computeConvenienceFee(fixedGst, details(false)).toDouble(), 0.0)
        assertEquals(1018.59, PaymentHelper.computeTotalAmount(fixedGst, details(false), mapping("Yes")).toDouble(), 0.0)

        // the merchant bears the fee: the payer pays the amount alone
        assertEquals("999.99", PaymentHelper.computeTotalAmount(percentage, details(true), mapping("No")).toString())
    }
}
