/*
 * Data shapes for a card payment: the request, with its card fields nested in CardBean, and the
 * response the gateway sends back. They hold no logic. paidAmount, payMode, endPoint,
 * binUpdateFlag and cardType are var, so they can be changed after construction; the other fields
 * are fixed.
 */
package com.sabpaisa.gateway.android.sdk.models

// The payment request that every confirm call sends, and the gateway's answer.
data class CreditCardRequest(
    val clientId: Long?,
    var paidAmount: Double?,
    val payerAddress: String?,
    val clientTxnId: String?,
    val clientName: String?,
    val clientCode: String?,
    val requestAmount: Double?,
    val payerEmail: String?,
    val payerMobNumber: String?,
    val amountType: String?,
    var payMode: PayMode?,
    var endPoint: Endpoint?,
    val deviceId: String?,
    val deviceType: String?,
    val cardBean: CardBean?,
    var binUpdateFlag: Boolean?,
    val donationAmount: Float? = null,
    val browserDetails: String? = null,
) {
    /**
     * udf1 is declared in the body rather than the constructor, so equals, hashCode, toString and
     * copy leave it out, and it must be assigned after the object is built.
     */
    var udf1: String? = null
}

// Card fields, each AES-encrypted by the caller except cardType.
data class CardBean(
    val cardNumber: String?,
    val cardHolderName: String?,
    val cvv: String?,
    var cardType: String?,
    val expiryMonth: String?,
    val expiryYear: String?,
)

data class CreditCardResponse(
    val bankUrl: String?,
    val errorMessage: String?,
    val epUrl: String?,
    val mid: String?,
    val txnAmount: Double?,
    val clientName: String?,
    val clientCode: String?,
    val clientTxnId: String?,
    val sabpaisaTxnId: String?,
    val bankName: String?,
    val udf1: String?,
    val udf2: String?,
    val udf3: String?,
    val udf4: String?,
    val udf5: String?,
    val udf6: String?,
    val udf7: String?,
    val udf8: String?,
    val udf9: String?,
    val udf10: String?,
)
