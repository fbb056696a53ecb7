/*
 * Runs an intent-UPI payment in two network steps, plus two standalone calls, over Retrofit, with
 * Gson turning most requests into JSON for the logger. payWithIntentUpi builds a confirm request
 * from the payment details and chosen mapping and sends it on the secure client. It then copies
 * the returned client and transaction fields into the UPI request, points the stage client at the
 * returned endpoint, and posts the UPI request through postIntentUpi. checkPaymentStatus and
 * postEventApiModel are single calls on the dynamic-bin and secure clients. Results arrive
 * asynchronously through ResultCallback, and no callback fires when RetrofitClients returns no
 * client.
 */
package app.payment;

import android.content.res.Resources;

import androidx.lifecycle.ViewModel;

import app.callback.ResultCallback;
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity;
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping;
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest;
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;
import com.sabpaisa.gateway.android.sdk.models.EventApiModelRequestModel;
import com.sabpaisa.gateway.android.sdk.models.EventApiModelResponseModel;
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel;
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel;
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel;

import com.google.gson.Gson;

import app.payment2.SabLogger;

import app.network.PaymentApi;
import app.network.RetrofitClients;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Keeps no fields of its own; the only state carried from one call to the next is the stage base
 * URL stored on the RetrofitClients singleton.
 */
public final class PaymentViewModel extends ViewModel {
    /**
     * Callers must treat onSuccess(null) as failure, because both a failed confirm step and a
     * failed UPI post arrive that way rather than through onError.
     */
    public final void payWithIntentUpi(final IntentUpiRequestModel intentUpiRequestModel, final ResultCallback<IntentUPIResponseModel> resultCallback, PaymentDetailsModel paymentDetailsModel, ActiveMapping activeMapping) {
        // The request starts with a paid amount of 0.0, which the next two lines replace with the
        // real total.
        CreditCardRequest creditCardRequest = buildCreditCardRequest(paymentDetailsModel, activeMapping);
        // parseDouble throws on a null or non-numeric txnAmount, and the donation is narrowed to
        // float first; for example "10" plus a donation of 0.1 gives about 10.1000000015 before
        // rounding.
        double amountWithDonation = Double.parseDouble(intentUpiRequestModel.getTxnAmount()) + paymentDetailsModel.getDonationAmount().floatValue();
        // transaction amount plus donation, rounded to two decimals
        creditCardRequest.setPaidAmount(Math.round(amountWithDonation * 100) / 100.0);
        // The UPI post runs only inside this success callback, so it always follows a confirm
        // response and uses the identifiers that response returned.
        sendCreditCardRequest(creditCardRequest, new ResultCallback<CreditCardResponse>() {
            @Override
            public void onSuccess(CreditCardResponse creditCardResponse) {
                String json = new Gson().toJson(creditCardResponse);
                SabLogger.logDebug(json);
                // fall back to a default merchant id when the response has none
                intentUpiRequestModel.setMid(creditCardResponse.getMid() == null ? "YOUR_DEFAULT_MID" : creditCardResponse.getMid());
                // The UPI request's amount is replaced by the server's confirmed amount, converted
                // back to the String form the model holds.
                intentUpiRequestModel.setTxnAmount(String.valueOf(creditCardResponse.getTxnAmount()));
                intentUpiRequestModel.setClientName(creditCardResponse.getClientName());
                intentUpiRequestModel.setClientCode(creditCardResponse.getClientCode());
                intentUpiRequestModel.setClientTxnId(creditCardResponse.getClientTxnId());
                intentUpiRequestModel.setSabpaisaTxnId(creditCardResponse.getSabpaisaTxnId());
                // The same server transaction id fills both the sabpaisaTxnId and spTxnId fields
                // of the UPI request.
                intentUpiRequestModel.setSpTxnId(creditCardResponse.getSabpaisaTxnId());
                intentUpiRequestModel.setBankName(creditCardResponse.getBankName());
                intentUpiRequestModel.setUdf1(creditCardResponse.getUdf1());
                intentUpiRequestModel.setUdf2(creditCardResponse.getUdf2());
                intentUpiRequestModel.setUdf3(creditCardResponse.getUdf3());
                intentUpiRequestModel.setUdf4(creditCardResponse.getUdf4());
                intentUpiRequestModel.setUdf5(creditCardResponse.getUdf5());
                intentUpiRequestModel.setUdf6(creditCardResponse.getUdf6());
                intentUpiRequestModel.setUdf7(creditCardResponse.getUdf7());
                intentUpiRequestModel.setUdf8(creditCardResponse.getUdf8());
                intentUpiRequestModel.setUdf9(creditCardResponse.getUdf9());
                intentUpiRequestModel.setUdf10(creditCardResponse.getUdf10());
                // Retrofit rejects a base URL that does not end in "/", hence the appended slash.
                // This has to run before postIntentUpi, which reads the stage client from
                // RetrofitClients.
                RetrofitClients.INSTANCE.setStageBaseUrl(creditCardResponse.getEpUrl() + "/");
                PaymentViewModel.this.postIntentUpi(intentUpiRequestModel, resultCallback);
            }

            @Override
            public void onError(String message, Throwable throwable) {
                // The confirm step's message and throwable are dropped here; the caller only sees
                // a null result.
                resultCallback.onSuccess(null);
            }
        }, intentUpiRequestModel);
    }

