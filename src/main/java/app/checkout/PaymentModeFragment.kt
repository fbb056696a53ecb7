/*
 * Shows the client's mappings whose pay mode id is 7 as a four-column grid, tracks one selected
 * cell, and starts a wallet payment for it. Client details come in through the newInstance
 * arguments and are read in onCreate. onCreateView then builds the grid from them. Tapping a cell
 * runs selectMode, which moves the selected flag and sets the pay button state. Tapping pay asks
 * the host activity's payment repository to build and send the request, and on success hands the
 * bank URL back to the host. Every host call casts activity, so the fragment must sit in that
 * checkout activity type.
 */
package app.checkout

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment.ui.WalletEndpointAdapter
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import app.callback.ResultCallback
import app.R
import java.util.stream.Collectors

/**
 * Shows the mappings with pay mode id 7 in a four-column grid and sends a wallet payment for the
 * selected one.
 */
class PaymentModeFragment : Fragment() {

    /**
     * Set from the arguments bundle in onCreate. It stays null when no parcelable was passed, and
     * then the grid is empty and tapping pay does nothing.
     */
    private var clientDetails: PaymentDetailsModel? = null
    private var mappings: ArrayList<ActiveMapping> = arrayListOf()
    private var selectedMapping: ActiveMapping? = null

    private var recyclerView: RecyclerView? = null
    private var adapter: WalletEndpointAdapter? = null
    private var payButton: Button? = null
    private var backButton: Button? = null
    /**
     * Index into mappings of the highlighted cell, where -1 means nothing has been picked yet.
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
        val view = inflater.inflate(R.layout.fragment_payment_mode, container, false)
        // bindViews must run before setupModes, because setupModes attaches the adapter and
        // listeners to the views it looks up.
        bindViews(view)
        setupModes(clientDetails)
        return view
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.walletList)
        payButton = view.findViewById(R.id.proceedButton)
        backButton = view.findViewById(R.id.backButton)
        // The pay button starts disabled and stays so until a picked mode passes canPayWith.
        disablePayButton()
    }

    private fun disablePayButton() {
        payButton?.alpha = 0.5f
        payButton?.isEnabled = false
        // The proceed string is formatted with an empty suffix here, while enablePayButton fills
        // the same slot with the amount.
        payButton?.text = String.format(getString(R.string.proceed), "")
    }

    private fun setupModes(clientModel: PaymentDetailsModel?) {
        backButton?.setOnClickListener {
            (activity as FinalCheckOutPageActivity).onBackPressed()
        }

        // Keep only the mappings whose pay mode id is 7
        mappings = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // On API 24 and up the stream filter is used, and older versions use the loop below,
            // which yields the same mappings in the same order. Null client details or a null
            // mapping list give an empty list.
            clientModel?.activeMapping?.stream()?.filter { it?.paymode?.paymodeId == 7 }
                ?.collect(Collectors.toList()) as ArrayList<ActiveMapping>? ?: arrayListOf()
        else
            ArrayList<ActiveMapping>().apply {
                clientModel?.activeMapping?.forEach {
                    if (it?.paymode?.paymodeId == 7)
                        add(it)
                }
            }

        // Each cell's view tag holds its index in mappings, which the handler parses back to an
        // Int to find the tapped mapping.
        adapter = WalletEndpointAdapter(mappings) { view ->
            val position = view.tag.toString().toInt()
            selectMode(mappings[position], position)
        }

        recyclerView?.layoutManager = GridLayoutManager(activity, 4)
        recyclerView?.adapter = adapter

        payButton?.setOnClickListener {
            startPayment()
        }
    }

    private fun startPayment() {
        // With null client details the tap does nothing. With a null request no payment is sent
        // and the progress is hidden again.
        clientDetails?.let {
            (activity as SabPaisaActivity).showProgress()
            // The repository builds the request from the client details and the current selection,
            // which is still null if no cell has been tapped.
            val request = (activity as FinalCheckOutPageActivity).getPaymentRepository()?.createCreditCardRequest(
                it, selectedMapping
            )
            if (request != null)
                (activity as FinalCheckOutPageActivity).getPaymentRepository()?.sendWalletPayment(
                    request,
                    object : ResultCallback<CreditCardResponse> {
                        override fun onSuccess(response: CreditCardResponse) {
                            if (!response.bankUrl.isNullOrEmpty())
                                // openBankPage is only called when bankUrl is non-empty and the selected
                                // mapping has a pay mode id.
                                selectedMapping?.paymode?.paymodeId?.let {
                                    (activity as FinalCheckOutPageActivity).openBankPage(
                                        response.bankUrl,
                                        it,
                                        selectedMapping
                                    )
                                }
                            (activity as SabPaisaActivity).hideProgress()
                        }

                        override fun onError(message: String?, throwable: Throwable?) {
                            (activity as SabPaisaActivity).hideProgress()
                            // A non-empty message appears in a dialog, and a null or empty one
                            // falls back to a short toast.
                            if (!message.isNullOrEmpty()) {
                                (activity as SabPaisaActivity).showMessageDialog("Error", message, false)
                            } else {
                                Toast.makeText(
                                    activity,
                                    "Something is wrong with network",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                    })
            else
                (activity as SabPaisaActivity).hideProgress()
        }
    }

    /**
     * Example: with cell 2 selected, tapping cell 5 clears the flag on mapping 2, sets it on
     * mapping 5 and rebinds both cells. Tapping cell 2 again clears and then resets the same flag,
     * so it stays selected.
     */
    private fun selectMode(activeMapping: ActiveMapping?, position: Int) {
        if (selectedPosition != -1) {
            mappings[selectedPosition].selectedAndroid = false
            mappings[position].selectedAndroid = true
            adapter?.notifyItemChanged(selectedPosition)
            adapter?.notifyItemChanged(position)
        } else {
            mappings[position].selectedAndroid = true
            adapter?.notifyItemChanged(position)
        }
        selectedPosition = position

        // A null mapping leaves the button as the previous pick left it, though selectedMapping is
        // still overwritten with null below.
        activeMapping?.let {
            if ((activity as FinalCheckOutPageActivity).canPayWith(it)) {
                enablePayButton()
            } else {
                disablePayButton()
            }
        }

        selectedMapping = activeMapping
    }

    private fun enablePayButton() {
        payButton?.alpha = 1f
        payButton?.isEnabled = true
        // The amount comes from the host activity's amount view text, so a view showing 150 gives
        // the suffix "(₹150)". A missing view gives "(₹null)" through the string template.
        payButton?.text = String.format(
            getString(R.string.proceed),
            "(₹${(activity as FinalCheckOutPageActivity).getAmountView()?.text})"
        )
    }


    companion object {
        private const val ARG_CLIENT_DETAILS = "client_details"

        /**
         * Stores the details under ARG_CLIENT_DETAILS so that onCreate can read them back, also
         * when the fragment is recreated from its saved arguments.
         */
        fun newInstance(clientDetails: PaymentDetailsModel?): PaymentModeFragment {
            return PaymentModeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CLIENT_DETAILS, clientDetails)
                }
            }
        }
    }
}
