/*
 * Holds the transaction result with its twenty udf fields, plus the small request and reply shapes
 * for the status check, the event call and merchant init. TransactionResponsesModel is Parcelable
 * by writing itself as one Gson JSON string and reading it back. This lets it travel in an Intent
 * extra; the card tests read it from the web screen's result intent this way.
 */
package com.sabpaisa.gateway.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

// The gateway's key=value reply on the callback URL; parcelled as its JSON.
data class TransactionResponsesModel(
    val payerName: String?,
    val payerEmail: String?,
    val payerMobile: String?,
    val clientTxnId: String?,
    val payerAddress: String?,
    val amount: String?,
    val clientCode: String?,
    val bankTxnId: String?,
    val paidAmount: String?,
    val paymentMode: String?,
    val bankName: String?,
    val status: String?,
    val sabpaisaTxnId: String?,
    val sabpaisaMessage: String?,
    val bankMessage: String?,
    val bankErrorCode: String?,
    val sabpaisaErrorCode: String?,
    val transDate: String?,
    val challanNumber: String?,
    val responseCode: String?,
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
    val udf11: String?,
    val udf12: String?,
    val udf13: String?,
    val udf14: String?,
    val udf15: String?,
    val udf16: String?,
    val udf17: String?,
    val udf18: String?,
    val udf19: String?,
    val udf20: String?,
    val amountType: String?,
) : Parcelable {
    override fun describeContents() = 0
    /**
     * The whole object goes into the parcel as one string, and createFromParcel reads that string
     * and nothing else, so both sides must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object CREATOR : Parcelable.Creator<TransactionResponsesModel> {
        // A property missing from the JSON simply stays null, since every property in this class
        // is nullable.
        override fun createFromParcel(source: Parcel): TransactionResponsesModel =
            Gson().fromJson(source.readString(), TransactionResponsesModel::class.java)
        override fun newArray(size: Int) = arrayOfNulls<TransactionResponsesModel>(size)
    }
}

data class PaymentStatusModel(val clientCode: String?, val clientTxnId: String?)

data class PaymentStatusResponseModel(
    val clientCode: String?,
    val clientTxnId: String?,
    val sabpaisaTxnId: String?,
    val status: String?,
    val paidAmount: String?,
    val sabpaisaMessage: String?,
)

data class EventApiModelRequestModel(val clientCode: String?, val clientTxnId: String?, val action: String?)

data class EventApiModelResponseModel(val status: String?)

data class MerchantInitResponse(val status: String?, val message: String?)
