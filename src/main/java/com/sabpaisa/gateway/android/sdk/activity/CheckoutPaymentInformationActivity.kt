/*
 * Payment options screen: a fragment shows the options, and each chosen mode opens a
 * FinalCheckOutPageActivity. The fragment calls the amount helpers here with its own views.
 * details comes from the base class and is replaced on a restart through onNewIntent. Final codes
 * from launched screens return through the base onActivityResult.
 */
package com.sabpaisa.gateway.android.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.R
import app.upi.UpiPaymentFragment
import callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import dialog.ButtonDialogFragment
import java.util.Locale

/** The payment options screen: hosts app/upi/UpiPaymentFragment and opens the chosen mode's screen. */
class CheckoutPaymentInformationActivity : SabPaisaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)
        // Restored state already holds the fragment, so it is placed only on a fresh start.
        if (savedInstanceState == null) showOptions()
    }

    /** A restart of the payment (failure screen) brings the options back with the given details. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see the restart's extras. details keeps its old value
        // if the extra is absent.
        setIntent(intent)
        details = intent.getParcelableExtra(EXTRA_DETAILS) ?: details
        showOptions()
    }

    private fun showOptions() {
        supportFragmentManager.beginTransaction().replace(R.id.container, UpiPaymentFragment.newInstance(details)).commit()
    }

    fun showClientName(view: View) {
        view.findViewById<TextView>(R.id.client_name)?.text = details?.clientName
    }

    /** Amount with donation, plus the mapping's fee when a mapping is given. */
    fun updatePaymentSummary(details: PaymentDetailsModel?, mapping: ActiveMapping?, view: View) {
        val requested = details?.requestAmount ?: 0.0
        val total = FinalCheckOutPageActivity.payable(details, mapping) ?: requested
        // Example: a request of 100.0, a payable of 102.0 and a donation of 10 show 112.00 with a
        // 2.00 charge. Without a mapping, the charge label is left untouched. A mapping with no
        // covering slab shows 0.00.
        view.findViewById<TextView>(R.id.amount_value)?.text = format(total + (details?.donationAmount ?: 0f))
        if (mapping != null) view.findViewById<TextView>(R.id.chrgInfo)?.text = format(total - requested)
    }

    fun setSelectedMapping(mapping: ActiveMapping?) {
        // This writes the shared companion amount, which stays null when details is null.
        FinalCheckOutPageActivity.amount = FinalCheckOutPageActivity.payable(details, mapping) ?: details?.requestAmount
    }

    fun showFeeSlabError(activity: FragmentActivity) {
        ButtonDialogFragment.factory.create(object : SelectionCallback {
            override fun onSelection() {}
        }).show(activity.supportFragmentManager, "ButtonDialogFragment")
    }

    fun openPaymentMode(type: Int) {
        // The mode type doubles as the request code.
        startActivityForResult(
            Intent(this, FinalCheckOutPageActivity::class.java).putExtra(EXTRA_DETAILS, details)
                .putExtra(FinalCheckOutPageActivity.EXTRA_TYPE, type),
            type,
        )
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    private fun format(value: Double) = String.format(Locale.US, "%.2f", value)
}
