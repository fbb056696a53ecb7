/*
 * Exercises the network layer two ways: PaymentViewModel's event and status calls through an
 * opened options flow, and the raw headers each RetrofitClients client adds. Answer records a
 * ResultCallback's outcome so Flow.waitUntil can poll until either side is filled. The header test
 * sends a request from each client's OkHttpClient to a local HttpServer and records which headers
 * arrive.
 */
package calls

import app.callback.ResultCallback
import app.network.RetrofitClients
import com.sabpaisa.gateway.android.sdk.models.EventApiModelRequestModel
import com.sabpaisa.gateway.android.sdk.models.EventApiModelResponseModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import testing.Flow
import java.net.InetSocketAddress

/** Job 13: PaymentViewModel's event and status calls against the stand-in, and the headers each Retrofit client adds. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Keeps only the latest outcome. onError falls back to the throwable's text when the message
     * is null.
     */
    private class Answer<T> : ResultCallback<T> {
        var success: T? = null
        var error: String? = null
        override fun onSuccess(response: T) { success = response }
        override fun onError(message: String?, throwable: Throwable?) { error = message ?: throwable.toString() }
    }

    @Test
    fun eventTrackingAndStatusCheckOfAStartedTransaction() {
        val options = Flow.openOptions()
        val txn = options.getPaymentDetails()!!.clientTxnid
        val model = options.getPaymentViewModel()!!

        val event = Answer<EventApiModelResponseModel>()
        model.postEventApiModel(EventApiModelRequestModel("TESTM1", txn, "OPTIONS_SHOWN"), event)
        // Polling for either field lets an error end the wait as well; the !! below then fails if
        // only error was set.
        Flow.waitUntil { event.success != null || event.error != null }
        assertEquals("RECORDED", event.success!!.status)

        val status = Answer<PaymentStatusResponseModel>()
        model.checkPaymentStatus(PaymentStatusModel("TESTM1", txn), status)
        Flow.waitUntil { status.success != null || status.error != null }
        assertEquals(txn, status.success!!.clientTxnId)
        assertEquals("INITIATED", status.success!!.status)

        val unknown = Answer<PaymentStatusResponseModel>()
        model.checkPaymentStatus(PaymentStatusModel("TESTM1", "NO-SUCH-TXN"), unknown)
        Flow.waitUntil { unknown.success != null || unknown.error != null }
        // An unknown transaction reaches onError with an empty message rather than a success.
        assertEquals("", unknown.error)
    }

    @Test
    fun eachClientSendsItsHeaders() {
        var seen = Headers()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Replies 204 with no body (length -1) and keeps the most recent request's headers in
        // seen.
        server.createContext("/") { seen = it.requestHeaders; it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        // The shared token is saved here and restored in finally, so other tests see it unchanged.
        val token = RetrofitClients.INSTANCE.authToken
        try {
            RetrofitClients.INSTANCE.setAuthToken("payer@okbank")
            // as the start sets them; the other clients have default hosts
            RetrofitClients.INSTANCE.setDynamicBaseUrl(Flow.GATEWAY)
            RetrofitClients.INSTANCE.setDynamicBinUrl(Flow.GATEWAY)
            fun headers(retrofit: Retrofit): Map<String, List<String>> {
                val url = "http://127.0.0.1:" + server.address.port + "/"
                (retrofit.callFactory() as OkHttpClient).newCall(Request.Builder().url(url).build()).execute().close()
                // Only these four headers are compared, so headers OkHttp adds itself, such as
                // Host, don't affect the result.
                return listOf("token", "Cache-control", "Content-Type", "authorization").filter { seen.containsKey(it) }.associateWith { seen[it]!! }
            }
            val json = mapOf("token" to listOf("payer@okbank"), "Cache-control" to listOf("no-cache"), "Content-Type" to listOf("application/json"))
            val noCache = mapOf("Cache-control" to listOf("no-cache"))
            with(RetrofitClients.INSTANCE) {
                assertEquals(json, headers(secureRetrofit))
                assertEquals(json, headers(vpaRetrofit))
                // The BIN client sends an authorization header instead of the token and content
                // type.
                assertEquals(noCache + ("authorization" to listOf("YOUR_AUTHORIZATION_KEY")), headers(binApiRetrofit))
                assertEquals(noCache, headers(emiRetrofit))
                assertEquals(noCache, headers(dynamicRetrofit))
                assertEquals(noCache, headers(dynamicBinRetrofit))
            }
        } finally {
            RetrofitClients.INSTANCE.setAuthToken(token)
            server.stop(0)
        }
    }
}
