package app.payment2;

import android.util.Log;

import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;

import http.HttpBody;
import http.HttpRequest;

import retrofit2.a_2;
import retrofit2.k_2;

/**
 * Central logging utility.
 */
public final class SabLogger {
    public static final SabLogger INSTANCE = new SabLogger();

    private SabLogger() {
    }

    /** Logs an informational message. */
    public final void logInfo(String info, boolean isSDKLoggerEnabled) {

        if (isSDKLoggerEnabled) {
            android.util.Log.d("SABPAISA : (INFO) :", "Information : " + info);
        }
    }

    // Kotlin default-argument form: bit 2 of mask logs with isSDKLoggerEnabled = true.
    public static void logInfo$default(SabLogger logger, String info, boolean isSDKLoggerEnabled, int mask, Object marker) {
        logger.logInfo(info, (mask & 2) != 0 ? true : isSDKLoggerEnabled);
    }

    /** Logs a debugging message. */
    public final void logDebug(String string, boolean isSDKLoggerEnabled) {

        if (isSDKLoggerEnabled) {
            Log.d("SABPAISA", ": " + string);
        }
    }

    // Kotlin default-argument form: bit 2 of mask logs with isSDKLoggerEnabled = true.
    public static void logDebug$default(SabLogger logger, String string, boolean isSDKLoggerEnabled, int mask, Object marker) {
        logger.logDebug(string, (mask & 2) != 0 ? true : isSDKLoggerEnabled);
    }

    /** Logs a debug message related to WebView activity. */
    public final void logWebView(String string) {

        Log.d("SABPAISA_WEBVIEW", ": " + string);
    }

    /**
     * Logs the request URL and the payload of an API response.
     */
    public final void logApiResponse(a_2<Object> call, String requestObject) {
        HttpRequest request = call != null ? call.d() : null;
        Log.d("SABPAISA API CALL...", "Request : " + (request != null ? request.url() : null));
        Log.d("SABPAISA API CALL...", "Response Object: " + requestObject);
    }

    /**
     * Logs a generic error response.
     */
    public final void logErrorResponse(k_2<Object> response, String toJson) {

        Log.e("SABPAISA API Error URL", response.g().request().url().toString());
        Log.e("SABPAISA API Body", "Response: " + toJson);
        HttpBody errorBody = response.d();
        Log.e("SABPAISA Err Res", String.valueOf(errorBody != null ? errorBody.content() : null));
    }

    /**
     * Logs detailed credit-card error response context.
     */
    public final void logCreditCardErrorResponse(k_2<CreditCardResponse> response, String toJson) {

        Log.e("SABPAISA API Error URL", response.g().request().url().toString());
        Log.e("SABPAISA API Body", "Response: " + toJson);
        HttpBody errorBody = response.d();
        Log.e("SABPAISA Err Res", String.valueOf(errorBody != null ? errorBody.content() : null));
    }

    /**
     * Logs an outbound API request with payload.
     */
    public final void logApiRequest(a_2<Object> call, String requestObject) {

        HttpRequest request = call != null ? call.d() : null;
        Log.d("SABPAISA API CALL...", "Request : " + (request != null ? request.url() : null));
        Log.d("SABPAISA API CALL...", "request Object: " + requestObject);
    }

    /**
     * Logs an API failure.
     */
    public final void logApiFailure(a_2<Object> requestUrl, Throwable e) {

        Log.e("SABPAISA API CALL...", "Failure Response : " + requestUrl.d().url());
        Log.e("SABPAISA API CALL...", "request Object: " + (e != null ? e.getMessage() : null));
    }
}
