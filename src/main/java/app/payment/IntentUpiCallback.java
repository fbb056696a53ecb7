package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel;

import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Reports intent UPI replies and keeps the request for logging when a reply has no body.
 */
public final class IntentUpiCallback implements retrofit2.Callback<com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel> {
    final com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel request;
    final app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel> callback;
    
    @java.lang.Override()
    public void onResponse(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel> call, @org.jetbrains.annotations.NotNull()
    retrofit2.Response<com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel> response) {
        IntentUPIResponseModel model = response.body();
        if (model != null) {
            callback.onSuccess(model);
        }
        // A reply without a body is logged with the request and reported with an empty message.
        // Its error body is never parsed.
        if (response.body() == null) {
            SabLogger logger = SabLogger.INSTANCE;
            String requestJson = new Gson().toJson(request);
            logger.logErrorResponse((Response) response, requestJson);
            callback.onError("", null);
        } else {
            SabLogger logger = SabLogger.INSTANCE;
            String responseJson = new Gson().toJson(response.body());
            logger.logApiResponse((Call) call, responseJson);
        }
    }
    
    @java.lang.Override()
    public void onFailure(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel> call, @org.jetbrains.annotations.Nullable()
    java.lang.Throwable t) {
        SabLogger.INSTANCE.logApiFailure((Call) call, t);
        // With no throwable or no message, the text passed on is the literal "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    IntentUpiCallback(@org.jetbrains.annotations.NotNull()
    com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel request, @org.jetbrains.annotations.NotNull()
    app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }
}
