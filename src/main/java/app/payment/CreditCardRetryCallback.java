/*
 * Passes a payment reply to a ResultCallback while logging each response body as JSON. A reply
 * without a body is also logged with the request JSON, and its error body is parsed as a
 * CreditCardResponse to take the error message; any failure in that parse yields a fixed try-again
 * message. Network failures are logged and forwarded with the throwable.
 */
package app.payment;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest;
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;

import app.callback.ResultCallback;
import app.payment2.SabLogger;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CreditCardRetryCallback implements Callback<CreditCardResponse> {
    final CreditCardRequest request;
    final ResultCallback<CreditCardResponse> callback;
    
    @Override()
    public void onResponse(@NotNull()
    Call<CreditCardResponse> call, @NotNull()
    Response<CreditCardResponse> response) {
        CreditCardResponse body = response.body();
        if (body != null) {
            callback.onSuccess(body);
        }
        // This runs after onSuccess, so an exception from the success handler skips the response
        // log.
        // Gson writes a missing body as the text "null".
        String responseJson = new Gson().toJson(response.body());
        SabLogger.INSTANCE.logApiResponse(call, responseJson);
        // Only replies without a body reach this branch, so they get a second log entry carrying
        // the request JSON.
        if (response.body() == null) {
            String requestJson = new Gson().toJson(request);
            SabLogger.INSTANCE.logCreditCardErrorResponse(response, requestJson);
            try {
                Gson gson = new Gson();
                ResponseBody errorBody = response.errorBody();
                String errorJson;
                if (errorBody != null) {
                    errorJson = errorBody.string();
                } else {
                    errorJson = null;
                }
                // Throws when there is no error body; the catch turns that into the generic
                // message.
                Objects.requireNonNull(errorJson);
                CreditCardResponse errorResponse = gson.fromJson(errorJson, CreditCardResponse.class);
                callback.onError(errorResponse.getErrorMessage(), null);
            } catch (Exception e) {
                // Also catches Gson syntax errors and the NullPointerException from an empty error
                // body, which Gson parses to null.
                callback.onError("Something Went Wrong. Please Try Again.", null);
            }
        }
    }
    
    @Override()
    public void onFailure(@NotNull()
    Call<CreditCardResponse> call, @Nullable()
    Throwable t) {
        SabLogger.INSTANCE.logApiFailure(call, t);
        // String.valueOf turns a null throwable or message into "null".
        callback.onError(String.valueOf(t != null ? t.getMessage() : null), t);
    }
    
    CreditCardRetryCallback(@NotNull()
    CreditCardRequest request, @NotNull()
    ResultCallback<CreditCardResponse> callback) {
        super();
        this.request = request;
        this.callback = callback;
    }
}
