/*
 * Demo merchant screen that fills the SabPaisaGateway settings from a bundled properties resource,
 * launches the payment with init and prints what comes back. Every setting must be assigned before
 * init, because init copies them into the launch intent at that moment. The outcome arrives in
 * onActivityResult as a result code, such as 902, 903 or 905, with an optional
 * TransactionResponsesModel extra.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import java.util.Properties

/** The merchant app's part: configures the SDK from example.properties, starts it and shows the result. */
class MerchantActivity : Activity() {
    lateinit var resultView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultView = TextView(this)
        setContentView(resultView)
        val settings = Properties()
        // The resource must be on the classpath: a missing file makes getResourceAsStream return
        // null and the !! throw. use closes the stream after loading.
        javaClass.getResourceAsStream("/example.properties")!!.use { settings.load(it) }
        val gatewayUrl = settings.getProperty("gatewayUrl")
        SabPaisaGateway.apply {
            firstName = settings.getProperty("firstName")
            lastName = settings.getProperty("lastName")
            emailId = settings.getProperty("emailId")
            mobileNumber = settings.getProperty("mobileNumber")
            // The amount property must be present and numeric, or this line throws before init is
            // reached.
            amount = settings.getProperty("amount").toDouble()
            clientCode = settings.getProperty("clientCode")
            transUserName = settings.getProperty("transUserName")
            transUserPassword = settings.getProperty("transUserPassword")
            aesApiKey = settings.getProperty("aesApiKey")
            aesApiIv = settings.getProperty("aesApiIv")
            callbackUrl = settings.getProperty("callbackUrl")
            baseUrl = gatewayUrl
            statusUrl = gatewayUrl
            // this. selects the object's property; a bare gatewayUrl would name the local val,
            // which cannot be assigned.
            this.gatewayUrl = gatewayUrl
            binBaseUrl = gatewayUrl
            emiBaseUrl = gatewayUrl
            vpaBaseUrl = gatewayUrl
            stageBaseUrl = gatewayUrl
        }
        // PAYMENT_REQUEST becomes the request code that comes back to onActivityResult.
        SabPaisaGateway.init(this, PAYMENT_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data is null when the SDK closes without setting a result, so every model field then
        // prints as null.
        val model = data?.getParcelableExtra<TransactionResponsesModel>("TransactionResponsesModel")
        resultView.text = "Result $resultCode: ${model?.status} ${model?.clientTxnId} ${model?.paidAmount}"
    }

    companion object {
        const val PAYMENT_REQUEST = 1
    }
}
