/*
 * Shows a grid of four UPI wallet apps for a checkout, fetches this transaction's intent links,
 * and starts a UPI payment with the link of the app the user taps. On view creation it binds the
 * views, builds the wallet list and requests the links, unless the shared cached response already
 * carries this transaction's id. A tap reads payee, merchant, reference, note and amount out of
 * the chosen link, starts the payment, and swaps the list for a loader and a nine-minute
 * countdown. Success or failure reaches the hosting SabPaisaActivity after half a second; a
 * submitted payment instead triggers a status check on the next resume.
 */
package app.checkout

import app.payment.ui.WalletAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.upi.listener.UpiPaymentListener
import com.airbnb.lottie.LottieAnimationView
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.PayMode
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import com.sabpaisa.gateway.android.sdk.upipaymentmodule.SabPaisaUpiPayment
import app.callback.ResultCallback
import app.payment2.SabLogger
import com.google.gson.Gson
import app.R
import app.upi.model.TransactionDetails
import app.upi.model.UpiAppType

class UpiPaymentFragment : Fragment() {
    private var paymentDetails: PaymentDetailsModel? = null
    /**
     * Set by onTransactionSubmitted and consumed once in onResume, so exactly one status check
     * follows each submission when the user comes back from the UPI app.
     */
    private var paymentPending: Boolean = false

    private var loaderLayout: ConstraintLayout? = null
    private var animationView: LottieAnimationView? = null
    private var recyclerView: RecyclerView? = null
    private var retryButton: Button? = null
    private var timerView: TextView? = null
    private var statusText: TextView? = null
    private var mappingAdapter: WalletAdapter? = null
    private var selectedMapping: ActiveMapping? = null
    /**
     * Filled by buildMappings in the fixed order Google Pay, PhonePe, Paytm, BHIM; onMappingClick
     * reads the clicked view's tag as an index into this list.
     */
    private val mappings = ArrayList<ActiveMapping>()
    /**
     * Held so that onDestroy can cancel the running countdown.
     */
    private var countdownTimer: CountDownTimer? = null

