/*
 * Builds a checkout screen where the user picks a pay mode from a grid, then a bank under that
 * mode, then sends a payment request through the host activity's repository. populateMappings
 * filters the passed PaymentDetailsModel into activeMappings, modeBanks and modeOptions. The two
 * adapters are handed modeBanks and modeOptions directly, so later code changes those lists in
 * place and notifies the adapters. Mode and bank choices live in selectedModeIndex and
 * selectedBankIndex, where -1 means none, and each new choice clears the previous item's
 * selectedAndroid flag before setting the new one. The host activity is cast to
 * FinalCheckOutPageActivity and SabPaisaActivity, and it supplies the repository, scroll view,
 * amount view, progress and bank page.
 */
package app.checkout

import app.payment.ui.CashModeAdapter
import app.payment.ui.NetBankingAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.customcomponents.SatoshiBoldTextView
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import app.R

class CheckoutFragment : Fragment() {

    /**
     * Read from the arguments in onCreate. populateMappings dereferences its activeMapping with
     * !!, so the fragment has to be created through newInstance with a model.
     */
    private var details: PaymentDetailsModel? = null
    private var proceedButton: Button? = null
    private var statusText: TextView? = null
    private var bankList: RecyclerView? = null
    private var modeList: RecyclerView? = null
    private var backButton: Button? = null
    private var performanceContainer: LinearLayoutCompat? = null

    private var modeCard: CardView? = null
    private var selectedIcon: ImageView? = null
    private var selectedModeText: SatoshiBoldTextView? = null

    private var bankAdapter: NetBankingAdapter? = null
    private var modeAdapter: CashModeAdapter? = null

    /**
     * Both indexes use -1 for no selection. selectMode and selectBank test for -1 before clearing
     * a previous item's flag.
     */
    private var selectedBankIndex = -1
    private var selectedModeIndex = -1

    /**
     * The host content frame's y offset, cached the first time toggleBankList opens the bank list
     * and reused for every later scroll.
     */
    private var scrollY: Int = -1

    private var selectedMapping: ActiveMapping? = null

    /**
     * Every kept mapping across all modes. selectMode filters it into modeBanks whenever the mode
     * changes.
     */
    private var activeMappings =
        arrayListOf<ActiveMapping>()

