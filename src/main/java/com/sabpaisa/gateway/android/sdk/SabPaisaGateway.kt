package com.sabpaisa.gateway.android.sdk

import android.app.Activity
import android.content.Intent
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import java.util.UUID

/**
 * The merchant's settings and the SDK's start. Set the properties, then call [init]; the result
 * comes back to the merchant's onActivityResult with 902 (success), 903 (failure) or 905 (time-out)
 * and the extra "TransactionResponsesModel".
 */
object SabPaisaGateway {
    var firstName = ""
    var lastName = ""
    var emailId = ""
    var mobileNumber = ""
    var amount = 0.0
    var clientCode = ""
    var transUserName = ""
    var transUserPassword = ""
    var clientTransactionId: String? = null
    var aesApiKey: String? = null
    var aesApiIv: String? = null
    @JvmField var callbackUrl = ""
    var isTestingEnv = false
    var useCachedIcons = true
    var baseUrl = "https://securepay.gateway.example"
    var statusUrl = "https://securepay.gateway.example"
    var gatewayUrl = ""
    var binBaseUrl = "https://binapi.gateway.example"
    var emiBaseUrl = "https://emiapi.gateway.example"
    var vpaBaseUrl = "https://vpavalidation.gateway.example"
    var stageBaseUrl = "https://stage-intentupi.gateway.example"

    /** A client transaction id for a payment that the merchant gave none. */
    fun newClientTransactionId(): String = UUID.randomUUID().toString().replace("-", "").substring(0, 20)
    fun getCallbackUrl(): String = callbackUrl

    fun init(activity: Activity, requestCode: Int) {
        val intent = Intent(activity, GatewayActivity::class.java)
            .putExtra("first_name", firstName)
            .putExtra("last_name", lastName)
            .putExtra("mobile_number", mobileNumber)
            .putExtra("client_code", clientCode)
            .putExtra("is_testing_env", isTestingEnv)
            .putExtra("amount", amount)
            .putExtra("email_id", emailId)
            .putExtra("transUserName", transUserName)
            .putExtra("transUserPassword", transUserPassword)
            .putExtra("callback_url", callbackUrl)
        clientTransactionId?.let { intent.putExtra("clienttransactionid", it) }
        activity.startActivityForResult(intent, requestCode)
    }
}