    /**
     * The intentUpiRequestModel argument plays no part in the request that is sent.
     */
    private final void sendCreditCardRequest(final CreditCardRequest creditCardRequest, final ResultCallback<CreditCardResponse> resultCallback, final IntentUpiRequestModel intentUpiRequestModel) {
        // If the secure client is null, no call is made and resultCallback is never invoked, so
        // the caller can wait forever.
        Retrofit secureRetrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        PaymentApi paymentApi = secureRetrofit == null ? null : secureRetrofit.create(PaymentApi.class);
        Call<CreditCardResponse> confirmIntentUpi = paymentApi == null ? null : paymentApi.confirmIntentUpi(creditCardRequest);
        String json = new Gson().toJson(creditCardRequest);
        // The request is logged before the null check, so logApiRequest can receive a null call.
        SabLogger.INSTANCE.logApiRequest(confirmIntentUpi, json);
        if (confirmIntentUpi != null) {
            confirmIntentUpi.enqueue(new Callback<CreditCardResponse>() {
                @Override
                public void onResponse(Call<CreditCardResponse> call, Response<CreditCardResponse> response) {
                    // Retrofit returns a null body for non-2xx responses, so the two checks below
                    // are exclusive and each response produces exactly one callback.
                    CreditCardResponse body = response.body();
                    if (body != null) {
                        resultCallback.onSuccess(body);
                    }
                    if (response.body() == null) {
                        String json = new Gson().toJson(creditCardRequest);
                        SabLogger.INSTANCE.logCreditCardErrorResponse(response, json);
                        // An empty message and null throwable mark a response with no body, as
                        // opposed to a transport failure.
                        resultCallback.onError("", null);
                    }
                }

                @Override
                public void onFailure(Call<CreditCardResponse> call, Throwable throwable) {
                    SabLogger.INSTANCE.logApiFailure(call, throwable);
                    // String.valueOf turns a missing message into the text "null", so onError
                    // always gets a non-null string here.
                    resultCallback.onError(String.valueOf(throwable == null ? null : throwable.getMessage()), throwable);
                }
            });
        }
    }

    /**
     * Resources.getSystem() reports the whole device's display metrics, not those of any activity
     * window.
     */
    private final CreditCardRequest buildCreditCardRequest(PaymentDetailsModel paymentDetailsModel, ActiveMapping activeMapping) {
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        // The boxed Integer client id is widened to Long, and null is passed on unchanged.
        Integer clientId = paymentDetailsModel.getClientId();
        // last field carries screen height, screen width and time zone
        CreditCardRequest creditCardRequest = new CreditCardRequest(clientId == null ? null : Long.valueOf(clientId.intValue()), Double.valueOf(0.0d), null, paymentDetailsModel.getClientTxnid(), paymentDetailsModel.getClientName(), paymentDetailsModel.getClientCode(), paymentDetailsModel.getRequestAmount(), paymentDetailsModel.getPayerEmail(), paymentDetailsModel.getPayerMobNumber(), paymentDetailsModel.getAmountType(), activeMapping == null ? null : activeMapping.getPaymode(), activeMapping == null ? null : activeMapping.getEndpoint(), GatewayActivity.Companion.getDeviceId(), "Android", null, Boolean.FALSE, paymentDetailsModel.getDonationAmount(), "English|NA|" + heightPixels + "|" + widthPixels + "|" + TimeZone.getDefault().getID());
        return creditCardRequest;
    }

