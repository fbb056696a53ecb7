/*
 * Builds the checkout screen that lists the payment options available to the payer, with UPI at
 * the top, and starts UPI payments. The screen is driven by the PaymentDetailsModel read from the
 * fragment arguments. initViews scans its activeMapping list once per section to decide which rows
 * show, which open the host activity's payment screens and which divider is hidden. Choosing a
 * donation changes donationAmount, and the UPI row combines the request amount and that donation
 * into a key for the intent links cached in the checkout fragment's companion. Those links fill
 * the app rows, and starting an app payment sets pendingResult so that onResume asks the activity
 * for the transaction status. The fragment must be hosted by an activity that is both a
 * CheckoutPaymentInformationActivity and a SabPaisaActivity, because it casts to both without
 * checks.
 */
package app.upi

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.callback.ResultCallback
import app.payment.ui.DonationAdapter
import app.payment2.PaymentHelper
import app.payment2.SabLogger
import app.payment2.setClickAction
import app.checkout.UpiPaymentFragment as CheckoutUpiPaymentFragment
import app.upi.listener.UpiPaymentListener
import app.upi.model.TransactionDetails
import app.upi.model.UpiAppType
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.DonationData
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.upipaymentmodule.SabPaisaUpiPayment
import com.google.gson.Gson
import java.math.BigDecimal

/**
 * Holds one PaymentDetailsModel for its whole life and changes its donationAmount and
 * donationSelectedIndex in place as donations are toggled.
 */
class UpiPaymentFragment : Fragment() {

