/*
 * A fragment that takes a UPI address and pays with it. It needs a FinalCheckOutPageActivity host,
 * because it casts the activity to reach the payment repository, scroll view and amount view. As
 * the user types, a text watcher checks the shape of the address and builds a pending request. It
 * then posts a debounced runnable, which either asks the repository to verify the address or
 * simply enables Proceed. A Proceed click builds a fresh request and shows progress. It then
 * verifies and submits, or submits directly, and submitPayment opens the bank page or reports the
 * error. The pendingRequest field is shared by the watcher, the runnable and the verification
 * callback, so that only an answer for the text still typed can enable Proceed.
 */
package app.checkout

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody
import app.R
import app.callback.ResultCallback

class VpaPaymentFragment : Fragment() {

    /**
     * Filled from the fragment arguments in onCreate, and null when no arguments were given; the
     * watcher's !! on it throws in that case.
     */
    private var paymentDetails: PaymentDetailsModel? = null
    private var selectedMapping: ActiveMapping? = null
    private var vpaInput: EditText? = null
    private var proceedButton: Button? = null
    private var merchantKey: String? = null
    private var loadingText: TextView? = null
    private var errorText: TextView? = null
    private var statusIcon: ImageView? = null
    private var clearIcon: ImageView? = null
    private var backButton: Button? = null
    /**
     * Holds the request for the latest well-shaped text, or null while the text is malformed; the
     * verification callback compares it by identity to tell a current answer from a stale one.
     */
    var pendingRequest: CreditCardRequest? = null

    /**
     * Set on each well-shaped keystroke and compared against the debounce delay when the runnable
     * fires.
     */
    var lastInputTime = 0L
    val debounceDelay = 1000L
    /**
     * Bound to the main looper, so the runnable touches the views on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    // Validates the typed VPA once the input has stayed unchanged for the debounce delay.
    private val debounceRunnable = Runnable {
        // A runnable fires 1000 ms after it is posted and passes only if the last keystroke came
        // more than 500 ms earlier. For example, keystrokes at t=0 and t=700 make the first
        // runnable check 1000 > 1200 and do nothing. The one posted at 700 fires at 1700 and
        // passes.
        if (System.currentTimeMillis() > lastInputTime + debounceDelay - 500 && pendingRequest != null) {
            if (paymentDetails?.isVpaVerify == true) {
                // Passing false means the answer only updates the status views and the Proceed
                // button; nothing is submitted.
                validateVpa(pendingRequest!!, false)
            } else {
                restoreProceed()
            }
        }
    }

    companion object {
        fun newInstance(details: PaymentDetailsModel?) = VpaPaymentFragment().apply {
            // The details go into the arguments under the key that onCreate reads back, so a
            // re-created fragment still has them.
            arguments = Bundle().apply { putParcelable("client_details", details) }
        }

        private var lastIntentResponse: IntentUPIResponseModel? = null

        fun storeIntentResponse(response: IntentUPIResponseModel?) {
            lastIntentResponse = response
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { paymentDetails = it.getParcelable("client_details") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_vpa_payment, container, false).apply {
            bindViews(this)
            setupPayment(paymentDetails)
        }

    private fun bindViews(view: View) {
        proceedButton = view.findViewById(R.id.proceedButton)
        vpaInput = view.findViewById(R.id.vpaInput)
        clearIcon = view.findViewById(R.id.clearInputButton)
        loadingText = view.findViewById(R.id.loadingText)
        errorText = view.findViewById(R.id.errorText)
        statusIcon = view.findViewById(R.id.statusIcon)
        backButton = view.findViewById(R.id.backButton)
    }

    private fun setupPayment(model: PaymentDetailsModel?) {
        vpaInput?.onFocused { _ ->
            (activity as FinalCheckOutPageActivity).getScrollView()?.let {
                // Scrolls the host's scroll view to 500 pixels below the input's top; the !!
                // throws if that view holds no vpaInput.
                it.smoothScrollTo(0, (it.findViewById<EditText>(R.id.vpaInput)?.y!! + 500f).toInt())
            }
        }

        clearIcon?.setOnClickListener { vpaInput?.setText("") }
        backButton?.setOnClickListener { (activity as FinalCheckOutPageActivity).onBackPressed() }

        // Takes the first active mapping whose paymode id is 6, or null if none matches; the !!
        // throws when model or its activeMapping list is null.
        selectedMapping = model?.activeMapping!!.find { it?.paymode?.paymodeId == 6 }
        proceedButton?.setOnClickListener {
            val repository = (activity as FinalCheckOutPageActivity).getPaymentRepository()
            // The click builds a new request rather than reusing pendingRequest, and puts the
            // typed address in udf1.
            val request = repository?.createCreditCardRequest(model, selectedMapping)
            request?.let {
                it.udf1 = vpaInput?.text.toString()
                (activity as SabPaisaActivity).showProgress()
                // With verification on, validateVpa runs with its default of true, so the payment
                // is submitted whatever the verification returns.
                if (model?.isVpaVerify == true) validateVpa(it) else submitPayment(it)
            }
        }

        // Proceed starts disabled and stays so until a debounced check enables it.
        disableProceed()

        vpaInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // The text must split into exactly two parts on "@", each longer than one
                // character. For example, "ab@cd" passes, while "a@bank" (left part too short),
                // "ab@" (empty right part) and "ab@c@d" (three parts) fail.
                if (text != null && text.contains("@") && text.split("@").size == 2 && text.split("@")[0].length > 1 && text.split("@")[1].length > 1) {
                    disableProceed()
                    errorText?.visibility = View.INVISIBLE
                    statusIcon?.visibility = View.INVISIBLE
                    loadingText?.visibility = View.VISIBLE
                    pendingRequest = (activity as FinalCheckOutPageActivity).getPaymentRepository()
                        ?.createCreditCardRequest(paymentDetails!!, selectedMapping)

                    pendingRequest?.let {
                        it.udf1 = vpaInput?.text.toString()
                        lastInputTime = System.currentTimeMillis()
                        // Earlier posts are not removed here; the time check in the runnable stops
                        // those that newer typing has overtaken.
                        handler.postDelayed(debounceRunnable, debounceDelay)
                    }
                } else {
                    // The earlier text's pending validation no longer speaks for this text.
                    pendingRequest = null
                    statusIcon?.visibility = View.INVISIBLE
                    errorText?.visibility = View.INVISIBLE
                    loadingText?.visibility = View.VISIBLE
                    disableProceed()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * When submitAfterValidation is true (the Proceed click), the payment is submitted whatever the
     * validation result. When it is false (the debounce), the result only toggles the status views
     * and the Proceed button, and only a valid result for the text still typed enables it.
     */
    private fun validateVpa(request: CreditCardRequest, submitAfterValidation: Boolean = true) {
        val repo = (activity as FinalCheckOutPageActivity).getPaymentRepository()
        repo?.validateVpaId(
            merchantKey,
            VpaValidationUPiIdRequestBody(request.udf1.toString(), selectedMapping?.param9.toString()),
            object : ResultCallback<VpaValidationUPiIdResponseBody> {
                override fun onSuccess(result: VpaValidationUPiIdResponseBody) {
                    // An answer that comes after the user has left the screen is dropped.
                    if (activity == null) return
                    if (submitAfterValidation) {
                        submitPayment(request)
                    } else if (result.valid && request === pendingRequest) {
                        errorText?.visibility = View.VISIBLE
                        statusIcon?.visibility =  View.VISIBLE
                        loadingText?.visibility=  View.INVISIBLE
                        restoreProceed()
                    }
                    else {
                        errorText?.visibility = View.INVISIBLE
                        statusIcon?.visibility = View.INVISIBLE
                        loadingText?.visibility=  View.VISIBLE
                        disableProceed()
                    }
                }

                override fun onError(message: String?, e: Throwable?) {
                    if (activity == null) return
                    // When verification fails to answer, Proceed is still enabled, and a click
                    // still goes on to submit.
                    restoreProceed()
                    if (submitAfterValidation) submitPayment(request)
                }
            }
        )
    }

