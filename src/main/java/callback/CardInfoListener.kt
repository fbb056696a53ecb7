/*
 * Receives the card details the gateway returned for a card number lookup.
 */
package callback

import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse

interface CardInfoListener {
    fun onCardInfoReceived(debitCreditCardInfoResponse: DebitCreditCardInfoResponse)
}
