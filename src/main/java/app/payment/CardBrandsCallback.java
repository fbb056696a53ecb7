package app.payment;

import com.sabpaisa.gateway.android.sdk.models.CardBrands;

import app.callback.ResultCallback;
import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes brands on when a body is present. An error status or empty body is reported with an empty
 * message and no log entry.
 */
public final class CardBrandsCallback implements Callback<CardBrands> {
    final ResultCallback<CardBrands> callback;
    
    @Override()
    public void onResponse(@NotNull()
    Call<CardBrands> call, @NotNull()
    Response<CardBrands> response) {
        CardBrands brands = response.body();
        if (brands != null) {
            callback.onSuccess(brands);
        } else {
            callback.onError("", null);
        }
    }
    
    @Override()
    public void onFailure(@NotNull()
    Call<CardBrands> call, @Nullable()
    Throwable t) {
        SabLogger.INSTANCE.logApiFailure(call, t);
        // With no throwable or no message, the text passed on is the literal "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    CardBrandsCallback(@Nullable()
    ResultCallback<CardBrands> callback) {
        super();
        this.callback = callback;
    }
}