    /**
     * Half-fades and disables the button, and fills the label's format argument with an empty
     * string so no amount shows.
     */
    private fun disableProceed() {
        proceedButton?.apply {
            alpha = 0.5f
            isEnabled = false
            text = String.format(getString(R.string.proceed), "")
        }
    }

    private fun restoreProceed() {
        proceedButton?.apply {
            alpha = 1f
            isEnabled = true
            // Fills the label's format argument with the amount from the host's amount view, e.g.
            // "(₹100)".
            text = String.format(
                getString(R.string.proceed),
                "(₹" + (activity as FinalCheckOutPageActivity).getAmountView()?.text + ")"
            )
        }
    }

    /**
     * Sends the request through the host's repository. On success it hides the progress and opens
     * the bank page only when bankUrl is non-empty; selectedMapping must be set, or the paymode
     * id's !! throws.
     */
    fun submitPayment(creditCardRequest: CreditCardRequest) {
        val repo = (activity as FinalCheckOutPageActivity).getPaymentRepository()
        repo?.sendUpiPayment(creditCardRequest, object : ResultCallback<CreditCardResponse> {
            override fun onSuccess(result: CreditCardResponse) {
                (activity as SabPaisaActivity).hideProgress()
                if (!result.bankUrl.isNullOrEmpty()) {
                    (activity as FinalCheckOutPageActivity).openBankPage(
                        result.bankUrl,
                        selectedMapping?.paymode?.paymodeId!!, selectedMapping
                    )
                }
            }

            override fun onError(message: String?, e: Throwable?) {
                // An error with a message shows a dialog; an error without one shows the failure
                // screen instead.
                if (!message.isNullOrEmpty()) {
                    (activity as SabPaisaActivity).showMessageDialog(
                        "Error",
                        message,
                        false
                    )
                } else {
                    (activity as? SabPaisaActivity)?.showFailureScreen(
                        activity!!, paymentDetails, null
                    )
                }
            }
        })
    }

    override fun onDestroyView() {
        // A validation still waiting for the debounce would run without the view and the activity.
        handler.removeCallbacks(debounceRunnable)
        super.onDestroyView()
    }
}
