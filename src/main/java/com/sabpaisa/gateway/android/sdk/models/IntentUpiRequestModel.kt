/*
 * Request and reply shapes for UPI payments: the intent request, the per-app pay links returned
 * for it, and the VPA check with its boolean answer. They carry data only.
 */
package com.sabpaisa.gateway.android.sdk.models

data class IntentUpiRequestModel(
    var clientTxnId: String?,
    var txnAmount: String?,
    var payerName: String?,
    var payerEmail: String?,
    var payerMobile: String?,
    var donationAmt: Float? = null,
) {
    /**
     * These fields are declared in the body, so equals, hashCode, toString and copy ignore them;
     * callers set them one by one after construction.
     */
    var mid: String? = null
    var clientName: String? = null
    var clientCode: String? = null
    var sabpaisaTxnId: String? = null
    var spTxnId: String? = null
    var bankName: String? = null
    var udf1: String? = null
    var udf2: String? = null
    var udf3: String? = null
    var udf4: String? = null
    var udf5: String? = null
    var udf6: String? = null
    var udf7: String? = null
    var udf8: String? = null
    var udf9: String? = null
    var udf10: String? = null
}

// The upi://pay link for each app.
data class IntentUPIResponseModel(
    val gpay: String?,
    val phonepe: String?,
    val paytm: String?,
    val bhim: String?,
    val default: String?,
)

data class VpaValidationUPiIdRequestBody(val vpa: String, val merchantId: String)

data class VpaValidationUPiIdResponseBody(val valid: Boolean)
