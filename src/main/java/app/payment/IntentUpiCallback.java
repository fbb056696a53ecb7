/*
 * Delivers the intent UPI reply to a ResultCallback and logs it: a body is passed to onSuccess and
 * then logged as JSON, while a reply without one is logged with the request JSON and reported with
 * an empty message. Transport failures go to the failure log and then to onError.
 */
package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel;
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel;

import app.callback.ResultCallback;
import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IntentUpiCallback implements Callback<IntentUPIResponseModel> {
    final IntentUpiRequestModel request;
    final ResultCallback<IntentUPIResponseModel> callback;
    
    @Override()
    public void onResponse(@NotNull()
    Call<IntentUPIResponseModel> call, @NotNull()
    Response<IntentUPIResponseModel> response) {
        IntentUPIResponseModel model = response.body();
        if (model != null) {
            callback.onSuccess(model);
        }
        // Success is delivered before the response log, so an exception thrown by onSuccess skips
        // that log.
        if (response.body() == null) {
            String requestJson = new Gson().toJson(request);
            SabLogger.INSTANCE.logErrorResponse(response, requestJson);
            // Error details reach only the log; the caller gets an empty string.
            callback.onError("", null);
        } else {
            String responseJson = new Gson().toJson(response.body());
            SabLogger.INSTANCE.logApiResponse(call, responseJson);
        }
    }
    
    @Override()
    public void onFailure(@NotNull()
    Call<IntentUPIResponseModel> call, @Nullable()
    Throwable t) {
        SabLogger.INSTANCE.logApiFailure(call, t);
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    IntentUpiCallback(@NotNull()
    IntentUpiRequestModel request, @NotNull()
    ResultCallback<IntentUPIResponseModel> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }
}
