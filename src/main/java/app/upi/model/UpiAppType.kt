package app.upi.model

/** A UPI app and its package; ALL lets the user pick any UPI app. */
enum class UpiAppType(val packageName: String?) {
    PHONE_PE("com.phonepe.app"),
    GOOGLE_PAY("com.google.android.apps.nbu.paisa.user"),
    PAYTM("net.one97.paytm"),
    BHIM_UPI("in.org.npci.upiapp"),
    ALL(null),
}