    /**
     * Uses the dynamic-bin client rather than the secure or stage one; a null client means no call
     * and no callback.
     */
    public final void checkPaymentStatus(final PaymentStatusModel paymentStatusModel, final ResultCallback<PaymentStatusResponseModel> resultCallback) {
        Retrofit dynamicBinRetrofit = RetrofitClients.INSTANCE.getDynamicBinRetrofit();
        PaymentApi paymentApi = dynamicBinRetrofit == null ? null : dynamicBinRetrofit.create(PaymentApi.class);
        Call<PaymentStatusResponseModel> txnStatusByClientTxnId = paymentApi == null ? null : paymentApi.getTxnStatusByClientTxnId(paymentStatusModel);
        String json = new Gson().toJson(paymentStatusModel);
        SabLogger.INSTANCE.logApiRequest(txnStatusByClientTxnId, json);
        if (txnStatusByClientTxnId != null) {
            txnStatusByClientTxnId.enqueue(new Callback<PaymentStatusResponseModel>() {
                @Override
                public void onResponse(Call<PaymentStatusResponseModel> call, Response<PaymentStatusResponseModel> response) {
                    // As in sendCreditCardRequest, a body means success and a null body is logged
                    // and reported as onError("", null).
                    PaymentStatusResponseModel body = response.body();
                    if (body != null) {
                        resultCallback.onSuccess(body);
                    }
                    if (response.body() == null) {
                        String json = new Gson().toJson(paymentStatusModel);
                        SabLogger.INSTANCE.logErrorResponse(response, json);
                        resultCallback.onError("", null);
                    }
                }

                @Override
                public void onFailure(Call<PaymentStatusResponseModel> call, Throwable throwable) {
                    SabLogger.INSTANCE.logApiFailure(call, throwable);
                    // Unlike the confirm step, a transport failure here passes a null message
                    // along with the throwable.
                    resultCallback.onError(null, throwable);
                }
            });
        }
    }

    /**
     * Sends a tracking event without logging the request or response.
     */
    public final void postEventApiModel(EventApiModelRequestModel eventApiModelRequestModel, final ResultCallback<EventApiModelResponseModel> resultCallback) {
        Retrofit secureRetrofit = RetrofitClients.INSTANCE.getSecureRetrofit();
        Call<EventApiModelResponseModel> eventCall = null;
        PaymentApi paymentApi = secureRetrofit == null ? null : secureRetrofit.create(PaymentApi.class);
        if (paymentApi != null) {
            eventCall = paymentApi.trackPgAction(eventApiModelRequestModel);
        }
        if (eventCall != null) {
            eventCall.enqueue(new Callback<EventApiModelResponseModel>() {
                @Override
                public void onResponse(Call<EventApiModelResponseModel> call, Response<EventApiModelResponseModel> response) {
                    EventApiModelResponseModel body = response.body();
                    // A response with a null body triggers neither onSuccess nor onError, so the
                    // caller gets no signal for non-2xx replies.
                    if (body != null) {
                        resultCallback.onSuccess(body);
                    }
                }

                @Override
                public void onFailure(Call<EventApiModelResponseModel> call, Throwable throwable) {
                    resultCallback.onError(null, throwable);
                }
            });
        }
    }

    /**
     * The stage client is expected to carry the endpoint set by payWithIntentUpi; calling this
     * directly uses whatever base URL was stored last.
     */
    public final void postIntentUpi(final IntentUpiRequestModel intentUpiRequestModel, final ResultCallback<IntentUPIResponseModel> resultCallback) {
        Retrofit stageRetrofit = RetrofitClients.INSTANCE.getStageRetrofit();
        PaymentApi paymentApi = stageRetrofit == null ? null : stageRetrofit.create(PaymentApi.class);
        // The raw Call type skips generic checks; the callback below assumes it yields
        // IntentUPIResponseModel. The second argument is passed as an empty string.
        Call requestIntentUpi = paymentApi == null ? null : paymentApi.requestIntentUpi(intentUpiRequestModel, "");
        String json = new Gson().toJson(intentUpiRequestModel);
        SabLogger.INSTANCE.logApiRequest(requestIntentUpi, json);
        if (requestIntentUpi != null) {
            requestIntentUpi.enqueue(new Callback<IntentUPIResponseModel>() {
                @Override
                public void onResponse(Call<IntentUPIResponseModel> call, Response<IntentUPIResponseModel> response) {
                    IntentUPIResponseModel body = response.body();
                    if (body != null) {
                        // The caller is notified before the response is logged, so logging runs
                        // after the caller's onSuccess has finished.
                        resultCallback.onSuccess(body);
                    }
                    if (response.body() == null) {
                        String json = new Gson().toJson(intentUpiRequestModel);
                        SabLogger.INSTANCE.logErrorResponse(response, json);
                        resultCallback.onSuccess(null);
                        // The early return keeps the success-response log below from running for
                        // an empty body.
                        return;
                    }
                    String responseJson = new Gson().toJson(response.body());
                    SabLogger.INSTANCE.logApiResponse(call, responseJson);
                }

                @Override
                public void onFailure(Call<IntentUPIResponseModel> call, Throwable throwable) {
                    SabLogger.INSTANCE.logApiFailure(call, throwable);
                    // Transport failures are logged and then reported as onSuccess(null), matching
                    // the null-body case above.
                    resultCallback.onSuccess(null);
                }
            });
        }
    }
}
