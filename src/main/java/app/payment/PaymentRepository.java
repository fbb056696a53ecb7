/*
 * Builds payment requests and sends them to the gateway through Retrofit, one method per endpoint,
 * each handing the reply to a callback class that reports to a ResultCallback. Most senders follow
 * the same steps: pick a Retrofit instance from RetrofitClients, create a PaymentApi proxy, build
 * the call, log the request JSON through SabLogger, then enqueue with the matching callback;
 * fetchCardBrands and fetchMerchantInit skip the request log. The class holds no fields and reads
 * shared state from RetrofitClients and the FinalCheckOutPageActivity and GatewayActivity
 * companions. A null Retrofit instance leaves the call null, so nothing is sent.
 */
package app.payment;

import android.content.res.Resources;

import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity;
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity;
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping;
import com.sabpaisa.gateway.android.sdk.models.CardBrands;
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest;
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest;
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse;
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel;
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel;
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody;

import app.callback.ResultCallback;
import app.network.PaymentApi;
import app.network.RetrofitClients;
import app.payment2.SabLogger;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;

import java.util.Objects;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PaymentRepository extends ViewModel {
    
    /**
     * Combines the checkout amount held by FinalCheckOutPageActivity with the donation, rounds to
     * cents and copies payer and client fields from the model; paymode and endpoint come from
     * activeMapping and are null without one. Device id and display size are read fresh on each
     * call.
     */
    @NotNull()
    public final CreditCardRequest createCreditCardRequest(@NotNull()
    PaymentDetailsModel paymentDetailsModel, @Nullable()
    ActiveMapping activeMapping) {
        // System resources need no Context, so the display size can be read from a ViewModel.
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        double baseAmount = FinalCheckOutPageActivity.Companion.getAmount().doubleValue();
        Float donationAmount = paymentDetailsModel.getDonationAmount();
        // A missing donation amount throws NullPointerException here, so the model must carry one,
        // 0 when there is no donation.
        Objects.requireNonNull(donationAmount);
        double totalAmount = baseAmount + donationAmount.floatValue();
        // rounds the total to two decimal places
        double roundedAmount = Math.round(totalAmount * 100) / 100.0;
        Integer clientId = paymentDetailsModel.getClientId();
        // A null client id stays null rather than being widened to Long. The donation is sent both
        // inside the rounded total and as its own field. With a 2340 by 1080 screen in
        // Asia/Kolkata the device string reads English|NA|2340|1080|Asia/Kolkata, height before
        // width.
        return new CreditCardRequest(clientId != null ? Long.valueOf(clientId.intValue()) : null,
                Double.valueOf(roundedAmount), null,
                paymentDetailsModel.getClientTxnid(), paymentDetailsModel.getClientName(),
                paymentDetailsModel.getClientCode(), paymentDetailsModel.getRequestAmount(),
                paymentDetailsModel.getPayerEmail(), paymentDetailsModel.getPayerMobNumber(),
                paymentDetailsModel.getAmountType(), activeMapping != null ? activeMapping.getPaymode() : null,
                activeMapping != null ? activeMapping.getEndpoint() : null, GatewayActivity.Companion.getDeviceId(),
                "Android", null, Boolean.FALSE, paymentDetailsModel.getDonationAmount(),
                // language, screen height, screen width and time zone of the device
                "English|NA|" + heightPixels + "|" + widthPixels + "|" + TimeZone.getDefault().getID());
    }
    
    /**
     * Sends the card request to confirmCardTransaction on the secure client; CreditCardCallback
     * turns the reply into onSuccess or onError and writes no log for a reply with a body.
     */
    public final void sendCreditCardPayment(@NotNull()
    CreditCardRequest creditCardRequest, @NotNull()
    ResultCallback<CreditCardResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call call = null;
        PaymentApi api;
        // getSecureRetrofit may return null; each later step checks for it instead of throwing.
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.confirmCardTransaction(creditCardRequest);
        }
        String requestJson = new Gson().toJson(creditCardRequest);
        // The request is logged even when no call was built, with a null call passed to the
        // logger.
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        // Without a call nothing is enqueued and the ResultCallback never hears back, so a missing
        // client looks like a request that never completes.
        if (call != null) {
            call.enqueue(new CreditCardCallback(creditCardRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * Looks up card details on the BIN client's getByBinCode endpoint; a reply without a body
     * reaches the caller as the fixed invalid-card message from DebitCardInfoCallback.
     */
    public final void submitDebitCardInfo(@NotNull()
    DebitCreditCardInfoRequest cardInfoRequest, @NotNull()
    ResultCallback<DebitCreditCardInfoResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getBinApiRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.getByBinCode(cardInfoRequest);
        }
        String requestJson = new Gson().toJson(cardInfoRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            call.enqueue(new DebitCardInfoCallback(iApiSuccessCallBack));
        }
    }
    
    /**
     * Sends the intent UPI request through the stage client, passing an empty string as the second
     * argument of requestIntentUpi; IntentUpiCallback logs both outcomes.
     */
    public final void submitIntentUpiRequest(@NotNull()
    IntentUpiRequestModel intentUpiRequestModel, @NotNull()
    ResultCallback<IntentUPIResponseModel> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getStageRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.requestIntentUpi(intentUpiRequestModel, "");
        }
        String requestJson = new Gson().toJson(intentUpiRequestModel);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            call.enqueue(new IntentUpiCallback(intentUpiRequestModel, iApiSuccessCallBack));
        }
    }
    
    /**
     * Fetches card brands without logging the request. A reply with no body reaches onError with an
     * empty message.
     */
    public final void fetchCardBrands(@NotNull()
    ResultCallback<CardBrands> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getBinApiRetrofit();
        Call<CardBrands> call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            // Uses the same BIN client as submitDebitCardInfo.
            call = api.getCardBrands();
        }
        if (call != null) {
            call.enqueue(new CardBrandsCallback(iApiSuccessCallBack));
        }
    }
    
    /**
     * Posts the merchant id and secret key as two text/plain bodies to initMerchant on the EMI
     * client. No request log is written, so neither value passes through SabLogger from here, and
     * MerchantInitCallback logs only a received body.
     */
    public final void fetchMerchantInit(@NotNull()
    ResultCallback<MerchantInitResponse> iApiSuccessCallBack, @NotNull()
    String merchantId, @NotNull()
    String secretKey) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getEmiRetrofit();
        Call<MerchantInitResponse> call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        // RequestBody.create with a String encodes it as UTF-8, since this text/plain type names
        // no charset.
        RequestBody merchantIdBody = RequestBody.create(merchantId, MediaType.parse("text/plain"));
        RequestBody secretKeyBody = RequestBody.create(secretKey, MediaType.parse("text/plain"));
        if (api != null) {
            call = api.initMerchant(merchantIdBody, secretKeyBody);
        }
        if (call != null) {
            call.enqueue(new MerchantInitCallback(iApiSuccessCallBack));
        }
    }
    
    /**
     * Validates a UPI address on the VPA client after passing vpaId to setAuthToken; the reply
     * goes through VpaValidationCallback.
     */
    public final void validateVpaId(@Nullable()
    String vpaId, @NotNull()
    VpaValidationUPiIdRequestBody vpaRequest, @NotNull()
    ResultCallback<VpaValidationUPiIdResponseBody> iApiSuccessCallBack) {
        // The token is set before getVpaRetrofit is read; a null vpaId leaves the token
        // RetrofitClients already holds untouched by this call.
        if (vpaId != null) {
            RetrofitClients.INSTANCE.setAuthToken(vpaId);
        }
        Retrofit retrofit = RetrofitClients.INSTANCE.getVpaRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.validateVpa(vpaRequest);
        }
        String requestJson = new Gson().toJson(vpaRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            // VpaValidationCallback logs only replies without a body; a successful validation is
            // not logged.
            call.enqueue(new VpaValidationCallback(vpaRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * Same flow on the confirmNbTransaction endpoint. Its callback also logs every response
     * body.
     */
    public final void sendNetBankingPayment(@NotNull()
    CreditCardRequest creditCardRequest, @NotNull()
    ResultCallback<CreditCardResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.confirmNbTransaction(creditCardRequest);
        }
        String requestJson = new Gson().toJson(creditCardRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            // CreditCardLoggedCallback logs a reply without a body twice: once as the response
            // JSON and once with the request.
            call.enqueue(new CreditCardLoggedCallback(creditCardRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * Same flow on the confirmBqr endpoint. CreditCardRetryCallback also logs every
     * response body.
     */
    public final void sendQrPayment(@NotNull()
    CreditCardRequest creditCardRequest, @NotNull()
    ResultCallback<CreditCardResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.confirmBqr(creditCardRequest);
        }
        String requestJson = new Gson().toJson(creditCardRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            // As on the net banking path, a bodiless reply gets both the response log entry and
            // the error entry with the request JSON.
            call.enqueue(new CreditCardRetryCallback(creditCardRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * Same flow on the upiTransaction endpoint. Its callback logs only replies without a
     * body.
     */
    public final void sendUpiPayment(@NotNull()
    CreditCardRequest creditCardRequest, @NotNull()
    ResultCallback<CreditCardResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.upiTransaction(creditCardRequest);
        }
        String requestJson = new Gson().toJson(creditCardRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            // Although this is the UPI route, the reply is handled like a card payment, so error
            // text comes from parsing the error body as a CreditCardResponse.
            call.enqueue(new CreditCardFallbackCallback(creditCardRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * Same flow on the confirmCashTransaction endpoint. CreditCardErrorCallback logs only replies
     * without a body.
     */
    public final void sendCashPayment(@NotNull()
    CreditCardRequest creditCardRequest, @NotNull()
    ResultCallback<CreditCardResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.confirmCashTransaction(creditCardRequest);
        }
        String requestJson = new Gson().toJson(creditCardRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            // A failed parse of the error body falls back to the generic try-again message.
            call.enqueue(new CreditCardErrorCallback(creditCardRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * Same flow on the walletRequest endpoint. CreditCardDefaultCallback logs only
     * replies without a body.
     */
    public final void sendWalletPayment(@NotNull()
    CreditCardRequest creditCardRequest, @NotNull()
    ResultCallback<CreditCardResponse> iApiSuccessCallBack) {
        Retrofit retrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call call = null;
        PaymentApi api;
        if (retrofit != null) {
            api = retrofit.create(PaymentApi.class);
        } else {
            api = null;
        }
        if (api != null) {
            call = api.walletRequest(creditCardRequest);
        }
        String requestJson = new Gson().toJson(creditCardRequest);
        SabLogger.INSTANCE.logApiRequest(call, requestJson);
        if (call != null) {
            // Wallet replies report errors the same way, with the parsed errorMessage or the
            // generic fallback.
            call.enqueue(new CreditCardDefaultCallback(creditCardRequest, iApiSuccessCallBack));
        }
    }
    
    /**
     * A public no-argument constructor lets the default ViewModel factory create this class.
     */
    public PaymentRepository() {
        super();
    }
}
