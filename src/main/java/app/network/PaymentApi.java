/*
 * Declares the Retrofit endpoints for the payment flow: initialisation, confirmations per pay
 * mode, status lookup, card bin and brand lookups, UPI intent, VPA validation and event tracking.
 * The interface has no fixed host. Each path is resolved against the base URL of whichever
 * Retrofit instance from RetrofitClients creates the proxy, so one interface serves several
 * backends. Paths starting with "/" replace the base URL's path, while the others are appended to
 * it. Every method returns an unexecuted Call that the caller must execute or enqueue.
 */
package app.network;

import com.sabpaisa.gateway.android.sdk.models.CardBrands;
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest;
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse;
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest;
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse;
import com.sabpaisa.gateway.android.sdk.models.EventApiModelRequestModel;
import com.sabpaisa.gateway.android.sdk.models.EventApiModelResponseModel;
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel;
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel;
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel;
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody;
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import retrofit2.Call;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface PaymentApi {

    @GET
    Call<ResponseBody> fetchUrl(@Url String url);

    /**
     * This path has no leading slash, so it is appended to the base URL's path, which Retrofit
     * requires to end in "/".
     */
    @POST("SabPaisa/rest/intent/confirmintentupi")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> confirmIntentUpi(@Body CreditCardRequest requestModel);

    /**
     * This call and validateVpa declare a JSON content type instead of the no-cache header used by
     * the others.
     */
    @POST("/SPTxtnEnquiry/getTxnStatusByClientxnId")
    @Headers("Content-Type: application/json")
    Call<PaymentStatusResponseModel> getTxnStatusByClientTxnId(@Body PaymentStatusModel requestModel);

    @POST("SabPaisa/REST/upi/upItransaction")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> upiTransaction(@Body CreditCardRequest requestModel);

    @GET("/SabPaisa/getPaymodeDetails")
    @Headers("Cache-control: no-cache")
    Call<PaymentDetailsModel> getPaymodeDetails(@QueryMap Map<String, String> get);

    @POST("SabPaisa/REST/BQR/confirmBqr")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> confirmBqr(@Body CreditCardRequest requestModel);

    @POST("/SabPaisa/pgActionTrack")
    @Headers("Cache-control: no-cache")
    Call<EventApiModelResponseModel> trackPgAction(@Body EventApiModelRequestModel requestModel);

    @POST("VPA_VALIDATION/vpa/validate")
    @Headers("Content-Type: application/json")
    Call<VpaValidationUPiIdResponseBody> validateVpa(@Body VpaValidationUPiIdRequestBody upiIdRequestBody);

    @POST("/SabPaisa/REST/wallet/walletRequest")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> walletRequest(@Body CreditCardRequest requestModel);

    @POST("/SabPaisa/REST/nb/confirmNbTransaction")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> confirmNbTransaction(@Body CreditCardRequest bankTransactionRequest);

    @POST("/SabPaisa/REST/cash/confirmCashTransaction")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> confirmCashTransaction(@Body CreditCardRequest requestModel);

    @POST("/SabPaisa/REST/card/confirmCardTransaction")
    @Headers("Cache-control: no-cache")
    Call<CreditCardResponse> confirmCardTransaction(@Body CreditCardRequest requestModel);

    /**
     * The trailing slash is part of the path sent.
     */
    @POST("/getByBinCode/")
    @Headers("Cache-control: no-cache")
    Call<DebitCreditCardInfoResponse> getByBinCode(@Body DebitCreditCardInfoRequest cardInfoRequest);

    @POST
    @Headers("Cache-control: no-cache")
    Call<IntentUPIResponseModel> requestIntentUpi(@Body IntentUpiRequestModel requestModel, @Url String currentUrl);

    /**
     * Sends a multipart body with parts named merchantid and secretkey; each part's content type
     * comes from its RequestBody.
     */
    @POST("/merchant")
    @Headers("Cache-control: no-cache")
    @Multipart
    Call<MerchantInitResponse> initMerchant(@Part("merchantid") RequestBody param, @Part("secretkey") RequestBody param1);

    @POST("/SabPaisa/sabPaisaInit?v=1")
    @FormUrlEncoded
    @Headers("Cache-control: no-cache")
    Call<ResponseBody> sabPaisaInit(@Field("encData") String data, @Field("clientCode") String clientCode);

    @Headers("Cache-control: no-cache")
    @GET("/getCardBrands/")
    Call<CardBrands> getCardBrands();
}
