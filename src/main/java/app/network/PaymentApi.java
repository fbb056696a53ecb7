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

import re.a_2;
import re.c_2;
import re.e_2;
import re.f_2;
import re.k_2;
import re.l_2;
import re.o_2;
import re.q_2;
import re.u_2;
import re.y_2;

import retrofit2.Call;

import vd.d0_2;
import vd.f0_2;

public interface PaymentApi {

    @f_2
    Call<f0_2> fetchUrl(@y_2 String url);

    @o_2("SabPaisa/rest/intent/confirmintentupi")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> confirmIntentUpi(@a_2 CreditCardRequest requestModel);

    @o_2("/SPTxtnEnquiry/getTxnStatusByClientxnId")
    @k_2("Content-Type: application/json")
    Call<PaymentStatusResponseModel> getTxnStatusByClientTxnId(@a_2 PaymentStatusModel requestModel);

    @o_2("SabPaisa/REST/upi/upItransaction")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> upiTransaction(@a_2 CreditCardRequest requestModel);

    @f_2("/SabPaisa/getPaymodeDetails")
    @k_2("Cache-control: no-cache")
    Call<PaymentDetailsModel> getPaymodeDetails(@u_2 Map<String, String> get);

    @o_2("SabPaisa/REST/BQR/confirmBqr")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> confirmBqr(@a_2 CreditCardRequest requestModel);

    @o_2("/SabPaisa/pgActionTrack")
    @k_2("Cache-control: no-cache")
    Call<EventApiModelResponseModel> trackPgAction(@a_2 EventApiModelRequestModel requestModel);

    @o_2("VPA_VALIDATION/vpa/validate")
    @k_2("Content-Type: application/json")
    Call<VpaValidationUPiIdResponseBody> validateVpa(@a_2 VpaValidationUPiIdRequestBody upiIdRequestBody);

    @o_2("/SabPaisa/REST/wallet/walletRequest")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> walletRequest(@a_2 CreditCardRequest requestModel);

    @o_2("/SabPaisa/REST/nb/confirmNbTransaction")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> confirmNbTransaction(@a_2 CreditCardRequest bankTransactionRequest);

    @o_2("/SabPaisa/REST/cash/confirmCashTransaction")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> confirmCashTransaction(@a_2 CreditCardRequest requestModel);

    @o_2("/SabPaisa/REST/card/confirmCardTransaction")
    @k_2("Cache-control: no-cache")
    Call<CreditCardResponse> confirmCardTransaction(@a_2 CreditCardRequest requestModel);

    @o_2("/getByBinCode/")
    @k_2("Cache-control: no-cache")
    Call<DebitCreditCardInfoResponse> getByBinCode(@a_2 DebitCreditCardInfoRequest cardInfoRequest);

    @o_2
    @k_2("Cache-control: no-cache")
    Call<IntentUPIResponseModel> requestIntentUpi(@a_2 IntentUpiRequestModel requestModel, @y_2 String currentUrl);

    @o_2("/merchant")
    @k_2("Cache-control: no-cache")
    @l_2
    Call<MerchantInitResponse> initMerchant(@q_2("merchantid") d0_2 param, @q_2("secretkey") d0_2 param1);

    @o_2("/SabPaisa/sabPaisaInit?v=1")
    @e_2
    @k_2("Cache-control: no-cache")
    Call<f0_2> sabPaisaInit(@c_2("encData") String data, @c_2("clientCode") String clientCode);

    @k_2("Cache-control: no-cache")
    @f_2("/getCardBrands/")
    Call<CardBrands> getCardBrands();
}
