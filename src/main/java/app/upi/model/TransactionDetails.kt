package app.upi.model

/** What the UPI app reported for a payment. */
data class TransactionDetails(
    val transactionId: String?,
    val referenceId: String?,
    val status: TransactionStatus,
    val responseCode: String?,
)

enum class TransactionStatus { SUCCESS, FAILURE, SUBMITTED }