    // region Lifecycle
    private var paymentDetails: PaymentDetailsModel? = null
    /**
     * Hidden together with proceedButton whenever the donation list is not shown.
     */
    private var summaryText: TextView? = null
    private var proceedButton: Button? = null
    private var donationRecycler: RecyclerView? = null
    /**
     * Created only when the donation list is shown, so it stays null otherwise and every use of it
     * goes through a safe call.
     */
    private var donationAdapter: DonationAdapter? = null
    /**
     * The first non-null mapping whose paymode id is 15, whether or not it is active. It stays
     * null when there is none, and setupUpiApps then hides the UPI utility views.
     */
    private var upiMapping: ActiveMapping? = null
    /**
     * True only when the UPI mapping's feeForward text equals "Yes" ignoring case, so "yes" gives
     * true but "Y" or null gives false. showFeeViews shows the charge labels only when this is
     * true.
     */
    private var feeForward: Boolean = false
    /**
     * Set when the UPI row opens its panel and cleared by resetPaymentView. onDonationToggled
     * reads it after calling resetPaymentView, so the summary it sends uses the null mapping.
     */
    private var donationSelecting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one newInstance writes. Without arguments paymentDetails stays
        // null, and initViews then throws at its first activeMapping!!.
        paymentDetails = arguments?.getParcelable("client_details")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_upi_payment, container, false)
        // initViews runs before the activity fills the client name and summary into the same view,
        // so those calls see the rows and visibility it has already set.
        initViews(view)
        (activity as CheckoutPaymentInformationActivity).showClientName(view)
        (activity as CheckoutPaymentInformationActivity).updatePaymentSummary(paymentDetails, null, view)
        return view
    }
    // endregion

    // region ViewInitialization
    @SuppressLint("CutPasteId")
    private fun initViews(v: View) {
        // Common sections
        summaryText = v.findViewById(R.id.order_summary_value)
        // Every lookup in initViews expects these ids in fragment_upi_payment. Each section below
        // uses a fixed position code (1 to 6) that it records for the divider step at the end of
        // the method.
        proceedButton = v.findViewById(R.id.btn_proceed)
        donationRecycler = v.findViewById(R.id.recycler_view)

        // Setup donation list or hide
        if (paymentDetails?.donationFlag == true
            && !paymentDetails?.donationList.isNullOrEmpty() && (paymentDetails?.donationList?.size ?: 0) > 0) {
            // The list is shown only when donationFlag is true and donationList has at least one
            // item. In every other case the summary text and proceed button are hidden.
            setupDonationList(v)
        } else {
            summaryText?.visibility = View.GONE
            proceedButton?.visibility = View.GONE
        }

        // Hide all fee labels initially
        hideAllPaymodeViews(v)

        // Cache UPI mapping & fee flag
        for (mapping in paymentDetails?.activeMapping!!) {
            // Stops at the first match, so a second mapping with id 15 is never read.
            if (mapping != null && mapping.paymode?.paymodeId == 15) {
                upiMapping = mapping
                feeForward = mapping.feeForward.equals("Yes", ignoreCase = true)
                break
            }
        }

        // Populate payer info
        v.findViewById<TextView>(R.id.phoneno)?.text = paymentDetails?.payerMobNumber
        v.findViewById<TextView>(R.id.email)?.text = paymentDetails?.payerEmail

        // UPI intent option
        v.findViewById<FrameLayout>(R.id.upi_intent)?.let { container ->
            container.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_location)
            container.findViewById<TextView>(R.id.option).text = activity?.getString(R.string.upi)
            val mapping = upiMapping
            // A mapping that has performanceFlag set shows its performance notice and gets no
            // click listener, so the row cannot be opened.
            val disableFlag = mapping?.paymode?.performanceFlag == true
            if (disableFlag) {
                container.findViewById<LinearLayoutCompat>(R.id.performance_layout).visibility = View.VISIBLE
                v.findViewById<LinearLayoutCompat>(R.id.utility_layout).setBackgroundResource(R.drawable.shadow)
            } else {
                // The click toggles the UPI panel through onUpiOptionClicked. The lambda's own
                // argument is passed as `to`, which that method does not read.
                container.setOnClickListener { onUpiOptionClicked(v, to = it) }
                // Runs only when there is a non-null, empty donation list and fees are not
                // forwarded. The UPI mapping is then preselected on the activity. showFeeViews
                // shows nothing here because feeForward is false in this branch.
                if (!feeForward && paymentDetails?.donationList?.isEmpty() == true) {
                    (activity as CheckoutPaymentInformationActivity).setSelectedMapping(upiMapping)
                    showFeeViews(v)
                    // This must come after setOnClickListener, which makes the view clickable
                    // again. Reversing the two lines would leave the row responding to taps.
                    container.isClickable = false
                }
            }
        }
        // Fills the app rows from whatever response is already stored in lastResponse, so a
        // response cached earlier shows its apps at once.
        setupUpiApps(v)

        // Cards
        var lastShown: Int = 2
        var cardsShown: Int
        val cardsOption = v.findViewById<FrameLayout>(R.id.netbanking)
        if (cardsOption != null) {
            cardsOption.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_bank)
            cardsOption.findViewById<TextView>(R.id.option).text = context?.getString(R.string.netbanking)
            val list = mutableListOf<ActiveMapping>()
            for (mapping in paymentDetails?.activeMapping!!) {
                val paymodeId = mapping?.paymode?.paymodeId
                // Takes the first mapping with paymode 2, 1, 12 or 14 and stops, so the list holds
                // at most one entry. Its active flag is not checked, unlike the rows below.
                if (mapping != null && (paymodeId == 2 || paymodeId == 1 || paymodeId == 12 || paymodeId == 14)) {
                    list.add(mapping)
                    break
                }
            }
            if (list.size > 0) {
                cardsOption.setClickAction {
                    if (list.size > 0) {
                        // Passes section code 2, not the matched paymode id. list[0] came from
                        // activeMapping, so indexOf gives its position there.
                        paymentDetails?.activeMapping?.let { mappings -> selectMapping(mappings.indexOf(list[0]), 2) }
                    } else {
                        Toast.makeText(activity, activity?.getString(R.string.payment_mode_not_available), Toast.LENGTH_SHORT).show()
                    }
                }
                // Records that the cards row is visible, so it becomes the last section if
                // fallback is hidden.
                cardsShown = 1
            } else {
                v.findViewById<FrameLayout>(R.id.netbanking).visibility = View.GONE
                v.findViewById<View>(R.id.dividerNetBanking).visibility = View.GONE
                cardsShown = 0
            }
        } else {
            cardsShown = 0
        }

        // The fallback row keeps lastShown at 2 whenever it is shown, even if its click is blocked
        // by the performance flag.
        val fallback = v.findViewById<FrameLayout>(R.id.fallback)
        if (fallback != null) {
            val list = mutableListOf<ActiveMapping>()
            for (mapping in paymentDetails?.activeMapping!!) {
                if (mapping != null && mapping.paymode?.paymodeId == 6) list.add(mapping)
            }
            // Only the first mapping with paymodeId 6 decides visibility, and it must be active.
            // The same first-match rule holds for QR (8), net banking (3) and wallet (7).
            if (list.size > 0 && list[0].paymode?.active == true) {
                fallback.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_association)
                fallback.findViewById<TextView>(R.id.option).text = context?.getString(R.string.fallback)
                if (list[0].paymode?.performanceFlag == true) {
                    fallback.findViewById<LinearLayoutCompat>(R.id.performance_layout).visibility = View.VISIBLE
                } else {
                    fallback.setClickAction {
                        // Only proceed when a fee slab covers the requested amount
                        val fee = list[0].feeList!!.lastOrNull { item ->
                            paymentDetails?.requestAmount!! >= item.slabFloor && paymentDetails?.requestAmount!! <= item.slabCeiling
                        }
                        // Slabs are matched inclusively at both ends, and lastOrNull keeps the
                        // last slab that matches. For example, with slabs 0–1000 and 1000–5000 and
                        // a request of 1000, the second slab is chosen. With no matching slab the
                        // activity shows its fee-slab error and no screen opens. feeList must not
                        // be null, or the tap throws.
                        if (fee == null) {
                            val checkoutActivity = activity as CheckoutPaymentInformationActivity
                            checkoutActivity.showFeeSlabError(checkoutActivity)
                        } else if (list.size > 0) {
                            // Section code 6 reaches openPaymentMode through selectMapping.
                            paymentDetails?.activeMapping?.let { mappings -> selectMapping(mappings.indexOf(list[0]), 6) }
                        } else {
                            Toast.makeText(activity, activity?.getString(R.string.payment_mode_not_available), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                v.findViewById<FrameLayout>(R.id.fallback).visibility = View.GONE
                v.findViewById<View>(R.id.dividerDefault).visibility = View.GONE
                // Fallback is hidden, so the last visible section is cards (1) or none (0).
                lastShown = cardsShown
            }
        } else {
            // Without a fallback view in the layout, the last visible section falls back to what
            // the cards step recorded.
            lastShown = cardsShown
        }

        // QR
        v.findViewById<FrameLayout>(R.id.debitcard_layout)?.let { container ->
            val list = mutableListOf<ActiveMapping>()
            for (mapping in paymentDetails?.activeMapping!!) {
                if (mapping != null && mapping.paymode?.paymodeId == 8) list.add(mapping)
            }
            if (list.size > 0 && list[0].paymode?.active == true) {
                container.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_credit_card)
                container.findViewById<TextView>(R.id.option).text = context?.getString(R.string.debit_card)
                if (list[0].paymode?.performanceFlag == true) {
                    container.findViewById<LinearLayoutCompat>(R.id.performance_layout).visibility = View.VISIBLE
                } else {
                    container.setClickAction {
                        // Only proceed when a fee slab covers the requested amount
                        val fee = list[0].feeList!!.lastOrNull { item ->
                            paymentDetails?.requestAmount!! >= item.slabFloor && paymentDetails?.requestAmount!! <= item.slabCeiling
                        }
                        if (fee == null) {
                            val checkoutActivity = activity as CheckoutPaymentInformationActivity
                            checkoutActivity.showFeeSlabError(checkoutActivity)
                        } else if (list.size > 0) {
                            paymentDetails?.activeMapping?.let { mappings -> selectMapping(mappings.indexOf(list[0]), 8) }
                        } else {
                            Toast.makeText(activity, activity?.getString(R.string.payment_mode_not_available), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // QR is the last visible section so far, and later sections overwrite this when
                // they are shown.
                lastShown = 3
            } else {
                v.findViewById<FrameLayout>(R.id.debitcard_layout)?.visibility = View.GONE
                v.findViewById<View>(R.id.dividerDebitCard)?.visibility = View.GONE
            }
        }

        // Net Banking
        v.findViewById<FrameLayout>(R.id.creditcard_layout)?.let { container ->
            val list = mutableListOf<ActiveMapping>()
            for (mapping in paymentDetails?.activeMapping!!) {
                if (mapping != null && mapping.paymode?.paymodeId == 3) list.add(mapping)
            }
            if (list.size > 0 && list[0].paymode?.active == true) {
                container.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_cards)
                container.findViewById<TextView>(R.id.option).text = context?.getString(R.string.creditcard)
                if (list[0].paymode?.performanceFlag == true) {
                    container.findViewById<LinearLayoutCompat>(R.id.performance_layout).visibility = View.VISIBLE
                } else {
                    container.setClickAction {
                        if (list.size > 0) {
                            paymentDetails?.activeMapping?.let { mappings -> selectMapping(mappings.indexOf(list[0]), 3) }
                        } else {
                            Toast.makeText(activity, activity?.getString(R.string.payment_mode_not_available), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Net banking becomes the last visible section so far. The wallet step can still
                // raise this to 5.
                lastShown = 4
            } else {
                v.findViewById<FrameLayout>(R.id.creditcard_layout)?.visibility = View.GONE
                v.findViewById<View>(R.id.dividerCreditCard).visibility = View.GONE
            }
        }

        // Wallet
        v.findViewById<FrameLayout>(R.id.wallet_layout)?.let { container ->
            val list = mutableListOf<ActiveMapping>()
            for (mapping in paymentDetails?.activeMapping!!) {
                if (mapping != null && mapping.paymode?.paymodeId == 7) list.add(mapping)
            }
            if (list.size > 0 && list[0].paymode?.active == true) {
                container.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_wallet)
                container.findViewById<TextView>(R.id.option).text = context?.getString(R.string.wallet)
                if (list[0].paymode?.performanceFlag == true) {
                    container.findViewById<LinearLayoutCompat>(R.id.performance_layout).visibility = View.VISIBLE
                } else {
                    container.setClickAction {
                        if (list.size > 0) {
                            paymentDetails?.activeMapping?.let { mappings -> selectMapping(mappings.indexOf(list[0]), 7) }
                        } else {
                            Toast.makeText(activity, activity?.getString(R.string.payment_mode_not_available), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Wallet is the highest of the codes set through lastShown.
                lastShown = 5
            } else {
                v.findViewById<FrameLayout>(R.id.wallet_layout)?.visibility = View.GONE
                v.findViewById<View>(R.id.dividerWallet)?.visibility = View.GONE
            }
        }

        // Stays 6 only when the extended row exists and has a mapping, which makes the divider
        // step return without hiding anything.
        var last = 6
        val extended = v.findViewById<FrameLayout>(R.id.extended_layout)
        if (extended != null) {
            val list = mutableListOf<ActiveMapping>()
            for (mapping in paymentDetails?.activeMapping!!) {
                val paymodeId = mapping?.paymode?.paymodeId
                // Collects every mapping with paymode 4, 13 or 5 without checking active or
                // performanceFlag, and only the first one is ever selected.
                if (mapping != null && (paymodeId == 4 || paymodeId == 13 || paymodeId == 5)) list.add(mapping)
            }
            if (list.size > 0) {
                extended.findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_globe)
                extended.findViewById<TextView>(R.id.option).text = context?.getString(R.string.international_card)
                extended.setClickAction {
                    if (list.size > 0) {
                        // Passes section code 4 whichever of the three paymode ids list[0]
                        // carries.
                        paymentDetails?.activeMapping?.let { mappings -> selectMapping(mappings.indexOf(list[0]), 4) }
                    } else {
                        Toast.makeText(activity, activity?.getString(R.string.payment_mode_not_available), Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                v.findViewById<FrameLayout>(R.id.extended_layout)?.visibility = View.GONE
                v.findViewById<View>(R.id.dividerExtended).visibility = View.GONE
                // Extended is hidden, so the last visible section is whatever lastShown recorded.
                last = lastShown
            }
        } else {
            last = lastShown
        }

        // Hide the divider below the last visible payment option
        when (last) {
            // Hides the divider under the section whose code is in last. For example, with no
            // extended row and wallet shown, last is 5 and dividerWallet goes.
            1 -> v.findViewById<View>(R.id.dividerNetBanking).visibility = View.GONE
            2 -> v.findViewById<View>(R.id.dividerDefault).visibility = View.GONE
            3 -> v.findViewById<View>(R.id.dividerDebitCard).visibility = View.GONE
            4 -> v.findViewById<View>(R.id.dividerCreditCard).visibility = View.GONE
            5 -> v.findViewById<View>(R.id.dividerWallet).visibility = View.GONE
            // Returning here ends initViews. The extended row is the last one and hides no
            // divider.
            6 -> return
            else -> {
                // Reached only with code 0, when no section was recorded. The charge note and
                // utility views are then removed.
                v.findViewById<TextView>(R.id.strtAnd).visibility = View.GONE
                v.findViewById<TextView>(R.id.mayBeCharged).visibility = View.GONE
                v.findViewById<LinearLayoutCompat>(R.id.util_views).visibility = View.GONE
            }
        }
    }

    /**
     * Logs the paymode name of the mapping at index and opens the section given by type. Nothing
     * happens when the entry at index is null.
     */
    private fun selectMapping(index: Int, type: Int) {
        paymentDetails?.activeMapping?.get(index)?.let { mapping ->
            SabLogger.logInfo(mapping.paymode?.paymodeName.toString())
            navigateToPaymode(type)
        }
    }

    /**
     * type is the section code picked by the clicked row, not the paymode id, and the activity
     * decides which screen it opens.
     */
    private fun navigateToPaymode(type: Int) {
        if (type == 2 && type != 2) {
            (activity as SabPaisaActivity).hideLoader()
        }
        (activity as CheckoutPaymentInformationActivity).openPaymentMode(type)
    }

    // Utility: Show panel
    fun showUpiPanel(v: View) {
        // Callers set lastResponse first, because setupUpiApps reads it to choose which app rows
        // to show. If it offers no app, setupUpiApps calls resetPaymentView and the panel is
        // hidden again.
        v.findViewById<LinearLayoutCompat>(R.id.upiLayout).visibility = View.VISIBLE
        v.findViewById<View>(R.id.view_upi_layout).visibility = View.VISIBLE
        (activity as CheckoutPaymentInformationActivity).setSelectedMapping(upiMapping)
        showFeeViews(v)
        // Called after setSelectedMapping and the fee views, so a panel with no apps ends with
        // resetPaymentView undoing those steps.
        setupUpiApps(v)
    }

    // Utility: Show charges
    private fun showFeeViews(v: View) {
        // Shows seven of the eleven views that hideAllPaymodeViews hides. The Upi and Note charge
        // labels stay hidden.
        if (feeForward) {
            v.findViewById<View>(R.id.view_upi_layout_charges).visibility = View.VISIBLE
            v.findViewById<View>(R.id.txtCharges).visibility = View.VISIBLE
            v.findViewById<View>(R.id.chrgInfo).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.infoIcon).visibility = View.VISIBLE
            v.findViewById<View>(R.id.txtCharges_upiLmt).visibility = View.VISIBLE
            v.findViewById<View>(R.id.mayBeCharged_upiLmt).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.infoIcon_upiLmt).visibility = View.VISIBLE
        }
    }

    // Utility: Hide all View blocks
    private fun hideAllPaymodeViews(v: View) {
        // Hides every charge label, info icon and UPI-limit note, including the ones showFeeViews
        // never shows again.
        v.findViewById<View>(R.id.view_upi_layout_charges).visibility = View.GONE
        v.findViewById<View>(R.id.txtCharges).visibility = View.GONE
        v.findViewById<View>(R.id.chrgInfo).visibility = View.GONE
        v.findViewById<View>(R.id.txtChargesUpi).visibility = View.GONE
        v.findViewById<View>(R.id.chrgInfoUpi).visibility = View.GONE
        v.findViewById<View>(R.id.txtChargesNote).visibility = View.GONE
        v.findViewById<View>(R.id.chrgInfoNote).visibility = View.GONE
        v.findViewById<View>(R.id.txtCharges_upiLmt).visibility = View.GONE
        v.findViewById<View>(R.id.mayBeCharged_upiLmt).visibility = View.GONE
        v.findViewById<ImageView>(R.id.infoIcon).visibility = View.GONE
        v.findViewById<ImageView>(R.id.infoIcon_upiLmt).visibility = View.GONE
    }

    // endregion

    // region DonationHandling
    private fun setupDonationList(v: View) {
        // Initialize adapter with existing preselected donations
        donationAdapter = DonationAdapter(
            paymentDetails?.donationList!!,
            paymentDetails?.donationSelectedIndex!!,
            View.OnClickListener { child -> onDonationToggled(v, child) }
        )
        // The adapter gets the model's donation list and selected-id list, and both must be
        // non-null. Each row's click comes back to onDonationToggled with the clicked child view.
        donationRecycler?.layoutManager = LinearLayoutManager(activity)
        donationRecycler?.adapter = donationAdapter
    }

    /**
     * Collapses the UPI panel first, so any cached intent shown for the old total is dropped from
     * view before the amount changes. Then it adds or removes one donation and refreshes the
     * summary.
     */
    private fun onDonationToggled(v: View, view: View) {
        resetPaymentView(v)
        // The child's tag must hold the row position as text, or parsing throws.
        val position = view.tag.toString().toInt()
        val item: DonationData? = donationAdapter?.getItems()?.get(position)
        // A missing adapter item is treated as not yet added. For example, with donationAmount 0
        // and an item of 50, selecting it gives 50 and adds its donationDetailsId to
        // donationSelectedIndex.
        if (item == null || !item.amountAdded) {
            // If we're selecting a new donation
            paymentDetails?.let { details ->
                details.donationAmount = details.donationAmount!! + paymentDetails?.donationList?.get(position)?.donationAmount!!
            }
            // The amountAdded flag on the adapter item decides the next toggle's direction, so it
            // must be flipped together with the amount.
            donationAdapter?.getItems()?.get(position)?.amountAdded = true
            paymentDetails?.donationList?.get(position)?.let { data ->
                paymentDetails?.donationSelectedIndex?.add(data.donationDetailsId)
            }
            // Only the changed row is redrawn.
            donationAdapter?.notifyItemChanged(position)
        } else {
            // If we're deselecting a donation
            paymentDetails?.donationList?.get(position)?.let { data ->
                paymentDetails?.donationSelectedIndex?.remove(data.donationDetailsId)
            }
            // Subtracts the same item amount that selecting added. Continuing the example, 50 goes
            // back to 0 and the id is removed from donationSelectedIndex.
            paymentDetails?.let { details ->
                details.donationAmount = details.donationAmount!! - paymentDetails?.donationList?.get(position)?.donationAmount!!
            }
            donationAdapter?.getItems()?.get(position)?.amountAdded = false
            donationAdapter?.notifyItemChanged(position)
        }
        // Notify parent activity about the change
        if (donationSelecting) {
            (activity as CheckoutPaymentInformationActivity).updatePaymentSummary(paymentDetails, upiMapping, v)
        } else {
            (activity as CheckoutPaymentInformationActivity).updatePaymentSummary(paymentDetails, null, v)
        }
    }

    /**
     * Collapses the UPI panel, clears its charge labels and sends a summary with no selected
     * mapping. Both donation toggles and setupUpiApps depend on this to return the screen to its
     * closed state.
     */
    private fun resetPaymentView(v: View) {
        donationSelecting = false
        val layout = v.findViewById<LinearLayoutCompat>(R.id.upiLayout)
        layout.visibility = View.GONE
        val upiLayout = v.findViewById<View>(R.id.view_upi_layout)
        upiLayout.visibility = View.GONE
        hideAllPaymodeViews(v)
        (activity as CheckoutPaymentInformationActivity).updatePaymentSummary(paymentDetails, null, v)
    }

    /**
     * A tap while the panel is closed opens it, either from the cache or through a new intent
     * request. A tap while it is open closes it.
     */
    private fun onUpiOptionClicked(rootView: View, to: View) {
        val layout = rootView.findViewById<LinearLayoutCompat>(R.id.upiLayout)
        if (layout.visibility == View.GONE) {
            donationSelecting = true
            var shouldCreateIntent = true
            // Intent responses are cached under the sum of requestAmount and donationAmount. For
            // example, 100.0 plus a donation of 10 looks up key 110.0. A cache hit whose links carry
            // this transaction's id as tid skips the network request; an earlier transaction's links
            // are fetched anew. A null map also skips it and shows the panel straight away.
            if (CheckoutUpiPaymentFragment.responseMap != null) {
                // The key is computed the same way here, at the cache read below and in onSuccess,
                // so all three must stay in step or lookups miss. requestAmount and donationAmount
                // must be non-null.
                val amount = paymentDetails?.requestAmount!! + paymentDetails?.donationAmount!!.toFloat()
                if (CheckoutUpiPaymentFragment.responseMap!!.containsKey(amount) &&
                    CheckoutUpiPaymentFragment.isForTransaction(CheckoutUpiPaymentFragment.responseMap!![amount], paymentDetails?.clientTxnid)
                ) {
                    shouldCreateIntent = false
                }
            } else {
                shouldCreateIntent = false
            }

            // A cache hit, or a null map, skips the network request.
            if (shouldCreateIntent) {
                startIntentPayment(paymentDetails, rootView)
            } else {
                // If we already have the response, just show the panel
                CheckoutUpiPaymentFragment.lastResponse = CheckoutUpiPaymentFragment.responseMap?.get(paymentDetails?.requestAmount!! + paymentDetails?.donationAmount!!.toFloat())
                showUpiPanel(rootView)
            }
        } else {
            // A second tap collapses the open panel.
            resetPaymentView(rootView)
        }
    }

    /**
     * The loader shown here is hidden in both the success and failure callbacks, or at once when no
     * fee slab covers the amount.
     */
    private fun startIntentPayment(paymentDetails: PaymentDetailsModel?, rootView: View) {
        (activity as SabPaisaActivity).showLoader()

        // Find UPI mapping
        val upiMapping = paymentDetails?.activeMapping!!.find { it?.paymode?.paymodeId == 15 }
        // Finds the first mapping with paymode 15 and its last slab covering the request amount.
        // For example, a request of 250 with slabs 0–500 and 100–1000 picks 100–1000. A missing
        // UPI mapping or fee list throws here.
        val mappingFeeDb = upiMapping?.feeList!!.lastOrNull { mapping -> paymentDetails.requestAmount!! >= mapping.slabFloor && paymentDetails.requestAmount!! <= mapping.slabCeiling }

        // Calculate amount
        var amount: BigDecimal? = null
        if (mappingFeeDb != null) {
            // The total sent as txnAmount comes from PaymentHelper using the chosen slab, the
            // details and the mapping.
            amount = PaymentHelper.computeTotalAmount(mappingFeeDb, paymentDetails, upiMapping)
        }
        SabLogger.logDebug("Amount = $amount", true)
        // Without such a slab there is no amount to ask for, so the fee-slab error shows instead, as
        // for the card options.
        if (amount == null) {
            (activity as SabPaisaActivity).hideLoader()
            val checkoutActivity = activity as CheckoutPaymentInformationActivity
            checkoutActivity.showFeeSlabError(checkoutActivity)
            // Returns before any request is made, so no callback follows.
            return
        }

        (activity as SabPaisaActivity)
            .getPaymentViewModel()
            ?.payWithIntentUpi(
                IntentUpiRequestModel(
                    clientTxnId  = paymentDetails.clientTxnid,
                    txnAmount    = amount.toString(),
                    payerName    = paymentDetails.payerName,
                    payerEmail   = paymentDetails.payerEmail,
                    payerMobile  = paymentDetails.payerMobNumber,
                    donationAmt  = paymentDetails.donationAmount
                ),
                object : ResultCallback<IntentUPIResponseModel> {
                    // The callback may arrive after the fragment has lost its activity, so each
                    // later step checks for that.
                    override fun onSuccess(model: IntentUPIResponseModel?) {
                        // A null model is handled as a failure, which only hides the loader.
                        if (model == null) return onError(null, null)
                        // The update is posted to the main thread with a one-second delay.
                        Handler(Looper.getMainLooper()).postDelayed({
                            // A screen that was left or rotated meanwhile has no activity here.
                            (activity as? SabPaisaActivity)?.hideLoader()
                            // The response is stored under the amount key and read back as
                            // lastResponse. If responseMap is null nothing is stored and
                            // lastResponse becomes null.
                            CheckoutUpiPaymentFragment.responseMap?.put(
                                paymentDetails.requestAmount!! + paymentDetails.donationAmount!!.toFloat(), model)
                            CheckoutUpiPaymentFragment.lastResponse =
                                CheckoutUpiPaymentFragment.responseMap?.get(
                                    paymentDetails.requestAmount!! + paymentDetails.donationAmount!!.toFloat())

                            // Skipped when the fragment is no longer added, so rootView is not
                            // changed after it has been detached.
                            if (isAdded) showUpiPanel(rootView)
                        }, 1000)
                    }
                    // Failures only hide the loader. The panel stays closed and a later tap sends
                    // the request again.
                    override fun onError(message: String?, throwable: Throwable?) {
                        (activity as? SabPaisaActivity)?.hideLoader()
                    }
                },
                paymentDetails,
                upiMapping
            )
    }

    /**
     * Builds a UPI payment for one of the five app labels from the matching link in lastResponse
     * and starts it. Any exception in this method ends in the error dialog.
     */
    private fun startUpiPayment(app: String?) {
        try {
            var builder = SabPaisaUpiPayment.Builder(requireActivity())

            var data = ""
            // Stays true for a label outside the five, which leaves data empty. The later split of
            // data then throws and the dialog shows.
            var useSpecificApp = true

            // The first two labels and "Default" use the generic flow. The other two read every
            // field from their link and trigger status checks.
            when (app) {
                "Google Pay" -> {
                    builder = builder.setPaymentApp(UpiAppType.GOOGLE_PAY)
                    // A null link or a null lastResponse gives the text "null", which has no '?'
                    // and throws when split below.
                    data = CheckoutUpiPaymentFragment.lastResponse?.gpay.toString()
                    useSpecificApp = false
                }
                "PhonePe"    -> {
                    builder = builder.setPaymentApp(UpiAppType.PHONE_PE)
                    data = CheckoutUpiPaymentFragment.lastResponse?.phonepe.toString()
                    useSpecificApp = false
                }
                "Paytm"      -> {
                    builder = builder.setPaymentApp(UpiAppType.PAYTM)
                    data = CheckoutUpiPaymentFragment.lastResponse?.paytm.toString()
                    useSpecificApp = true
                }
                "BHIM"       -> {
                    builder = builder.setPaymentApp(UpiAppType.BHIM_UPI)
                    data = CheckoutUpiPaymentFragment.lastResponse?.bhim.toString()
                    useSpecificApp = true
                }
                "Default"    -> {
                    builder = builder.setPaymentApp(UpiAppType.ALL)
                    data = CheckoutUpiPaymentFragment.lastResponse?.default.toString()
                    useSpecificApp = false
                }
            }

            // Build payment
            val payment = if (useSpecificApp) {
                // Fields are read by position after the '?', with pairs 0 to 3, 5 and 6 used as
                // pa, pn, mc, tr, am and cu, so the link must keep that parameter order. Too few
                // pairs throw. The generic flow reads only the first pair as the payee address.
                val uriPart = data.split("?")[1].split("&")
                builder
                    .setPayeeVpa(uriPart[0].replace("pa=", ""))
                    .setPayeeName(uriPart[1].replace("pn=", ""))
                    .setMerchantCode(uriPart[2].replace("mc=", ""))
                    .setTransactionRefId(uriPart[3].replace("tr=", ""))
                    .setAmount(uriPart[5].replace("am=", ""))
                    .setCurrency(uriPart[6].replace("cu=", ""))
            } else {
                // generic (default app) flow
                builder.setPayeeVpa(data.split("?")[1].split("&")[0].replace("pa=", ""))
            }.build()

            // Start payment
            payment.setPaymentStatusListener(object : UpiPaymentListener {
                // pendingResult is set on every path, so onResume checks the status once the app
                // returns. A status check is also made here when the full-field flow was used.
                override fun onTransactionSubmitted() {
                    if (useSpecificApp) {
                        (activity as SabPaisaActivity).checkTransactionStatus(paymentDetails, activity as SabPaisaActivity)
                    }
                    pendingResult = true
                }

                // The failure is logged, and the full-field flow also asks the activity for the
                // transaction status.
                override fun onTransactionFailed() {
                    SabLogger.logInfo("UPI TRANSACTION FAILED")
                    if (useSpecificApp) {
                        (activity as SabPaisaActivity).checkTransactionStatus(paymentDetails, activity as SabPaisaActivity)
                    }
                }

                // The transaction details are logged as JSON through Gson before the status check.
                override fun onTransactionSuccess(transactionDetails: TransactionDetails) {
                    SabLogger.logInfo("UPI TRANSACTION SUCCESS" + Gson().toJson(transactionDetails))
                    if (useSpecificApp) {
                        (activity as SabPaisaActivity).checkTransactionStatus(paymentDetails, activity as SabPaisaActivity)
                    }
                }
            })

            // The raw link is passed together with the flow flag.
            payment.startPayment(useSpecificApp, data)

        } catch (e: Exception) {
            (activity as SabPaisaActivity).showMessageDialog(
                "Error",
                "Seems like you don't have the required UPI App installed or configured properly. Try Different method.",
                false
            )
            // The dialog cannot be cancelled, since its last argument is false.
            e.printStackTrace()
        }
    }

    /**
     * Shows one row for each app link present in lastResponse and wires its tap to
     * startUpiPayment. When upiMapping is null, the note, utility layout and pay-now text are
     * hidden instead.
     */
    private fun setupUpiApps(rootView: View) {
        if (upiMapping != null) {
            var visible = true
            // flag becomes true when any of the first four links exists. It is used only when the
            // default link is missing.
            var flag = CheckoutUpiPaymentFragment.lastResponse?.gpay != null
            if (flag) {
                val button = rootView.findViewById<LinearLayoutCompat>(R.id.google_pay_view)
                button.setClickAction { startUpiPayment("Google Pay") }
                rootView.findViewById<LinearLayoutCompat>(R.id.google_pay_view).visibility = View.VISIBLE
                context?.let {
                    PaymentHelper.loadCachedIcon(it, rootView.findViewById<ImageView>(R.id.logo_gpay), "googlepay")
                }
            } else {
                rootView.findViewById<LinearLayoutCompat>(R.id.google_pay_view).visibility = View.GONE
            }
            if (CheckoutUpiPaymentFragment.lastResponse?.phonepe != null) {
                val button2 = rootView.findViewById<LinearLayoutCompat>(R.id.phonepe_view)
                button2.setClickAction { startUpiPayment("PhonePe") }
                rootView.findViewById<LinearLayoutCompat>(R.id.phonepe_view).visibility = View.VISIBLE
                context?.let {
                    PaymentHelper.loadCachedIcon(
                        it,
                        rootView.findViewById<ImageView>(R.id.logo_phonepe),
                        "phonepe"
                    )
                }
                // A single available app is enough to keep the panel open.
                flag = true
            } else {
                rootView.findViewById<LinearLayoutCompat>(R.id.phonepe_view).visibility = View.GONE
            }
            if (CheckoutUpiPaymentFragment.lastResponse?.paytm != null) {
                val button2 = rootView.findViewById<LinearLayoutCompat>(R.id.paytm)
                button2.setClickAction { startUpiPayment("Paytm") }
                rootView.findViewById<LinearLayoutCompat>(R.id.paytm).visibility = View.VISIBLE
                context?.let {
                    PaymentHelper.loadCachedIcon(it,
                        rootView.findViewById<ImageView>(R.id.logo_paytm), "paytm"
                    )
                }
                flag = true
            } else {
                rootView.findViewById<LinearLayoutCompat>(R.id.paytm).visibility = View.GONE
            }
            if (CheckoutUpiPaymentFragment.lastResponse?.bhim != null) {
                val button2 = rootView.findViewById<LinearLayoutCompat>(R.id.bhim)
                button2.setClickAction { startUpiPayment("BHIM") }
                rootView.findViewById<LinearLayoutCompat>(R.id.bhim).visibility = View.VISIBLE
                context?.let {
                    PaymentHelper.loadCachedIcon(
                        it,
                        rootView.findViewById<ImageView>(R.id.logo_bhim),
                        "bhim"
                    )
                }
                flag = true
            } else {
                rootView.findViewById<LinearLayoutCompat>(R.id.bhim).visibility = View.GONE
            }
            if (CheckoutUpiPaymentFragment.lastResponse?.default != null) {
                val button2 = rootView.findViewById<LinearLayoutCompat>(R.id.default_upi)
                button2.setClickAction { startUpiPayment("Default") }
                rootView.findViewById<LinearLayoutCompat>(R.id.default_upi).visibility = View.VISIBLE
                context?.let {
                    PaymentHelper.loadCachedIcon(
                        it,
                        rootView.findViewById<ImageView>(R.id.logo_others),
                        "default"
                    )
                }
            } else {
                rootView.findViewById<LinearLayoutCompat>(R.id.default_upi).visibility = View.GONE
                // visible turns false only when the default link and all four named links are
                // missing. For example, a response with only a default link still keeps the panel.
                visible = flag
            }
            // No UPI app could be offered, so fall back to the collapsed state
            if (!visible) {
                // With no app to offer, the panel closes and the summary loses its selected
                // mapping.
                resetPaymentView(rootView)
            }
        } else {
            // Without a UPI mapping none of the UPI utility views apply.
            rootView.findViewById<TextView>(R.id.pleaseNote).visibility = View.GONE
            rootView.findViewById<LinearLayoutCompat>(R.id.utility_layout).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.paynow).visibility = View.GONE
        }

    }
    // endregion

    // region LifecycleExtras
    private var pendingResult = false

    /**
     * Runs when the screen returns after a UPI app was launched.
     */
    override fun onResume() {
        super.onResume()
        if (pendingResult) {
            // The flag is cleared before the check so that a later resume does not repeat it.
            pendingResult = false
            (activity as SabPaisaActivity).checkTransactionStatus(paymentDetails, activity as SabPaisaActivity)
        }
    }
    // endregion


    companion object {
        /**
         * Stores the details under the key that onCreate reads. A null argument is stored as well
         * and leads to the failure described in onCreate.
         */
        fun newInstance(paymentDetails: PaymentDetailsModel?): UpiPaymentFragment {
            val fragment = UpiPaymentFragment()
            val args = Bundle()
            args.putParcelable("client_details", paymentDetails)
            fragment.arguments = args
            return fragment
        }
    }
}
