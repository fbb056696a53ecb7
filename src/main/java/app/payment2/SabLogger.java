/*
 * Writes SDK diagnostics to Android's log. The static logInfo and logDebug print only when their
 * flag is true, and their one-argument forms pass true; logWebView always prints. The API methods,
 * reached through INSTANCE, log a Retrofit call's URL, a payload and, for errors, the buffered
 * error body. Some payloads print only where Log.isLoggable allows debug level for their tag.
 */
package app.payment2;

import android.util.Log;

import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;

import okhttp3.ResponseBody;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Central logging utility.
 */
public final class SabLogger {
    public static final SabLogger INSTANCE = new SabLogger();

    private SabLogger() {
    }

    /** Logs an informational message. */
    public static void logInfo(String info, boolean isSDKLoggerEnabled) {

        if (isSDKLoggerEnabled) {
            android.util.Log.d("SABPAISA : (INFO) :", "Information : " + info);
        }
    }

    public static void logInfo(String info) {
        logInfo(info, true);
    }

    /** Logs a debugging message. */
    public static void logDebug(String string, boolean isSDKLoggerEnabled) {

        if (isSDKLoggerEnabled) {
            Log.d("SABPAISA", ": " + string);
        }
    }

    public static void logDebug(String string) {
        logDebug(string, true);
    }

    /** Logs a debug message related to WebView activity. */
    public static void logWebView(String string) {

        Log.d("SABPAISA_WEBVIEW", ": " + string);
    }

    /**
     * Logs the request URL and the payload of an API response.
     */
    public final void logApiResponse(Call<?> call, String responseObject) {
        // A null call or a null request logs the URL as "null" instead of failing.
        Request request = call != null ? call.request() : null;
        Log.d("SABPAISA API CALL...", "Request : " + (request != null ? request.url() : null));
        Log.d("SABPAISA API CALL...", "Response Object: " + responseObject);
    }

    /**
     * Logs a generic error response.
     */
    public final void logErrorResponse(Response<?> response, String requestJson) {

        Log.e("SABPAISA API Error URL", response.raw().request().url().toString());
        // The payload goes to the error level, but only when this tag is loggable at debug. By
        // default that level must first be raised for the tag.
        if (Log.isLoggable("SABPAISA API Body", Log.DEBUG))
            Log.e("SABPAISA API Body", "Response: " + requestJson);
        ResponseBody errorBody = response.errorBody();
        // Reads a clone of the source's buffer so the body's bytes stay unconsumed. Only bytes
        // already buffered appear, and a missing error body prints "null".
        Log.e("SABPAISA Err Res", String.valueOf(errorBody != null ? errorBody.source().getBuffer().clone().readUtf8() : null));
    }

    /**
     * Logs detailed credit-card error response context.
     */
    public final void logCreditCardErrorResponse(Response<CreditCardResponse> response, String requestJson) {

        // Same steps as logErrorResponse, typed for credit-card responses.
        Log.e("SABPAISA API Error URL", response.raw().request().url().toString());
        if (Log.isLoggable("SABPAISA API Body", Log.DEBUG))
            Log.e("SABPAISA API Body", "Response: " + requestJson);
        ResponseBody errorBody = response.errorBody();
        Log.e("SABPAISA Err Res", String.valueOf(errorBody != null ? errorBody.source().getBuffer().clone().readUtf8() : null));
    }

    /**
     * Logs an outbound API request; its payload only where the tag's debug level is enabled.
     */
    public final void logApiRequest(Call<?> call, String requestObject) {

        Request request = call != null ? call.request() : null;
        Log.d("SABPAISA API CALL...", "Request : " + (request != null ? request.url() : null));
        if (Log.isLoggable("SABPAISA API CALL...", Log.DEBUG))
            Log.d("SABPAISA API CALL...", "request Object: " + requestObject);
    }

    /**
     * Logs an API failure.
     */
    public final void logApiFailure(Call<?> failedCall, Throwable e) {

        // Unlike logApiRequest and logApiResponse, this dereferences the call directly, so the
        // call must not be null. A null throwable logs "null".
        Log.e("SABPAISA API CALL...", "Failure Response : " + failedCall.request().url());
        Log.e("SABPAISA API CALL...", "request Object: " + (e != null ? e.getMessage() : null));
    }
}
