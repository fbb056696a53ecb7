/*
 * Screen for one payment mode type. It places the fragment for the type from the intent, finds the
 * mode's default mapping and keeps the payable amount label current. Every amount change goes
 * through select or canPayWith and then show, which also writes the companion amount that other
 * screens read. payable is the single place that picks a fee slab;
 * CheckoutPaymentInformationActivity uses it too.
 */
package com.sabpaisa.gateway.android.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.R
import app.checkout.CardPaymentFragment
import app.checkout.CheckoutFragment
import app.checkout.PaymentFragment
import app.checkout.PaymentModeFragment
import app.checkout.PaymentOptionsFragment
import app.checkout.UpiPaymentFragment
import app.checkout.VpaPaymentFragment
import app.payment2.PaymentHelper
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CardTypeModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import java.util.Locale

/** Screen of one payment mode: hosts its fragment and shows the payable amount. */
class FinalCheckOutPageActivity : SabPaisaActivity() {
    private var scrollView: ScrollView? = null
    private var contentFrame: FrameLayout? = null
    private var amountView: TextView? = null
    /**
     * This is the first mapping whose paymode id belongs to this screen's type. It is null when
     * none matches.
     */
    private var firstMapping: ActiveMapping? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_checkout)
        scrollView = findViewById(R.id.scrollView)
        contentFrame = findViewById(R.id.contentFrame)
        amountView = findViewById(R.id.amountView)
        val type = intent.getIntExtra(EXTRA_TYPE, 0)
        // An unknown type, including the default 0, gives an empty list, so the amount falls back
        // to the requested one.
        val ids = PAYMODES[type].orEmpty()
        firstMapping = details?.activeMapping?.firstOrNull { ids.contains(it?.paymode?.paymodeId) }
        // Runs before the restore check, so the label is rebuilt after recreation too.
        onShortCardNumber()
        if (savedInstanceState != null) return
        // Any other type closes the screen without adding a fragment.
        val fragment: Fragment = when (type) {
            2 -> CardPaymentFragment.newInstance(details)
            3 -> PaymentOptionsFragment.newInstance(details)
            // This mode requires details; null details throw here.
            4 -> CheckoutFragment.newInstance(details!!)
            6 -> VpaPaymentFragment.newInstance(details)
            7 -> PaymentModeFragment.newInstance(details)
            8 -> PaymentFragment.create(details)
            else -> return finish()
        }
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.contentFrame, fragment)
        // The type 6 screen also gets a second fragment in upiFrame, within the same transaction.
        if (type == 6) transaction.add(R.id.upiFrame, UpiPaymentFragment.newInstance(details))
        transaction.commit()
    }

    fun getScrollView(): ScrollView? = scrollView
    fun getContentFrame(): FrameLayout? = contentFrame
    fun getAmountView(): TextView? = amountView

    /** Whether a fee slab of the mapping covers the amount; if so its total becomes the payable amount. */
    fun canPayWith(mapping: ActiveMapping): Boolean = payable(details, mapping)?.also { show(it) } != null

    /**
     * If no mapping has that id, select gets null and the requested amount is shown.
     */
    fun selectPayMode(paymodeId: Int) =
        select(details?.activeMapping?.firstOrNull { it?.paymode?.paymodeId == paymodeId })

    /** The card number no longer tells its type: back to the mode's first mapping. */
    fun onShortCardNumber() = select(firstMapping)

    /**
     * Fallback order: the slab total, then the requested amount, then 0.0.
     */
    private fun select(mapping: ActiveMapping?) = show(payable(details, mapping) ?: details?.requestAmount ?: 0.0)

    private fun show(total: Double) {
        // The amount is stored without the donation; only the label adds it. For example, a total
        // of 102.0 with a donation of 10 shows 112.00.
        amount = total
        val donation = details?.donationAmount ?: 0f
        amountView?.text = String.format(Locale.US, "%.2f", total + donation)
    }

    fun openBankPage(url: String?, paymodeId: Int, mapping: ActiveMapping?) {
        // The paymode id is the request code. The bank page's final code returns through the base
        // onActivityResult.
        startActivityForResult(
            Intent(this, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, url)
                .putExtra(EXTRA_DETAILS, details),
            paymodeId,
        )
    }

    companion object {
        const val EXTRA_TYPE = "type"
        /**
         * Maps a screen type to its paymode ids. For example, type 2 accepts ids 1, 2, 12 and 14,
         * and the first mapping with any of them is the default.
         */
        private val PAYMODES = mapOf(2 to listOf(1, 2, 12, 14), 3 to listOf(3), 4 to listOf(4, 5, 13), 6 to listOf(6), 7 to listOf(7), 8 to listOf(8))
        /**
         * One static list; every cardTypes caller gets this same mutable instance.
         */
        private val brands = ArrayList<CardTypeModel>()

        /** The payable amount of the selected mapping, without the donation. */
        var amount: Double? = null

        fun cardTypes(): ArrayList<CardTypeModel> = brands

        /** Total of the mapping's fee slab that covers the requested amount, or null if none does. */
        fun payable(details: PaymentDetailsModel?, mapping: ActiveMapping?): Double? {
            // Null details, a null request amount or a null mapping all give null instead of a
            // total.
            val requested = details?.requestAmount ?: return null
            // Slab bounds are inclusive, and lastOrNull lets a later slab win where slabs overlap.
            // With slabs 0–500 and 500–1000, a request of 500 takes the second slab.
            val fee = (mapping ?: return null).feeList?.lastOrNull { requested >= it.slabFloor && requested <= it.slabCeiling } ?: return null
            return PaymentHelper.computeTotalAmount(fee, details, mapping).toDouble()
        }
    }
}