    /**
     * The adapters hold these exact list objects, so they are cleared and refilled but never
     * reassigned.
     */
    private var modeBanks = arrayListOf<ActiveMapping>()
    private var modeOptions = arrayListOf<ActiveMapping>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            details = it.getParcelable("client_details")
        }
    }

    // -------------------- VIEW CREATION --------------------

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(
            R.layout.checkout_fragment,
            container,
            false
        )
        // Bound here rather than in bindViews, but still before setupLists calls selectMode(0),
        // which writes the mode label into it.
        selectedModeText = root.findViewById(R.id.selectedModeText)
        // This must run before setupLists, because the adapters receive these lists and
        // selectMode(0) reads modeOptions. bindViews must also precede setupLists, which uses
        // the bound views.
        populateMappings()
        bindViews(root)
        setupLists()

        return root
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setupLists() {

        backButton?.setOnClickListener { onBackClick(it) }

        modeAdapter = CashModeAdapter(modeOptions) {
            onModeClick(it)
        }

        // The mode grid shows four options per row, and the bank list is a single column.
        modeList?.layoutManager =
            GridLayoutManager(activity, 4)

        modeList?.adapter = modeAdapter

        bankAdapter = NetBankingAdapter(modeBanks) {
            onBankClick(it)
        }
        bankList?.layoutManager =
            LinearLayoutManager(activity)

        bankList?.adapter = bankAdapter

        setupClickListeners()
        // Selecting the first mode at startup fills modeBanks and puts the bank section into its
        // reset state.
        selectMode(0)
    }

    // -------------------- VIEW BINDING --------------------

    private fun bindViews(root: View) {

        proceedButton =
            root.findViewById(R.id.proceedButton)

        // Formats the proceed label with an empty amount. selectBank fills in the amount once a
        // payable bank is picked.
        proceedButton?.text =
            String.format(
                getString(R.string.proceed),
                ""
            )

        bankList =
            root.findViewById(R.id.bankList)

        statusText =
            root.findViewById(R.id.statusText)

        modeList =
            root.findViewById(R.id.modeList)

        modeCard =
            root.findViewById(R.id.modeCard)

        selectedIcon =
            root.findViewById(R.id.selectedIcon)

        performanceContainer =
            root.findViewById(R.id.performanceContainer)

        backButton =
            root.findViewById(R.id.backButton)
    }

    // -------------------- LISTENERS --------------------

    private fun setupClickListeners() {

        proceedButton?.setOnClickListener {
            onProceedClick(it)
        }
    }

    /**
     * Returns the bank area to the no-bank state: placeholder text, proceed dimmed and disabled,
     * and both the list and the performance notice hidden.
     */
    private fun resetBankSection() {

        statusText?.text =
            context?.getString(R.string.bankPlaceholder)

        proceedButton?.alpha = 0.5f
        proceedButton?.isEnabled = false

        bankList?.visibility = View.GONE
        performanceContainer?.visibility = View.GONE
    }

    // -------------------- NAVIGATION --------------------

    private fun onBackClick(it: View) {

        (activity as FinalCheckOutPageActivity)
            .onBackPressed()
    }

    // ---------------- MODE ----------------

    private fun onModeClick(view: View) {

        // The view's tag is read as the item's position. toString().toInt() throws if the tag is
        // missing or not numeric.
        val index =
            view.tag.toString().toInt()

        // A new mode rebuilds the bank list, so an old index would point into a different list. A
        // tap on the current mode keeps the list and the picked bank.
        if (index != selectedModeIndex) selectedBankIndex = -1

        selectMode(index)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun selectMode(newIndex: Int) {

        // Taps on the current mode are ignored. Since the index starts at -1, the first call,
        // selectMode(0), always runs, and modeOptions must then hold at least one entry.
        if (selectedModeIndex == newIndex) return

        // Clears the old option's highlight only when one was selected, which skips the -1 case on
        // the first call.
        if (selectedModeIndex != -1) {

            modeOptions[selectedModeIndex]
                .selectedAndroid = false

            modeAdapter?.notifyItemChanged(
                selectedModeIndex
            )
        }
        selectedModeText?.text =
            getPaymodeLabel(modeOptions[newIndex].paymode?.paymodeId)
        modeOptions[newIndex]
            .selectedAndroid = true

        modeAdapter?.notifyItemChanged(newIndex)

        statusText?.visibility = View.VISIBLE
        modeCard?.visibility = View.VISIBLE
        selectedIcon?.visibility = View.GONE

        // Rebuilds the bank list in place. For example, if activeMappings holds ids 4, 5 and 4 and
        // the chosen option has id 4, modeBanks gets the first and third entries.
        modeBanks.clear()

        for (item in activeMappings) {

            if (item.paymode?.paymodeId ==
                modeOptions[newIndex]
                    .paymode?.paymodeId
            ) {
                modeBanks.add(item)
            }
        }

        resetBankSection()

        bankAdapter?.notifyDataSetChanged()

        // Stored last, so the deselect step above still sees the previous index.
        selectedModeIndex = newIndex
    }

    // ---------------- BANK ----------------

    private fun onBankClick(view: View) {

        val index =
            view.tag.toString().toInt()

        selectBank(index)
    }

    private fun selectBank(index: Int) {

        // This is the adapter's list, which here is modeBanks, so the indexes come from the same
        // list the taps do.
        val banks = bankAdapter?.listData

        if (selectedBankIndex != -1) {
            banks?.get(selectedBankIndex)?.selectedAndroid = false
            bankAdapter?.notifyItemChanged(selectedBankIndex)
        }

        // Proceed is enabled first. A paymode with performanceFlag set then shows the performance
        // notice and disables proceed again.
        selectedMapping = banks?.get(index)
        proceedButton?.isEnabled = true
        proceedButton?.alpha = 1f

        if (selectedMapping?.paymode?.performanceFlag == true) {
            performanceContainer?.visibility = View.VISIBLE
            proceedButton?.isEnabled = false
            proceedButton?.alpha = 0.5f
        } else {
            performanceContainer?.visibility = View.GONE
            proceedButton?.isEnabled = true
            proceedButton?.alpha = 1f
        }

        banks?.get(index)?.selectedAndroid = true

        selectedBankIndex = index
        bankAdapter?.notifyItemChanged(index)

        // Collapses the list after a pick. statusText then shows the bank name, and tapping it
        // reopens the list through toggleBankList.
        bankList?.visibility = View.GONE

        statusText?.text = banks?.get(index)
            ?.endpoint
            ?.bankName

        // selectedBankIndex was just set, so the check passes whenever banks is not null.
        // canPayWith then decides between showing the amount and disabling proceed. In the
        // disabled case the performance notice is hidden whatever the flag says. For example, with
        // performanceFlag true and canPayWith true, the notice stays visible, proceed stays
        // disabled and the label gains the amount.
        if (selectedBankIndex != -1 && banks != null) {

            val selectedBank = banks[selectedBankIndex]

            if (selectedBank != null) {

                val activity = activity as FinalCheckOutPageActivity
                if (activity.canPayWith(selectedBank)) {

                    proceedButton?.text =
                        String.format(
                            getString(R.string.proceed),
                            "(₹${activity.getAmountView()?.text})"
                        )
                } else {
                    proceedButton?.apply {
                        alpha = 0.5f
                        isEnabled = false
                    }
                    performanceContainer?.visibility = View.GONE
                }
            }
        }

    }

    // -------------------- TOGGLE --------------------

    private fun toggleBankList(it: View) {

        // Acts as a toggle: a visible list is hidden, and a hidden list is shown and the scroll
        // view moves to the cached offset.
        if (bankList?.visibility == View.VISIBLE) {

            bankList?.visibility = View.GONE

        } else {

            bankList?.visibility = View.VISIBLE

            if (scrollY == -1) {
                scrollY = (activity as FinalCheckOutPageActivity).getContentFrame()?.y?.toInt()!!
            }

            (activity as FinalCheckOutPageActivity).getScrollView()
                ?.smoothScrollTo(0, scrollY)
        }
    }

    /**
     * The statusText listener is set on every resume. setOnClickListener replaces the earlier
     * listener, so taps are not handled twice.
     */
    override fun onResume() {
        super.onResume()

        statusText?.setOnClickListener {
            toggleBankList(it)
        }
    }

    // -------------------- PROCEED --------------------
    private fun onProceedClick(view: View) {

        // Without details the method returns before any progress is shown.
        val paymentDetails = details ?: return

        (activity as SabPaisaActivity).showProgress()

        // The repository builds the request from the payment details and the chosen bank mapping,
        // and it is sent only when a request was built.
        var creditCardRequest: CreditCardRequest? = null
        (activity as FinalCheckOutPageActivity).getPaymentRepository()?.let { viewModel ->
            creditCardRequest = viewModel.createCreditCardRequest(
                paymentDetails,
                selectedMapping
            )
        }

        creditCardRequest?.let { request ->

            (activity as FinalCheckOutPageActivity).getPaymentRepository()?.sendCashPayment(request, object : ResultCallback<CreditCardResponse> {
                override fun onSuccess(response: CreditCardResponse) {
                    // Only a non-empty bankUrl opens the bank page. Progress is hidden in either
                    // case.
                    if (!response.bankUrl.isNullOrEmpty()) {
                        (activity as FinalCheckOutPageActivity).openBankPage(response.bankUrl, request.payMode?.paymodeId!!, selectedMapping)
                    }
                    (activity as SabPaisaActivity).hideProgress()
                }

                override fun onError(
                    s: String?,
                    t: Throwable?
                ) {
                    // An error can carry a throwable, a message or both. The throwable goes to
                    // handleError, progress is hidden, then a non-empty message is shown in a
                    // dialog.
                    if (t != null) {
                        (activity as SabPaisaActivity).handleError(
                            activity!!,
                            t
                        )
                    }
                    (activity as SabPaisaActivity).hideProgress()

                    if (!s.isNullOrEmpty()) {
                        (activity as SabPaisaActivity).showMessageDialog(
                            "Error",
                            s,
                            false
                        )
                    }
                }
            })
        }

    }

    // Keeps the active cash, NEFT, RTGS and IMPS mappings, the cash ones as the
    // initial bank list and one mapping per pay mode for the mode grid.
    private fun populateMappings() {
        // Because && binds tighter than ||, the condition reduces to: paymodeId is 4, 13, 5 or 10,
        // and paymode.active is true. Null items fail every branch and are skipped.
        for (item in details?.activeMapping!!) {
            if (item?.paymode?.paymodeId == 4 &&
                    item.paymode?.active == true ||
                    (item?.paymode?.paymodeId == 13 &&
                            item.paymode?.active == true ||
                            item?.paymode?.paymodeId == 5 &&
                            item.paymode?.active == true ||
                            item?.paymode?.paymodeId == 10 &&
                            item.paymode?.active == true)){

                activeMappings.add(item)

            }
        }

        for (item in activeMappings) {
            // Id 4 mappings seed modeBanks here, but selectMode(0) later clears and refills it
            // from the first entry in modeOptions.
            if(item.paymode?.paymodeId == 4){
                modeBanks.add(item)
            }
            // modeOptions keeps only the first mapping seen for each paymodeId, in
            // activeMappings order. For example, ids 4, 4, 5, 4, 13 give 4, 5, 13.
            var isNewMode= true;
            if(modeOptions.size>0){

                for (modeOption in modeOptions) {
                    if (modeOption.paymode?.paymodeId == item.paymode?.paymodeId) {
                        isNewMode=false
                    }
                }
                if(isNewMode){
                    modeOptions.add(item)
                }
            }
            else{
                modeOptions.add(item)
            }


        }
    }
    /**
     * Any id other than 4, 5 or 13 gets the last label, and that includes 10 and null.
     */
    private fun getPaymodeLabel(paymodeId: Int?): String {
        return when (paymodeId) {
            4 -> "Cash Payment"
            5 -> "E-NEFT Payment"
            13 -> "E-RTGS Payment"
            else -> "E-IMPS Payment"
        }
    }

    /**
     * newInstance stores the model under "client_details", the same key onCreate reads back.
     */
    companion object Factory {

        fun newInstance(
            model: PaymentDetailsModel
        ) = CheckoutFragment().apply {

            Bundle().also {
                it.putParcelable(
                    "client_details",
                    model
                )
                arguments = it
            }
        }
    }
}