    companion object {
        /**
         * Written only by the fetch in loadIntentUpiResponse; launchUpiApp takes the per-app link
         * from it.
         */
        var lastResponse: IntentUPIResponseModel? = null
        var responseMap = HashMap<Double, IntentUPIResponseModel>()

        /** Whether [response]'s links are those of the transaction [clientTxnid]: they carry it as tid. */
        fun isForTransaction(response: IntentUPIResponseModel?, clientTxnid: String?) =
            Uri.parse(response?.default.toString()).getQueryParameter("tid") == clientTxnid

        /**
         * Stores the details under the "client_details" key that onCreate reads back; a null model
         * is stored as it is.
         */
        fun newInstance(paymentDetails: PaymentDetailsModel?): UpiPaymentFragment {
            val fragment = UpiPaymentFragment()
            val args = Bundle()
            args.putParcelable("client_details", paymentDetails)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, paymentDetails stays null.
        arguments?.let {
            paymentDetails = it.getParcelable<PaymentDetailsModel>("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.upi_intent_fragment, container, false)

        // Views must be bound before setupRecyclerView attaches the adapter to recyclerView.
        bindViews(view)
        setupRecyclerView()
        loadIntentUpiResponse()

        return view
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag before the check means later resumes, such as after a configuration
        // change, do not query the status again.
        if (paymentPending) {
            paymentPending = false
            (activity as SabPaisaActivity).checkTransactionStatus(
                paymentDetails,
                activity as SabPaisaActivity
            )
        }
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.upiAppList)
        retryButton = view.findViewById(R.id.retryButton)
        loaderLayout = view.findViewById(R.id.loaderLayout)
        animationView = view.findViewById(R.id.loaderAnimation)
        timerView = view.findViewById(R.id.timerText)
        statusText = view.findViewById(R.id.statusText)
    }

    @Throws(Exception::class)
    private fun launchUpiApp(activeMapping: ActiveMapping?) {
        // Reassigned below because each builder setter returns the builder to chain on.
        var upiPaymentBuilder = SabPaisaUpiPayment.Builder(requireActivity())
        var intentUrl: String = ""

        // The paymode name picks both the link field of lastResponse and the app type; the names
        // match those that buildMappings creates, and an unmatched name leaves the builder without
        // an app.
        when (activeMapping?.paymode?.paymodeName) {
            "PhonePe" -> {
                intentUrl = lastResponse?.phonepe.toString()
                upiPaymentBuilder = upiPaymentBuilder.setPaymentApp(UpiAppType.PHONE_PE)
            }

            "Google Pay" -> {
                intentUrl = lastResponse?.gpay.toString()
                upiPaymentBuilder = upiPaymentBuilder.setPaymentApp(UpiAppType.GOOGLE_PAY)
            }

            "Paytm" -> {
                intentUrl = lastResponse?.paytm.toString()
                upiPaymentBuilder = upiPaymentBuilder.setPaymentApp(UpiAppType.PAYTM)
            }

            "BHIM" -> {
                intentUrl = lastResponse?.bhim.toString()
                upiPaymentBuilder = upiPaymentBuilder.setPaymentApp(UpiAppType.BHIM_UPI)
            }
        }

        val uri = Uri.parse(intentUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Throwing here sends control to the catch in onMappingClick, which shows the missing-app
        // dialog instead of starting the payment.
        if (activity?.packageManager?.let { intent.resolveActivity(it) } == null) {
            throw Exception()
        }

        val upiList = intentUrl.split("?")[1].split("&")
        upiPaymentBuilder = upiPaymentBuilder.setPayeeVpa(upiList[0].replace("pa=", ""))
            .setPayeeName(upiList[1].replace("pn=", ""))
            .setMerchantCode(upiList[2].replace("mc=", ""))
            .setTransactionRefId(upiList[3].replace("tr=", ""))
            .setTransactionNote(upiList[8].replace("tn=", ""))
            .setAmount(upiList[5].replace("am=", ""))

        val sabPaisaUpiPayment = upiPaymentBuilder.build()

        // Callbacks may arrive off the main thread, so each outcome is posted to the main looper
        // and then run on the activity's UI thread.
        sabPaisaUpiPayment.setPaymentStatusListener(object : UpiPaymentListener {
            private fun successUi(fragment: UpiPaymentFragment, details: TransactionDetails) {
                (fragment.activity)?.runOnUiThread {
                    finishWithResult(fragment, details)
                }
            }

            private fun failUi(fragment: UpiPaymentFragment) {
                fragment.activity?.runOnUiThread {
                    finishWithFallback(fragment)
                }
            }

            private fun finishWithResult(fragment: UpiPaymentFragment, details: TransactionDetails) {

                val activity = fragment.activity as SabPaisaActivity
                // The constructor is positional; only the transaction id, reference id, status
                // name and response code are filled, and every other field is an empty string.
                val responseModel = TransactionResponsesModel(
                    "", "", "", details.transactionId, "", "", "",
                    details.referenceId, "", "", "", details.status.name,
                    "", "", "", "", "", "",
                    "", details.responseCode, "", "", "", "", "",
                    "", "", "", "", "", "",
                    "", "", "", "", "", "",
                    "", "", "", ""
                )
                val data = Intent().apply {
                    putExtra("TransactionResponsesModel", responseModel)
                }
                // Result code 902 carries the model both as an intent extra and as a direct
                // argument.
                activity.finishWithResult(activity, 902, data, responseModel)
            }

            // The third argument of showFailureScreen is passed as null here.
            private fun finishWithFallback(fragment: UpiPaymentFragment) {
                (fragment.activity as SabPaisaActivity).let { activity ->
                    activity.showFailureScreen(activity, activity.getPaymentDetails(), null)
                }
            }

            override fun onTransactionSuccess(paymentTransactionDetails: TransactionDetails) {
                SabLogger.logDebug("UPI TRANSACTION SUCCESS" + Gson().toJson(paymentTransactionDetails))
                // The 500 ms delay runs on the main looper; if the fragment has lost its activity
                // by then, the safe call in successUi skips the UI work.
                Handler(Looper.getMainLooper()).postDelayed(
                    { successUi(this@UpiPaymentFragment, paymentTransactionDetails) }, 500L
                )
            }

            override fun onTransactionFailed() {
                SabLogger.logDebug("UPI TRANSACTION FAILED")
                Handler(Looper.getMainLooper()).postDelayed(
                    { failUi(this@UpiPaymentFragment) }, 500L
                )
            }

            override fun onTransactionSubmitted() {
                // This only marks the payment pending; the status check waits for onResume.
                paymentPending = true
            }
        })

        // The countdown starts right after the payment so that it runs while the user is in the
        // UPI app.
        sabPaisaUpiPayment.startPayment(false, intentUrl)
        startCountdown()
    }


    private fun onMappingClick(view: View) {
        // The tag's text must parse as an integer index into mappings, otherwise
        // NumberFormatException escapes before the try.
        val position = view.tag.toString().toInt()

        // The catch covers both an unresolvable link and a malformed query, and both get the same
        // dialog.
        try {
            launchUpiApp(mappings[position])
        } catch (e: Exception) {
            (activity as SabPaisaActivity).showMessageDialog(
                "Error",
                "Seems like you don't have the required UPI App installed or configured properly. Try Different method.",
                false
            )
            e.printStackTrace()
        }
    }


    private fun loadIntentUpiResponse() {
        // lastResponse lives in the companion object, so it is shared by every instance for the
        // life of the process. It is reused while its links carry this transaction's id as tid;
        // the links of an earlier transaction are fetched anew.
        if (lastResponse != null && isForTransaction(lastResponse, paymentDetails?.clientTxnid)) {
            return
        }
        (activity as SabPaisaActivity).showLoader()
        // The host must be both a FinalCheckOutPageActivity and a SabPaisaActivity, or the casts
        // throw ClassCastException.
        val fetcher = (activity as FinalCheckOutPageActivity).getPaymentRepository()
        fetcher?.submitIntentUpiRequest(
            IntentUpiRequestModel(
                paymentDetails?.clientTxnid,
                paymentDetails?.requestAmount.toString(),
                paymentDetails?.payerName,
                paymentDetails?.payerEmail,
                paymentDetails?.payerMobNumber
            )
            , object : ResultCallback<IntentUPIResponseModel> {
                override fun onSuccess(data: IntentUPIResponseModel) {
                    // Caching the response lets a later instance for the same transaction skip the
                    // fetch; onError leaves any earlier cached response in place.
                    lastResponse = data
                    (activity as SabPaisaActivity).hideLoader()
                }

                override fun onError(errorMessage: String?, throwable: Throwable?) {
                    (activity as SabPaisaActivity).hideLoader()
                }
            })
    }

    /**
     * Appends four fixed wallets, each with id -1 and a PayMode name matching a branch in
     * launchUpiApp; the list is not cleared first, so every call appends four more.
     */
    private fun buildMappings() {
        //Add always supported Mappings
        mappings.add(
            ActiveMapping(
                -1,
                "",
                "",
                0,
                0,
                true,
                PayMode(0, "Google Pay", "Google Pay", false, true),
                null, false, null, null, null
            )
        )
        mappings.add(
            ActiveMapping(
                -1, "", "", 0, 0, true, PayMode(
                    0, "PhonePe", "PhonePe", false, true
                ), null, false, null, null, null
            )
        )
        mappings.add(
            ActiveMapping(
                -1,
                "",
                "",
                0,
                0,
                true,
                PayMode(0, "Paytm", "Paytm", false, true),
                null, false, null, null, null
            )
        )
        mappings.add(
            ActiveMapping(
                -1, "", "", 0, 0, true, PayMode(
                    0, "BHIM", "BHIM", false, true
                ), null, false, null, null, null
            )
        )

        // Remember the first UPI mapping (paymode id 6) from the payment details
        val upiMappings = paymentDetails?.activeMapping!!.filter {
            // Keeps only mappings whose paymode id is 6.
            it?.paymode?.paymodeId == 6
        }

        // Throws when the details hold no mapping with paymode id 6, and the !! above throws when
        // the details or their list are null; either way view creation fails.
        selectedMapping = upiMappings[0]
    }

    private fun setupRecyclerView() {
        buildMappings()
        mappingAdapter = WalletAdapter(mappings) { view -> onMappingClick(view) }
        // Four columns, so the four wallets fill one row.
        recyclerView?.layoutManager = GridLayoutManager((activity), 4)
        recyclerView?.adapter = mappingAdapter
    }


    /**
     * Zero-pads single digits for the timer label: 7 gives "07", while 42 stays "42".
     */
    fun padTwoDigits(value: Int): String {
        return if (value <= 9) "0$value" else value.toString()
    }

    /**
     * Timer
     */
    private class UpiCountdownTimer internal constructor(val fragment: UpiPaymentFragment) :
        CountDownTimer(9 * 60 * 1000L, 1000) {
        /**
         * Counts seconds left, starting at 540, and drops by one on each tick instead of being
         * derived from millisUntilFinished.
         */
        var counter = 9 * 60

        override fun onTick(millisUntilFinished: Long) {
            // For example, a counter of 125 gives 2 minutes and 5 seconds, shown as "2m:05s".
            val minutes = counter / 60
            val seconds = counter % 60
            fragment.timerView?.text = "$minutes" + "m:" + fragment.padTwoDigits(seconds) + "s"
            counter--
        }

        /**
         * This runs when the nine minutes that the label counts down are over.
         */
        override fun onFinish() {
            // Result code 905 marks the timeout for the caller of the host activity, and the host
            // then finishes.
            fragment.activity?.setResult(905)
            // finish activity
            fragment.activity?.finish()
        }
    }

    /**
     * Nothing in this class makes the list visible again, so after a launch the screen shows only
     * the loader and timer.
     */
    private fun startCountdown() {

        // hiding the recycler view and the status text
        recyclerView?.visibility = View.INVISIBLE
        statusText?.visibility = View.INVISIBLE

        // Displaying the loader
        loaderLayout?.visibility = View.VISIBLE
        animationView?.setAnimation("load_lottie.json")
        // A repeat count of 10000 keeps the animation looping for the whole countdown.
        animationView?.repeatCount = 10000
        animationView?.speed = 1.0f
        animationView?.playAnimation()

        // Starting the countdown timer
        countdownTimer = UpiCountdownTimer(this@UpiPaymentFragment)
        // A new timer is created and started on each launch.
        countdownTimer!!.start()
    }

    /**
     * Without the cancel, onFinish would still set 905 and finish the host activity after this
     * fragment is gone.
     */
    override fun onDestroy() {
        // The countdown belongs to this screen; it ends with it.
        countdownTimer?.cancel()
        super.onDestroy()
    }

}
