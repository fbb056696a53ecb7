/*
 * Reports the outcome of a card-details lookup to a ResultCallback, replacing any reply without a
 * body by a fixed invalid-card message and logging transport failures before reporting them.
 */
package app.payment;

import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse;

import app.callback.ResultCallback;
import app.payment2.SabLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DebitCardInfoCallback implements Callback<DebitCreditCardInfoResponse> {
    final ResultCallback<DebitCreditCardInfoResponse> callback;
    
    @Override()
    public void onResponse(@NotNull()
    Call<DebitCreditCardInfoResponse> call, @NotNull()
    Response<DebitCreditCardInfoResponse> response) {
        DebitCreditCardInfoResponse body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // No error body is read or logged here, so a 4xx or 5xx status reaches the caller only as
        // the fixed invalid-card text.
        if (response.body() == null) {
            callback.onError("The given card details are not valid.", null);
        }
    }
    
    @Override()
    public void onFailure(@NotNull()
    Call<DebitCreditCardInfoResponse> call, @Nullable()
    Throwable t) {
        SabLogger.INSTANCE.logApiFailure(call, t);
        // A null throwable or message becomes the text "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    DebitCardInfoCallback(@Nullable()
    ResultCallback<DebitCreditCardInfoResponse> callback) {
        super();
        this.callback = callback;
    }
}
