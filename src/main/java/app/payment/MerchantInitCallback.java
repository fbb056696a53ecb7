package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse;

import app.payment2.SabLogger;

import retrofit2.Call;

/**
 * Reports merchant init replies. Only a reply with a body is logged, and no request is kept.
 */
public final class MerchantInitCallback implements retrofit2.Callback<com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse> {
    final app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse> callback;
    
    @java.lang.Override()
    public void onResponse(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse> call, @org.jetbrains.annotations.NotNull()
    retrofit2.Response<com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse> response) {
        MerchantInitResponse body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // A reply without a body, whatever its status, is reported with an empty message and is
        // not logged.
        if (response.body() == null) {
            callback.onError("", null);
        } else {
            // Logging happens after onSuccess returns, so an exception there skips it.
            SabLogger logger = SabLogger.INSTANCE;
            String responseJson = new Gson().toJson(response.body());
            logger.logApiResponse((Call) call, responseJson);
        }
    }
    
    @java.lang.Override()
    public void onFailure(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse> call, @org.jetbrains.annotations.NotNull()
    java.lang.Throwable t) {
        SabLogger.INSTANCE.logApiFailure((Call) call, t);
        // Here t is annotated non-null and is dereferenced without a check.
        callback.onError(String.valueOf(t.getMessage()), t);
    }
    
    MerchantInitCallback(@org.jetbrains.annotations.Nullable()
    app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse> callback) {
        super();
        this.callback = callback;
    }
}
