/*
 * Models the payment details together with the client's pay-mode mappings, fee slabs and donation
 * choices. PaymentDetailsModel crosses Android component boundaries as a Parcelable. It writes
 * itself to the parcel as a single Gson JSON string and reads that string back, so the nested
 * types need no Parcelable code of their own.
 */
package com.sabpaisa.gateway.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

// The transaction and the client's pay modes as the gateway's getPaymodeDetails returns them; parcelled as its JSON.
data class PaymentDetailsModel(
    val clientId: Int?,
    val clientCode: String?,
    val clientName: String?,
    val clientTxnid: String?,
    val payerName: String?,
    val payerEmail: String?,
    val payerMobNumber: String?,
    val amountType: String?,
    val requestAmount: Double?,
    var donationAmount: Float?,
    val roundOffFlag: Boolean?,
    val isVpaVerify: Boolean?,
    val donationFlag: Boolean?,
    val donationList: ArrayList<DonationData>?,
    val donationSelectedIndex: ArrayList<Int>?,
    val activeMapping: ArrayList<ActiveMapping>?,
) : Parcelable {
    override fun describeContents() = 0
    /**
     * Exactly one string goes into the parcel, and createFromParcel reads exactly one string back,
     * so the two sides must stay paired.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    /**
     * Because this companion is named CREATOR, it becomes the static CREATOR field that the
     * Parcelable mechanism looks up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<PaymentDetailsModel> {
        // Any field absent from the JSON comes back null, which every property here allows.
        override fun createFromParcel(source: Parcel): PaymentDetailsModel =
            Gson().fromJson(source.readString(), PaymentDetailsModel::class.java)
        override fun newArray(size: Int) = arrayOfNulls<PaymentDetailsModel>(size)
    }
}

data class ActiveMapping(
    val id: Int?,
    val imageUrl: String?,
    val param9: String?,
    val clientId: Int?,
    val priority: Int?,
    val active: Boolean?,
    val paymode: PayMode?,
    val endpoint: Endpoint?,
    var selectedAndroid: Boolean?,
    val feeList: ArrayList<FeeList>?,
    val feeForward: String?,
    val clientCode: String?,
)

data class PayMode(
    val paymodeId: Int?,
    val paymodeName: String?,
    val paymodeCode: String?,
    val performanceFlag: Boolean?,
    val active: Boolean?,
)

data class Endpoint(val bankId: Int?, val bankName: String?)

data class FeeList(
    val slabFloor: Double,
    val slabCeiling: Double,
    val convchargesType: String?,
    val convcharges: Double?,
    val isTaxApplicableConvcharges: Boolean,
    val endPointchargesTypes: String?,
    val endPointcharge: Double?,
    val isTaxApplicableEndpointcharges: Boolean,
    val gstType: String?,
    val gst: Double?,
)

/**
 * amountAdded is the only mutable field here, so it can change without copying the object.
 */
data class DonationData(val donationDetailsId: Int, val donationAmount: Float?, var amountAdded: Boolean)
