package app.payment;

import com.sabpaisa.gateway.android.sdk.models.CardBrands;

import app.payment2.SabLogger;

import retrofit2.Call;

/**
 * Passes brands on when a body is present. An error status or empty body is reported with an empty
 * message and no log entry.
 */
public final class CardBrandsCallback implements retrofit2.Callback<com.sabpaisa.gateway.android.sdk.models.CardBrands> {
    final app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.CardBrands> callback;
    
    @java.lang.Override()
    public void onResponse(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.CardBrands> call, @org.jetbrains.annotations.NotNull()
    retrofit2.Response<com.sabpaisa.gateway.android.sdk.models.CardBrands> response) {
        CardBrands brands = response.body();
        if (brands != null) {
            callback.onSuccess(brands);
        } else {
            callback.onError("", null);
        }
    }
    
    @java.lang.Override()
    public void onFailure(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.CardBrands> call, @org.jetbrains.annotations.Nullable()
    java.lang.Throwable t) {
        SabLogger.INSTANCE.logApiFailure((Call) call, t);
        // With no throwable or no message, the text passed on is the literal "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    CardBrandsCallback(@org.jetbrains.annotations.Nullable()
    app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.CardBrands> callback) {
        super();
        this.callback = callback;
    }
}
