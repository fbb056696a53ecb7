/*
 * Hands the merchant init reply to a ResultCallback, logging a received body as JSON after
 * onSuccess and reporting a reply without a body as an empty-message error, with nothing logged
 * for it.
 */
package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse;

import app.callback.ResultCallback;
import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MerchantInitCallback implements Callback<MerchantInitResponse> {
    final ResultCallback<MerchantInitResponse> callback;
    
    @Override()
    public void onResponse(@NotNull()
    Call<MerchantInitResponse> call, @NotNull()
    Response<MerchantInitResponse> response) {
        MerchantInitResponse body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // Error statuses and bodiless replies are not logged here, unlike in the UPI and VPA
        // callbacks.
        if (response.body() == null) {
            callback.onError("", null);
        } else {
            String responseJson = new Gson().toJson(response.body());
            SabLogger.INSTANCE.logApiResponse(call, responseJson);
        }
    }
    
    @Override()
    public void onFailure(@NotNull()
    Call<MerchantInitResponse> call, @NotNull()
    Throwable t) {
        SabLogger.INSTANCE.logApiFailure(call, t);
        // The throwable is used without a null check; a null message still prints as "null"
        // through String.valueOf.
        callback.onError(String.valueOf(t.getMessage()), t);
    }
    
    MerchantInitCallback(@Nullable()
    ResultCallback<MerchantInitResponse> callback) {
        super();
        this.callback = callback;
    }
}
