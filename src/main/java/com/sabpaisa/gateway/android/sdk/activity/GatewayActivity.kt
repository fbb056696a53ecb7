/*
 * Entry screen of the payment flow. It builds the encrypted request from the merchant's extras and
 * registers it with sabPaisaInit, then fetches the payment details and opens the options screen
 * with them. The two calls run in sequence: loadPaymodes starts only after init succeeds. Any
 * failure ends in a closable error dialog, and whatever the options screen returns is passed on to
 * the merchant app.
 */
package com.sabpaisa.gateway.android.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import app.R
import app.network.PaymentApi
import app.network.RetrofitClients
import app.payment2.PaymentHelper
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Entry of the SDK: turns the merchant's extras into the encrypted request, registers it with
 * sabPaisaInit, loads the pay modes and opens the options screen; hands the final result back.
 */
class GatewayActivity : SabPaisaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway)
        // Companion: a bare deviceId would be Context.getDeviceId()
        Companion.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Recreation must not register the payment a second time.
        if (savedInstanceState == null) start()
    }

    private fun start() {
        // Missing extras become an empty Bundle, so each field falls back to its default.
        val extras = intent.extras ?: Bundle()
        val clientCode = extras.getString("client_code", "")
        val params = PaymentHelper.buildPaymentParams(
            extras.getString("first_name", ""), extras.getString("last_name", ""),
            extras.getString("mobile_number", ""), clientCode, extras.getBoolean("is_testing_env"), extras,
        )
        RetrofitClients.INSTANCE.resetRetrofit()
        showProgress()
        val init = RetrofitClients.INSTANCE.dynamicRetrofit.create(PaymentApi::class.java)
        init.sabPaisaInit(params["encryptedData"], clientCode).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The init body is not read; only success matters. params must hold txn, which
                // becomes clientTxnId in the query; if txn is missing, the !! throws.
                if (response.isSuccessful) loadPaymodes(mapOf("clientCode" to clientCode, "clientTxnId" to params["txn"]!!))
                else fail("Payment could not be started (" + response.code() + ")")
            }

            // Uses the throwable's message, or its text when the message is null.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) = fail(t.message ?: t.toString())
        })
    }

    private fun loadPaymodes(query: Map<String, String>) {
        val api = RetrofitClients.INSTANCE.secureRetrofit.create(PaymentApi::class.java)
        api.getPaymodeDetails(query).enqueue(object : Callback<PaymentDetailsModel> {
            override fun onResponse(call: Call<PaymentDetailsModel>, response: Response<PaymentDetailsModel>) {
                // Retrofit gives a null body for a non-2xx reply, so that case also ends here,
                // with the status code.
                val body = response.body() ?: return fail("Payment modes could not be loaded (" + response.code() + ")")
                hideProgress()
                details = body
                startActivityForResult(
                    Intent(this@GatewayActivity, CheckoutPaymentInformationActivity::class.java).putExtra(EXTRA_DETAILS, body),
                    REQUEST_CHECKOUT,
                )
            }

            override fun onFailure(call: Call<PaymentDetailsModel>, t: Throwable) = fail(t.message ?: t.toString())
        })
    }

    private fun fail(message: String) {
        hideProgress()
        // Closable, so confirming finishes this screen without setting a result, and the merchant
        // gets RESULT_CANCELED.
        showMessageDialog("Error", message, true)
    }

    /** Whatever the options screen ends with goes back to the merchant app. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For 902, 903 and 905, the base class has already set the result and finished. This
        // branch only passes on other codes, such as a cancel.
        if (!isFinishing) {
            setResult(resultCode, data)
            finish()
        }
    }

    companion object {
        private const val REQUEST_CHECKOUT = 1
        /**
         * Set in onCreate; null when the platform has no ANDROID_ID value.
         */
        var deviceId: String? = null
    }
}
