/*
 * Lists the client's mappings whose pay mode id is 3 in a vertical list, remembers the tapped one,
 * and sends a net banking payment built from the client details and that mapping. Client details
 * arrive through newInstance's arguments and are read in onCreate. onCreateView then binds the
 * views, fills the list and asks the host's payment repository for a merchant init result. That
 * result comes back through this fragment's own ResultCallback methods. Unlike the wallet grid,
 * the payment request is assembled here, and a response carrying a bank URL is handed to the host
 * activity.
 */
package app.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment.ui.NetBankingAdapter
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import app.R

/**
 * Lists net banking mappings and sends a net banking payment for the one picked. It also receives
 * the merchant init result requested when its view is created.
 */
class PaymentOptionsFragment : Fragment(), ResultCallback<MerchantInitResponse> {

    /**
     * Read from arguments in onCreate. When it is null the list stays empty and no click handler
     * is set on the pay button.
     */
    private var clientDetails: PaymentDetailsModel? = null
    /**
     * filterTo appends into this list, and the adapter shares it and reads it back as listData.
     */
    private var mappings: ArrayList<ActiveMapping> = arrayListOf()
    private var selectedMapping: ActiveMapping? = null

    private var recyclerView: RecyclerView? = null
    private var adapter: NetBankingAdapter? = null
    private var payButton: Button? = null
    /**
     * Index of the checked row, where -1 means no row has been tapped yet.
     */
    private var selectedPosition: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            clientDetails = it.getParcelable(ARG_CLIENT_DETAILS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_payment_options, container, false)
        // Views are bound first because setupList attaches the adapter and pay listener to them,
        // and the merchant init request is sent last.
        bindViews(view)
        setupList(clientDetails)
        startSession()
        return view
    }

    private fun bindViews(view: View) {
        payButton = view.findViewById(R.id.proceedButton)
        recyclerView = view.findViewById(R.id.netBankingList)
    }

    private fun setupList(clientModel: PaymentDetailsModel?) {
        // Keeps only mappings whose pay mode id is 3, in their original order. Null details or a
        // null list leave mappings as they are.
        clientModel?.activeMapping?.filterTo(mappings) { it.paymode?.paymodeId == 3 }
        adapter = NetBankingAdapter(mappings) {
            // The row's view tag carries its index in the list.
            val position = it.tag.toString().toInt()
            val oldPosition = selectedPosition
            val activeMapping = adapter?.listData
            // Example: with row 1 checked, tapping row 4 clears row 1's flag and rebinds it, then
            // checks row 4. On the first tap the clearing step is skipped.
            if (oldPosition != -1) {
                activeMapping?.get(oldPosition)?.selectedAndroid = false
                adapter?.notifyItemChanged(oldPosition)
            }
            selectedMapping = activeMapping?.get(position)
            // Any tap enables the pay button at full opacity, with no further check on the
            // mapping.
            payButton?.isEnabled = true
            payButton?.alpha = 1f
            activeMapping?.get(position)?.selectedAndroid = true
            selectedPosition = position
            adapter?.notifyItemChanged(position)
        }

        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = adapter

        if (clientModel != null) {
            payButton?.setOnClickListener {
                // Uses the captured clientModel rather than the field, so the payment is built
                // from the details passed to setupList.
                clientModel.let { clientDetails ->
                    (activity as SabPaisaActivity).showProgress()
                    // Positional values: the client id converted through Int to Long, with null
                    // staying null, then the client's transaction id, name, code, amount, payer
                    // contact and amount type. After those come the selected mapping's paymode and
                    // endpoint, which are null before any tap, the device id held by
                    // GatewayActivity, and the "Android" label.
                    val request = CreditCardRequest(
                        clientDetails.clientId?.toInt()?.toLong(),
                        0.0,
                        null,
                        clientDetails.clientTxnid,
                        clientDetails.clientName,
                        clientDetails.clientCode,
                        clientDetails.requestAmount,
                        clientDetails.payerEmail,
                        clientDetails.payerMobNumber,
                        clientDetails.amountType,
                        selectedMapping?.paymode,
                        selectedMapping?.endpoint,
                        GatewayActivity.deviceId,
                        "Android",
                        null,
                        false
                    )
                    (activity as FinalCheckOutPageActivity).getPaymentRepository()?.sendNetBankingPayment(
                        request,
                        object : ResultCallback<CreditCardResponse> {
                            override fun onSuccess(response: CreditCardResponse) {
                                // The activity only moves on when bankUrl is non-empty. hideProgress runs
                                // after every response and every error alike.
                                if (!response.bankUrl.isNullOrEmpty())
                                    (activity as FinalCheckOutPageActivity).openBankPage(
                                        response.bankUrl,
                                        request.payMode?.paymodeId!!,
                                        selectedMapping
                                    )
                                (activity as SabPaisaActivity).hideProgress()
                            }

                            override fun onError(message: String?, throwable: Throwable?) {
                                (activity as SabPaisaActivity).hideProgress()
                                // With a null or empty message the only visible effect is that the
                                // progress indicator is hidden.
                                if (!message.isNullOrEmpty())
                                    (activity as SabPaisaActivity).showMessageDialog("Error", message, false)
                            }
                        })
                }
            }
        }
    }

    /**
     * Passes this fragment as the callback, so the result arrives in onSuccess or onError below.
     * The two fixed strings are passed as given.
     */
    private fun startSession() {
        (activity as FinalCheckOutPageActivity).getPaymentRepository()?.fetchMerchantInit(
            this, "9000000000", "123456"
        )
    }


    override fun onSuccess(response: MerchantInitResponse) {
    }

    override fun onError(message: String?, throwable: Throwable?) {
    }

    companion object {
        private const val ARG_CLIENT_DETAILS = "client_details"

        /**
         * Stores the details under ARG_CLIENT_DETAILS for onCreate to read back, also after the
         * fragment is recreated.
         */
        fun newInstance(clientDetails: PaymentDetailsModel?): PaymentOptionsFragment {
            return PaymentOptionsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CLIENT_DETAILS, clientDetails)
                }
            }
        }
    }
}
