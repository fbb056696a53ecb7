/*
 * Reports the VPA validation reply to a ResultCallback: a body goes to onSuccess without being
 * logged, and a reply without one is logged together with the request JSON and reported as an
 * error with an empty message.
 */
package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody;

import app.callback.ResultCallback;
import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VpaValidationCallback implements Callback<VpaValidationUPiIdResponseBody> {
    /**
     * Held only to serialize into the error log when the reply has no body.
     */
    final VpaValidationUPiIdRequestBody request;
    final ResultCallback<VpaValidationUPiIdResponseBody> callback;
    
    @Override()
    public void onResponse(@NotNull()
    Call<VpaValidationUPiIdResponseBody> call, @NotNull()
    Response<VpaValidationUPiIdResponseBody> response) {
        VpaValidationUPiIdResponseBody body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // Covers error statuses and 204-style replies; the caller sees only an empty string, while
        // the details stay in the log.
        if (response.body() == null) {
            String requestJson = new Gson().toJson(request);
            SabLogger.INSTANCE.logErrorResponse(response, requestJson);
            callback.onError("", null);
        }
    }
    
    @Override()
    public void onFailure(@NotNull()
    Call<VpaValidationUPiIdResponseBody> call, @Nullable()
    Throwable t) {
        SabLogger.INSTANCE.logApiFailure(call, t);
        // Failures with no throwable or message report the text "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    VpaValidationCallback(@NotNull()
    VpaValidationUPiIdRequestBody request, @NotNull()
    ResultCallback<VpaValidationUPiIdResponseBody> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }
}
