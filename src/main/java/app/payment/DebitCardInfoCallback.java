package app.payment;

import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse;

import app.payment2.SabLogger;

import retrofit2.Call;

/**
 * Reports card lookup results. The request is not kept, so nothing about it can be logged here.
 */
public final class DebitCardInfoCallback implements retrofit2.Callback<com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse> {
    final app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse> callback;
    
    @java.lang.Override()
    public void onResponse(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse> call, @org.jetbrains.annotations.NotNull()
    retrofit2.Response<com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse> response) {
        DebitCreditCardInfoResponse body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // Every reply without a body, including server error statuses, is reported as invalid card
        // details. The error body is never read or logged.
        if (response.body() == null) {
            callback.onError("The given card details are not valid.", null);
        }
    }
    
    @java.lang.Override()
    public void onFailure(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse> call, @org.jetbrains.annotations.Nullable()
    java.lang.Throwable t) {
        SabLogger.INSTANCE.logApiFailure((Call) call, t);
        // With no throwable or no message, the text passed on is the literal "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    DebitCardInfoCallback(@org.jetbrains.annotations.Nullable()
    app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse> callback) {
        super();
        this.callback = callback;
    }
}
