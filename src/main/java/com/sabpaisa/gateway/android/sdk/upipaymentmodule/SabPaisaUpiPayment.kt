package com.sabpaisa.gateway.android.sdk.upipaymentmodule

import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import app.upi.listener.UpiPaymentListener
import app.upi.model.TransactionDetails
import app.upi.model.TransactionStatus
import app.upi.model.UpiAppType

/**
 * Starts a UPI app for a result through the activity's result registry and reports the app's
 * reply (the "response" extra, key=value pairs joined by &) to the status listener.
 */
class SabPaisaUpiPayment private constructor(
    private val activity: FragmentActivity,
    private val app: UpiAppType?,
    private val fields: Map<String, String>,
) {
    private var listener: UpiPaymentListener? = null

    fun setPaymentStatusListener(listener: UpiPaymentListener) {
        this.listener = listener
    }

    /** With useSpecificApp the link is built from the set fields for the chosen app, else [data] is used as given. */
    fun startPayment(useSpecificApp: Boolean, data: String) {
        val intent = if (useSpecificApp) {
            Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?" + fields.entries.joinToString("&") { "${it.key}=${it.value}" }))
                .apply { app?.packageName?.let { setPackage(it) } }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(data))
        }
        // The registration uses a fixed key and is made on every start. The callback reads only
        // the response extra, which is null when the app returns no data.
        activity.activityResultRegistry
            .register("sabpaisa_upi_payment", ActivityResultContracts.StartActivityForResult()) { onReply(it.data?.getStringExtra("response")) }
            .launch(intent)
    }

    private fun onReply(reply: String?) {
        // Each &-separated pair is split at its first =, and the key is lowercased. A pair without
        // = maps to an empty value, and a null reply becomes one empty key. Example:
        // Status=SUCCESS&txnId=T1 gives status→SUCCESS and txnid→T1.
        val values = reply.orEmpty().split("&").associate { it.substringBefore("=").lowercase() to it.substringAfter("=", "") }
        // The match ignores case; a missing status or any other value counts as failure.
        val status = when (values["status"]?.uppercase()) {
            "SUCCESS" -> TransactionStatus.SUCCESS
            "SUBMITTED" -> TransactionStatus.SUBMITTED
            else -> TransactionStatus.FAILURE
        }
        when (status) {
            TransactionStatus.SUCCESS -> listener?.onTransactionSuccess(
                TransactionDetails(values["txnid"], values["approvalrefno"], status, values["responsecode"]),
            )
            TransactionStatus.SUBMITTED -> listener?.onTransactionSubmitted()
            TransactionStatus.FAILURE -> listener?.onTransactionFailed()
        }
    }

    class Builder(private val activity: FragmentActivity) {
        private var app: UpiAppType? = null
        private val fields = LinkedHashMap<String, String>()

        fun setPaymentApp(app: UpiAppType) = apply { this.app = app }

        fun setPayeeVpa(vpa: String) = apply { fields["pa"] = vpa }

        fun setPayeeName(name: String) = apply { fields["pn"] = name }

        fun setMerchantCode(code: String) = apply { fields["mc"] = code }

        fun setTransactionRefId(id: String) = apply { fields["tr"] = id }

        fun setTransactionNote(note: String) = apply { fields["tn"] = note }

        fun setAmount(amount: String) = apply { fields["am"] = amount }

        fun setCurrency(currency: String) = apply { fields["cu"] = currency }

        fun build() = SabPaisaUpiPayment(activity, app, fields)
    }
}
