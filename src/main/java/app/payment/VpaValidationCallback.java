package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody;

import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Reports VPA validation replies. The request is kept only so it can be logged when a reply has no
 * body.
 */
public final class VpaValidationCallback implements retrofit2.Callback<com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody> {
    final com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody request;
    final app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody> callback;
    
    @java.lang.Override()
    public void onResponse(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody> call, @org.jetbrains.annotations.NotNull()
    retrofit2.Response<com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody> response) {
        // Successful replies are passed on without being logged.
        VpaValidationUPiIdResponseBody body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // A reply without a body is logged with the request and reported with an empty message.
        // The error body is never parsed.
        if (response.body() == null) {
            SabLogger logger = SabLogger.INSTANCE;
            String requestJson = new Gson().toJson(request);
            logger.logErrorResponse((Response) response, requestJson);
            callback.onError("", null);
        }
    }
    
    @java.lang.Override()
    public void onFailure(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody> call, @org.jetbrains.annotations.Nullable()
    java.lang.Throwable t) {
        SabLogger.INSTANCE.logApiFailure((Call) call, t);
        // With no throwable or no message, the text passed on is the literal "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    VpaValidationCallback(@org.jetbrains.annotations.NotNull()
    com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody request, @org.jetbrains.annotations.NotNull()
    app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }
}
