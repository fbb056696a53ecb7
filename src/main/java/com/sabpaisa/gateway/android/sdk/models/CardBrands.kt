/*
 * Plain data holders for the card-brand list, the card types shown on screen, and the BIN lookup's
 * request and reply. They carry values only and have no behavior of their own.
 */
package com.sabpaisa.gateway.android.sdk.models

data class CardBrands(val cardBrands: ArrayList<CardBrand>?)

data class CardBrand(val card_brand_code: String?, val logo_url: String?)

data class CardTypeModel(
    val cardType: String?,
    val cardName: String?,
    val cardCode: String?,
    val icon: Int,
    val index: Int,
    val imageUrl: String?,
)

data class DebitCreditCardInfoRequest(val cardNumber: String, val binUpdateFlag: Boolean)

data class DebitCreditCardInfoResponse(
    val card_Brand: String?,
    val card_Brand_Code: String?,
    val card_Type_Code: String?,
    val detail: String?,
)
