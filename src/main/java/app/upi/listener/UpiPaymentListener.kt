package app.upi.listener

import app.upi.model.TransactionDetails

/**
 * Callbacks for the three outcomes a UPI payment can report; only success carries details.
 */
interface UpiPaymentListener {
    fun onTransactionSuccess(transactionDetails: TransactionDetails)

    fun onTransactionFailed()

    fun onTransactionSubmitted()
}
