package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;

import app.payment2.SabLogger;

import okhttp3.ResponseBody;

import retrofit2.Call;

import java.util.Objects;

/**
 * Same handling as CreditCardCallback: exactly one onSuccess or onError per reply. Only replies
 * without a body are logged, together with the request.
 */
public final class CreditCardErrorCallback implements retrofit2.Callback<com.sabpaisa.gateway.android.sdk.models.CreditCardResponse> {
    final com.sabpaisa.gateway.android.sdk.models.CreditCardRequest request;
    final app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.CreditCardResponse> callback;
    
    @java.lang.Override()
    public void onResponse(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.CreditCardResponse> call, @org.jetbrains.annotations.NotNull()
    retrofit2.Response<com.sabpaisa.gateway.android.sdk.models.CreditCardResponse> response) {
        CreditCardResponse body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // A null body covers both error statuses and empty success bodies.
        if (response.body() == null) {
            SabLogger logger = SabLogger.INSTANCE;
            String requestJson = new Gson().toJson(request);
            logger.logCreditCardErrorResponse(response, requestJson);
            // A missing or empty error body, a read error or malformed JSON all end in the generic
            // message.
            try {
                Gson gson = new Gson();
                ResponseBody errorBody = response.errorBody();
                String errorJson;
                if (errorBody != null) {
                    // string() consumes the body, so it cannot be read again.
                    errorJson = errorBody.string();
                } else {
                    errorJson = null;
                }
                Objects.requireNonNull(errorJson);
                CreditCardResponse errorResponse = gson.fromJson(errorJson, CreditCardResponse.class);
                callback.onError(errorResponse.getErrorMessage(), null);
            } catch (Exception e) {
                callback.onError("Something Went Wrong. Please Try Again.", null);
            }
        }
    }
    
    @java.lang.Override()
    public void onFailure(@org.jetbrains.annotations.NotNull()
    retrofit2.Call<com.sabpaisa.gateway.android.sdk.models.CreditCardResponse> call, @org.jetbrains.annotations.Nullable()
    java.lang.Throwable t) {
        SabLogger.INSTANCE.logApiFailure((Call) call, t);
        // With no throwable or no message, the text passed on is the literal "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    CreditCardErrorCallback(@org.jetbrains.annotations.NotNull()
    com.sabpaisa.gateway.android.sdk.models.CreditCardRequest request, @org.jetbrains.annotations.NotNull()
    app.callback.ResultCallback<com.sabpaisa.gateway.android.sdk.models.CreditCardResponse> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }
}
