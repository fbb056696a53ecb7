/*
 * Runs the card entry form of the checkout screen: it checks each field as the user types, looks
 * up the entered card number to choose a debit, credit or RuPay pay mode, and sends the encrypted
 * card payment. Card number changes post a delayed task that calls fetchCardInfo, whose answer
 * goes to handleCardInfo; handleCardInfo picks an ActiveMapping, highlights a tab, shows the brand
 * logo and can submit at once. The proceed button picks one of three paths, in this order: a
 * direct send after onCardInfoReceived, a lookup with auto-submit, or handing the number to the
 * activity. The flags cardRecognized, binLookedUp and cardExists, together with selectedMapping
 * and cardTypeCode, carry the result of one step to the next. validateForm gates the proceed
 * button after every edit.
 */
package app.checkout

import android.annotation.SuppressLint
import android.content.res.Resources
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
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import callback.CardInfoListener
import app.callback.ResultCallback
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.GatewayActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.customcomponents.SatoshiCreditCardEditText
import com.sabpaisa.gateway.android.sdk.customcomponents.SatoshiExpDateEditText
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CardBean
import com.sabpaisa.gateway.android.sdk.models.CardBrands
import com.sabpaisa.gateway.android.sdk.models.CardTypeModel
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import app.R
import ui.CardErrorListener
import ui.DateCompleteListener
import ui.FontUtils
import app.payment2.ExpiryDateValidator
import app.payment2.PaymentHelper
import app.payment2.SabLogger
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

/**
 * Card payment screen: takes the card details, looks up the card's BIN
 * to pick the debit or credit payment mode, and submits the payment.
 */
class CardPaymentFragment : Fragment(), CardInfoListener {

    private var brandLogo: ImageView? = null
    private var cardErrorText: TextView? = null
    private var cardContainer: ConstraintLayout? = null
    private var cvvEditText: EditText? = null
    private var expiryEditText: SatoshiExpDateEditText? = null
    private var cardLabel: TextView? = null
    private var cvvLabel: TextView? = null
    private var creditTabText: TextView? = null
    private var debitTabText: TextView? = null
    private var performanceLayout: LinearLayoutCompat? = null
    private var helpIcon: ImageView? = null
    private var creditTabIndicator: View? = null
    private var debitTabIndicator: View? = null
    /**
     * Set by showCardBrandIcon to the request handleCardInfo received, and handed to
     * submitCardNumber when the proceed button finds the card unrecognized.
     */
    private var pendingRequest: CreditCardRequest? = null
    private var lastInputTime: Long = 0
    private var paymentDetails: PaymentDetailsModel? = null
    private var proceedButton: Button? = null
    /**
     * True after a brand logo matched or after onCardInfoReceived; the proceed button uses it to
     * choose between a lookup with auto-submit and handing the number to the activity.
     */
    private var cardRecognized = false
    /**
     * Set only by onCardInfoReceived and cleared on every card number change; while true,
     * fetchCardInfo does nothing and the proceed button sends the payment directly.
     */
    private var binLookedUp = false
    /**
     * Null until a lookup returns a brand. True when the brand code is in the activity's card type
     * list or the answer says "Not found.", false otherwise. A false value marks the request with
     * binUpdateFlag and clears cardRecognized.
     */
    private var cardExists: Boolean? = null
    /**
     * Brand code from the latest handleCardInfo, written unencrypted into the CardBean by
     * buildRequest and on auto-submit.
     */
    private var cardType: String? = null
    /**
     * The ActiveMapping chosen for the looked-up card type; its paymode and endpoint go into the
     * request, and its performanceFlag can block validateForm. It becomes null when the type codes
     * match no branch.
     */
    private var selectedMapping: ActiveMapping? = null
    private var backButton: Button? = null
    private var cardHolderEditText: EditText? = null
    private var cardNumberEditText: SatoshiCreditCardEditText? = null
    private var selectedTab = 1 // 0 = Debit, 1 = Credit
    /**
     * Brand code from onCardInfoReceived, used as the card type on the direct-send path of the
     * proceed button; a null code is stored as the text "null".
     */
    private var cardTypeCode = ""

    /** Delayed BIN lookup after the card number changes. */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Delay in milliseconds before a posted cardCheckTask runs; cardCheckTask also uses it in its
     * time check.
     */
    val delayMillis: Long = 2000L

    companion object Factory {
        /** Factory — creates a CardPaymentFragment with the payment details bundle. */
        fun newInstance(paymentDetailsModel: PaymentDetailsModel?): CardPaymentFragment {
            // Builds the fragment with the payment details as arguments, so onCreate can read them
            // back after the fragment is recreated.
            return CardPaymentFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one onCreate reads with getParcelable.
                    putParcelable("client_details", paymentDetailsModel)
                }
            }
        }
    }

    /** Runs the BIN lookup once the delay has passed. */
    private val cardCheckTask = Runnable {
        // Runs the lookup only if the current time is more than delayMillis minus 500 ms past
        // lastInputTime.
        if (System.currentTimeMillis() > lastInputTime + delayMillis - 500) {
            SabLogger.logDebug("Card number request: ${cardNumberEditText?.text?.length}", true)
            // Counts the text as shown, so any group spaces count too; six or more characters
            // start a lookup without auto-submit.
            if (cardNumberEditText?.text.toString().length > 5) {
                fetchCardInfo(
                    model = paymentDetails,
                    request = null,
                    autoSubmit = false,
                )
            } else {
                // A number that shrank to five characters or fewer while the task waited loses its
                // recognition, tab highlight and logo.
                cardRecognized = false
                resetFormState()
            }
        }
    }

    // ─── View setup ─────────────────────────────────────────────────

    private fun initViews(view: View) {
        proceedButton = view.findViewById(R.id.proceedButton)
        // The button starts disabled and is enabled only by a passing validateForm or by
        // onCardInfoReceived.
        disableProceedButton()
        cardHolderEditText = view.findViewById(R.id.cardHolderName)
        cvvEditText = view.findViewById(R.id.cvv)
        expiryEditText = view.findViewById(R.id.expiryDate)
        cardErrorText = view.findViewById(R.id.cardErrorText)
        cardContainer = view.findViewById(R.id.cardContainer)
        cardLabel = view.findViewById(R.id.cardLabel)
        cvvLabel = view.findViewById(R.id.cvvLabel)
        helpIcon = view.findViewById(R.id.helpIcon)
        backButton = view.findViewById(R.id.backButton)
        performanceLayout = view.findViewById(R.id.performanceLayout)
        creditTabText = view.findViewById(R.id.creditTab)
        debitTabText = view.findViewById(R.id.debitTab)
        creditTabIndicator = view.findViewById(R.id.creditTabIndicator)
        debitTabIndicator = view.findViewById(R.id.debitTabIndicator)
        cardNumberEditText = view.findViewById(R.id.cardNumber)
        brandLogo = view.findViewById(R.id.brandLogo)

        // Both fields must exist in the inflated layout; the !! throws if either is missing.
        cardNumberEditText?.setRequestFocusItem(cardHolderEditText!!)
        // Re-runs validation once the date is complete, so a valid form enables the button without
        // another keystroke.
        expiryEditText?.setNextField(cvvEditText!!, object : DateCompleteListener {
            override fun onDateComplete() {
                if (validateForm()) enableProceedButton() else disableProceedButton()
            }
        })
        cardNumberEditText?.setOnCardErrorListener(object : CardErrorListener {
            override fun onCardError() {
                // Hiding the error text first matters, because validateForm treats a visible card
                // error as invalid.
                cardErrorText?.visibility = View.GONE
                if (validateForm()) enableProceedButton() else disableProceedButton()
            }

            override fun onCardNumberChanged(card: String) {
                // A changed number is looked up again, even after onCardInfoReceived.
                binLookedUp = false
                // Under six characters no lookup is posted; the activity is told and the tab
                // highlight and logo are cleared.
                if (card.length < 6) {
                    (activity as FinalCheckOutPageActivity).onShortCardNumber()
                    resetFormState()
                } else {
                    // Every change of six or more characters posts another run.
                    handler.postDelayed(cardCheckTask, delayMillis)
                }
            }
        })

        // Collapses double spaces and strips leading spaces from the holder name
        var spacesCollapsed = false
        var collapsedIndex = -1
        cardHolderEditText?.addTextChangedListener(object : TextWatcher {
            // Collapses each double space, e.g. "Ab  c" becomes "Ab c" with collapsedIndex 2.
            // setText fires this watcher again, and because that pass finds no double space, it
            // puts the cursor at 3, just after the single space, and clears both markers.
            override fun afterTextChanged(editable: Editable?) {
                var text = editable.toString()
                var collapsed = false
                // The loop repeats because one replace pass can leave new pairs: three spaces
                // become two, then one.
                while (text.contains("  ")) {
                    collapsedIndex = text.indexOf("  ")
                    text = text.replace("  ", " ")
                    collapsed = true
                }
                if (collapsed) {
                    spacesCollapsed = true
                    cardHolderEditText?.setText(text)
                } else {
                    if (spacesCollapsed && collapsedIndex != -1) {
                        cardHolderEditText?.setSelection(collapsedIndex + 1)
                    }
                    spacesCollapsed = false
                    collapsedIndex = -1
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            // Strips leading spaces: "  Jo Ann" becomes "Jo Ann", and spaces after the first
            // letter are kept. Text that does not start with a space stops the loop at its first
            // character and is left as it is. All-space text becomes empty.
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                val chars = sequence.toString().toCharArray()
                var trimmed = ""
                var seenText = false
                var hadLeadingSpace = false
                for (c in chars) {
                    if (c == ' ' && !seenText) {
                        hadLeadingSpace = true
                    } else {
                        if (!hadLeadingSpace) {
                            break
                        }
                        trimmed += c
                        seenText = true
                    }
                }
                // setText from inside this watcher triggers it again, and the second pass finds no
                // leading space.
                if (hadLeadingSpace) {
                    cardHolderEditText?.setText(trimmed)
                }
                if (validateForm()) enableProceedButton() else disableProceedButton()
            }
        })

        // Scroll the activity so the touched field stays in view
        cardNumberEditText?.onFocused {
            // Scrolls so the anchor sits in view, plus a fixed offset in pixels; the !! throws if
            // the scroll view or the anchor is not found.
            val checkoutActivity = activity as FinalCheckOutPageActivity
            checkoutActivity.getScrollView()?.smoothScrollTo(
                0,
                (checkoutActivity.getScrollView()?.findViewById<TextView>(R.id.cardNumberAnchor)?.y!! + 100.0f).toInt(),
            )
        }
        cardHolderEditText?.onFocused {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            checkoutActivity.getScrollView()?.smoothScrollTo(
                0,
                (checkoutActivity.getScrollView()?.findViewById<TextView>(R.id.cardHolderAnchor)?.y!! + 200.0f).toInt(),
            )
        }
        expiryEditText?.onFocused {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            checkoutActivity.getScrollView()?.smoothScrollTo(
                0,
                (checkoutActivity.getScrollView()?.findViewById<Button>(R.id.proceedButton)?.y!! + 50.0f).toInt(),
            )
        }
        cvvEditText?.onFocused {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            checkoutActivity.getScrollView()?.smoothScrollTo(
                0,
                (checkoutActivity.getScrollView()?.findViewById<Button>(R.id.proceedButton)?.y!! + 50.0f).toInt(),
            )
        }
        // Unlike the onFocused handlers, this one skips the scroll when the anchor view is
        // missing.
        cardHolderEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val checkoutActivity = activity as FinalCheckOutPageActivity
                val anchor = checkoutActivity.getScrollView()?.findViewById<TextView>(R.id.cardHolderAnchor)
                if (anchor != null) {
                    val scrollY = (anchor.y + 200.0f).toInt()
                    checkoutActivity.getScrollView()?.smoothScrollTo(0, scrollY)
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private fun setupListeners(model: PaymentDetailsModel?) {
        backButton?.setOnClickListener {
            (activity as FinalCheckOutPageActivity).onBackPressed()
        }
        cvvEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The label turns to the empty color only for an empty, non-null text; a null
                // editable gets the filled color.
                val label = cvvLabel ?: return
                val color = if (editable != null && editable.length == 0) {
                    R.color.emptyFieldLabel
                } else {
                    R.color.filledFieldLabel
                }
                // activity!! throws if the fragment is detached when the text changes.
                label.setTextColor(ContextCompat.getColor(activity!!, color))
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (validateForm()) enableProceedButton() else disableProceedButton()
            }
        })
        helpIcon?.setOnClickListener {
            (activity as SabPaisaActivity).showHelp()
        }
        // With no payment details the proceed button gets no click handler at all.
        if (model != null) {
            proceedButton?.setOnClickListener {
                // Direct send after onCardInfoReceived: the request takes selectedMapping's pay
                // mode and endpoint, cardTypeCode, and binUpdateFlag set to true.
                if (binLookedUp) {
                    if (!validateForm()) return@setOnClickListener
                    (activity as SabPaisaActivity).showLoader()
                    val request = buildRequest(model)
                    request.payMode = selectedMapping?.paymode
                    request.endPoint = selectedMapping?.endpoint
                    request.binUpdateFlag = true
                    request.cardBean?.cardType = cardTypeCode
                    sendCardPayment(request, selectedMapping)
                }
                // onCardInfoReceived sets cardRecognized along with binLookedUp, so the
                // direct-send path also reaches this branch. There fetchCardInfo returns at once,
                // because binLookedUp is true, and no second lookup starts.
                if (cardRecognized) {
                    if (!validateForm()) return@setOnClickListener
                    (activity as SabPaisaActivity).showLoader()
                    fetchCardInfo(model, buildRequest(model), true)
                } else {
                    // The activity answers through onCardInfoReceived, which then enables the
                    // button for a later tap.
                    submitCardNumber(pendingRequest)
                }
            }
        }
    }

    // ─── BIN lookup & card recognition ──────────────────────────────

    /** Fetches card brand info from the BIN lookup API. */
    private fun fetchCardInfo(
        model: PaymentDetailsModel?,
        request: CreditCardRequest?,
        autoSubmit: Boolean,
    ) {
        // Only one lookup path per card number: after onCardInfoReceived this method does nothing
        // until the number changes.
        if (!binLookedUp) {
            // Without a repository the call returns quietly and any loader already shown stays.
            val repo = (activity as FinalCheckOutPageActivity).getPaymentRepository() ?: return

            // The number is sent with its group spaces removed.
            repo.submitDebitCardInfo(
                DebitCreditCardInfoRequest(
                    cardNumberEditText?.text.toString().replace(" ", ""),
                    false,
                ),
                object : ResultCallback<DebitCreditCardInfoResponse> {
                    override fun onSuccess(response: DebitCreditCardInfoResponse) {
                        // An answer that comes after the user has left the screen is dropped.
                        if (activity == null) return
                        SabLogger.logDebug(Gson().toJson(response), true)
                        handleCardInfo(
                            debitCreditCardInfoResponse = response,
                            model = model,
                            submitRequest = autoSubmit,
                            request = request,
                        )
                    }

                    override fun onError(message: String?, exception: Throwable?) {
                        if (activity == null) return
                        (activity as SabPaisaActivity).hideLoader()
                        // Only the first matching case runs. An exception wins over a message; a
                        // message is shown only for auto-submit; an auto-submit with no message
                        // falls back to the activity lookup; a background lookup only refreshes
                        // the button.
                        when {
                            exception != null -> (activity as SabPaisaActivity).handleError(
                                activity!!, exception,
                            )
                            message != null && autoSubmit -> (activity as SabPaisaActivity).showMessageDialog(
                                "Error", message, false,
                            )
                            autoSubmit -> submitCardNumber(request)
                            validateForm() -> enableProceedButton()
                            else -> disableProceedButton()
                        }
                    }
                },
            )
        }
    }

    /**
     * Processes the BIN lookup response — determines which payment tab
     * to show (debit vs credit), whether the card type is supported,
     * and caches the selected ActiveMapping.
     */
    fun handleCardInfo(
        debitCreditCardInfoResponse: DebitCreditCardInfoResponse,
        model: PaymentDetailsModel?,
        submitRequest: Boolean,
        request: CreditCardRequest?,
    ) {
        // Check if card brand matches any supported type
        debitCreditCardInfoResponse.card_Brand?.let {
            // Reads the shared card type list that CardBrandsCallback fills, so a lookup that
            // answers before that list is filled finds no match and sets cardExists false.
            val matched = FinalCheckOutPageActivity
                .cardTypes()
                .any { it.cardType == debitCreditCardInfoResponse.card_Brand_Code }
            if (matched) {
                SabLogger.logDebug("xyz Exist ${debitCreditCardInfoResponse.card_Brand!!}", true)
                cardExists = true
            } else {
                cardExists = false
                SabLogger.logDebug("xyz Not Exists ${debitCreditCardInfoResponse.card_Brand!!}", true)
            }
            // A "Not found." detail returns before any tab, mapping or logo change, leaving the
            // earlier selection in place; the loader of an auto-submit is hidden.
            if (debitCreditCardInfoResponse.detail.equals("Not found.")) {
                cardExists = true
                cardRecognized = false
                (activity as SabPaisaActivity).hideLoader()
                return
            }
        }

        // Credit card branch
        if (debitCreditCardInfoResponse.card_Type_Code.equals("CC") &&
            !debitCreditCardInfoResponse.card_Brand_Code.equals("RuPay")
        ) {
            // Credit cards other than RuPay use pay mode id 2. Only the first mapping with that id
            // is checked, and an active value of null counts as active. The !! throws if model or
            // its activeMapping is null.
            val mappings = model?.activeMapping!!.filter { it?.paymode?.paymodeId == 2 }
            // For example, mappings [id 2 active false, id 2 active true] fail here, because only
            // index 0 is read.
            if (mappings.isNotEmpty() && mappings[0]?.paymode?.active != false) {
                cardErrorText?.visibility = View.GONE
                selectedMapping = mappings[0]
                selectCardTab(1)
                (activity as FinalCheckOutPageActivity).selectPayMode(2)
            } else {
                cardErrorText?.text = "We cannot process Credit Card."
                cardErrorText?.visibility = View.VISIBLE
                // Returning here skips the logo and any submission, so the loader of an
                // auto-submit is hidden; the visible error text then keeps validateForm false.
                (activity as SabPaisaActivity).hideLoader()
                return
            }
            // Debit card branch
        } else if (debitCreditCardInfoResponse.card_Type_Code.equals("DC") &&
            !debitCreditCardInfoResponse.card_Brand_Code.equals("RuPay")
        ) {
            // Debit cards other than RuPay use pay mode id 1, with the same first-mapping rule.
            val mappings = model?.activeMapping!!.filter { it?.paymode?.paymodeId == 1 }
            if (mappings.isNotEmpty() && mappings[0]?.paymode?.active != false) {
                cardErrorText?.visibility = View.GONE
                selectedMapping = mappings[0]
                selectCardTab(0)
                (activity as FinalCheckOutPageActivity).selectPayMode(1)
            } else {
                cardErrorText?.text = "We cannot process Debit Card."
                cardErrorText?.visibility = View.VISIBLE
                (activity as SabPaisaActivity).hideLoader()
                return
            }
            // Debit Rupay
        } else if (debitCreditCardInfoResponse.card_Type_Code.equals("DC") &&
            debitCreditCardInfoResponse.card_Brand_Code.equals("RuPay")
        ) {
            // RuPay debit cards use pay mode id 12 and the debit tab.
            val mappings = model?.activeMapping!!.filter { it?.paymode?.paymodeId == 12 }
            if (mappings.isNotEmpty() && mappings[0]?.paymode?.active != false) {
                cardErrorText?.visibility = View.GONE
                selectedMapping = mappings[0]
                selectCardTab(0)
                (activity as FinalCheckOutPageActivity).selectPayMode(12)
            } else {
                cardErrorText?.text = "We cannot process Rupay Debit Card."
                cardErrorText?.visibility = View.VISIBLE
                (activity as SabPaisaActivity).hideLoader()
                return
            }
            // Credit Rupay
        } else if (debitCreditCardInfoResponse.card_Type_Code.equals("CC") &&
            debitCreditCardInfoResponse.card_Brand_Code.equals("RuPay")
        ) {
            // RuPay credit cards use pay mode id 14 and the credit tab.
            val mappings = model?.activeMapping!!.filter { it?.paymode?.paymodeId == 14 }
            if (mappings.isNotEmpty() && mappings[0]?.paymode?.active != false) {
                cardErrorText?.visibility = View.GONE
                selectedMapping = mappings[0]
                selectCardTab(1)
                (activity as FinalCheckOutPageActivity).selectPayMode(14)
            } else {
                cardErrorText?.text = "We cannot process Rupay Credit Card."
                cardErrorText?.visibility = View.VISIBLE
                (activity as SabPaisaActivity).hideLoader()
                return
            }
        } else {
            // Any other type code, a null one included, clears the mapping, so a later request
            // carries no pay mode or endpoint.
            selectedMapping = null
        }

        // Called only to refresh the field backgrounds and the performance layout for the new
        // mapping; the result is not used.
        validateForm()

        // Sets cardRecognized from the brand name and keeps the request as pendingRequest.
        showCardBrandIcon(debitCreditCardInfoResponse, request)
        cardType = debitCreditCardInfoResponse.card_Brand_Code

        // An unlisted brand overrides the true that showCardBrandIcon set for a known logo.
        if (cardExists == false) cardRecognized = false

        // Auto-submit fills the request from the mapping chosen above; a null request skips
        // sending, and in that case no code here hides the loader.
        if (submitRequest) {
            request?.payMode = selectedMapping?.paymode
            request?.endPoint = selectedMapping?.endpoint
            request?.cardBean?.cardType = cardType
            if (cardExists == false && request != null) request.binUpdateFlag = true
            if (request != null) sendCardPayment(request, selectedMapping)
        }
    }

    /** Shows the logo of the recognized card brand and keeps the pending request. */
    private fun showCardBrandIcon(response: DebitCreditCardInfoResponse, request: CreditCardRequest?) {
        brandLogo?.visibility = View.VISIBLE
        val brand = response.card_Brand
        // Brand names match without regard to case; any name containing "star" gets the star logo,
        // and names that match nothing hide the logo and clear cardRecognized.
        val iconRes = when {
            brand.equals("visa", true) -> R.drawable.visa
            brand.equals("rupay", true) -> R.drawable.rupay
            brand.equals("amex", true) -> R.drawable.amex
            brand.equals("maestro", true) -> R.drawable.maestro
            brand.equals("mastercard", true) -> R.drawable.mastercard
            brand.equals("discover", true) -> R.drawable.discover
            brand.equals("unionpay", true) -> R.drawable.unionpay
            brand.equals("jcb", true) -> R.drawable.jcb
            brand != null && brand.contains("star", true) -> R.drawable.star
            else -> null
        }
        if (iconRes != null) {
            brandLogo?.setImageResource(iconRes)
            cardRecognized = true
        } else {
            cardRecognized = false
            brandLogo?.visibility = View.GONE
        }
        // Runs after the drawable is set, whether or not a brand matched; a null brand is passed
        // as the text "null".
        context?.let {
            PaymentHelper.loadCachedIcon(
                it,
                brandLogo,
                response.card_Brand?.lowercase(Locale.getDefault()).toString(),
            )
        }
        pendingRequest = request
    }

    /** Creates a CreditCardRequest from the current form state. */
    private fun buildRequest(model: PaymentDetailsModel): CreditCardRequest {
        // The expiry text must contain "/", or index 1 throws; the proceed paths run validateForm
        // first, which requires five characters.
        val month = expiryEditText?.text.toString().split("/")[0]
        val year = expiryEditText?.text.toString().split("/")[1]
        // The total is the activity's amount plus this fragment's donation, rounded to two
        // decimals: 99.994 becomes 9999.4, rounds to 9999 and gives 99.99. Both !! throw if either
        // value is null.
        val amount = (
            (FinalCheckOutPageActivity.amount!! + paymentDetails?.donationAmount!!) * 100
            ).roundToLong() / 100.0
        val dm = Resources.getSystem().displayMetrics
        // Fields joined with "|": two fixed values, the system screen height and width in pixels,
        // and the default time zone id.
        val screenInfo = "English|NA|${dm.heightPixels}|${dm.widthPixels}|${TimeZone.getDefault().id}"

        // Card number, holder name, CVV, month and year are each encrypted with encryptAes and
        // stripped of newlines; the card type stays plain.
        return CreditCardRequest(
            model.clientId?.toLong(),
            amount,
            null,
            model.clientTxnid,
            model.clientName,
            model.clientCode,
            model.requestAmount,
            model.payerEmail,
            model.payerMobNumber,
            model.amountType,
            null,
            null,
            GatewayActivity.deviceId,
            "Android",
            CardBean(
                PaymentHelper.encryptAes(
                    cardNumberEditText?.text.toString().replace(" ", ""),
                )?.replace("\n", ""),
                PaymentHelper.encryptAes(cardHolderEditText?.text.toString())?.replace("\n", ""),
                PaymentHelper.encryptAes(cvvEditText?.text.toString())?.replace("\n", ""),
                cardType,
                PaymentHelper.encryptAes(month)?.replace("\n", ""),
                PaymentHelper.encryptAes(year)?.replace("\n", ""),
            ),
            false,
            model.donationAmount,
            screenInfo,
        )
    }

    /** Hands the card number and this listener to the activity for a card info lookup. */
    private fun submitCardNumber(request: CreditCardRequest?) {
        (activity as SabPaisaActivity).requestCardInfo(cardNumberEditText?.text.toString(), this)
    }

    /** Sends a completed CreditCardRequest to the payment repository. */
    private fun sendCardPayment(
        creditCardRequest: CreditCardRequest,
        selectedMapping: ActiveMapping?,
    ) {
        // Without a repository the method returns and no callback will hide the loader.
        val repo = (activity as FinalCheckOutPageActivity).getPaymentRepository() ?: return
        repo.sendCreditCardPayment(
            creditCardRequest,
            object : ResultCallback<CreditCardResponse> {
                override fun onSuccess(response: CreditCardResponse) {
                    // The bank page opens only for a non-empty URL; the loader is hidden either
                    // way. Without a pay mode the page is opened with request code 0.
                    if (response.bankUrl?.isNotEmpty() == true) {
                        (activity as FinalCheckOutPageActivity).openBankPage(
                            response.bankUrl,
                            creditCardRequest.payMode?.paymodeId ?: 0,
                            selectedMapping,
                        )
                    }
                    (activity as SabPaisaActivity).hideLoader()
                }

                override fun onError(message: String?, exception: Throwable?) {
                    // An exception and a non-empty message can both be shown for one failure; the
                    // loader is hidden after both.
                    exception?.let {
                        (activity as SabPaisaActivity).handleError(
                            activity!!, exception,
                        )
                    }
                    if (message != null && message.isNotEmpty()) {
                        (activity as SabPaisaActivity).showMessageDialog("Error", message, false)
                    }
                    (activity as SabPaisaActivity).hideLoader()
                }
            },
        )
    }

    // ─── Tab selection ──────────────────────────────────────────────

    /**
     * Switches the active payment tab (Debit = 0, Credit = 1).
     * Resets the tabs while the card number is still too short.
     */
    private fun selectCardTab(index: Int) {
        // Text of 14 characters or fewer, spaces included, clears the tabs instead of selecting
        // one, and selectedTab keeps its old value.
        if (cardNumberEditText?.text?.length!! <= 14) {
            resetFormState()
            return
        }
        if (index == 1) {
            // Credit tab
            creditTabIndicator?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.tabIndicator))
            debitTabIndicator?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), android.R.color.transparent),
            )
            creditTabText?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.tab_check),
                null,
                null,
                null,
            )
            creditTabText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.selectedTabText))
            creditTabText?.typeface = FontUtils.getSelectedTypeface(context)
            debitTabText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.tabText))
            debitTabText?.typeface = FontUtils.getDefaultTypeface(context)
            debitTabText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            // Debit tab
            debitTabIndicator?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.tabIndicator))
            creditTabIndicator?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), android.R.color.transparent),
            )
            debitTabText?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.tab_check),
                null,
                null,
                null,
            )
            creditTabText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            creditTabText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.tabText))
            creditTabText?.typeface = FontUtils.getDefaultTypeface(context)
            debitTabText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.selectedTabText))
            debitTabText?.typeface = FontUtils.getSelectedTypeface(context)
        }
        // Recorded only after a tab was actually highlighted.
        selectedTab = index
    }

    // ─── Helpers ────────────────────────────────────────────────────

    /** Disables the proceed button and resets the label. */
    private fun disableProceedButton() {
        proceedButton?.alpha = 0.5f
        proceedButton?.isEnabled = false
        // The proceed label is formatted with an empty amount while the button is disabled.
        proceedButton?.text = String.format(getString(R.string.proceed), "")
    }

    /** Enables the proceed button and shows the formatted amount. */
    private fun enableProceedButton() {
        proceedButton?.alpha = 1.0f
        proceedButton?.isEnabled = true
        // The label shows the activity's amount text in parentheses after a currency sign.
        proceedButton?.text = String.format(
            getString(R.string.proceed),
            "(\u20b9${(activity as FinalCheckOutPageActivity).getAmountView()?.text})",
        )
    }

    /** Marks an input field as invalid. */
    private fun showFieldError(editText: EditText?) {
        editText?.setBackgroundResource(R.drawable.input_error_background)
        // Setting a background drawable can replace the view's padding, so the padding is set
        // again from the shared dimension.
        context?.resources?.let {
            val padding = it.getDimension(R.dimen.fieldPadding).toInt()
            editText?.setPadding(padding, padding, padding, padding)
        }
    }

    /** Restores the normal background of an input field. */
    private fun setNormalBackground(editText: EditText?) {
        editText?.setBackgroundResource(R.drawable.input_background)
        context?.resources?.let {
            val padding = it.getDimension(R.dimen.fieldPadding).toInt()
            editText?.setPadding(padding, padding, padding, padding)
        }
    }

    // ─── Validation logic ───────────────────────────────────────────

    /**
     * Validates all form fields and highlights the invalid ones.
     * Returns true if the form can be submitted.
     */
    fun validateForm(): Boolean {
        // Checks every field, so each one is highlighted even after an earlier one fails; a valid
        // holder name returns this value, and any other path returns false.
        var overallValid: Boolean

        // ── Card number and performance flag ──
        // 15 to 19 digits pass; the group spaces are not counted.
        if (cardNumberEditText?.text.toString().replace(" ", "").length !in 15..19) {
            performanceLayout?.visibility = View.GONE
            overallValid = false
        } else {
            // A valid number still fails when the chosen pay mode has performanceFlag set; the
            // performance layout is then shown instead.
            if (selectedMapping?.paymode?.performanceFlag != true) {
                performanceLayout?.visibility = View.GONE
                overallValid = true
            } else {
                performanceLayout?.visibility = View.VISIBLE
                overallValid = false
            }
        }

        // ── Expiry date validation (MM/YY) ──
        if (expiryEditText?.text?.isNotEmpty() == true && expiryEditText?.text?.length == 5) {
            // Reached only for five-character expiry text such as "08/27"; shorter or longer text
            // skips the CVV and name checks.
            setNormalBackground(expiryEditText)
            val month = expiryEditText?.text.toString().split("/")[0]
            val year = expiryEditText?.text.toString().split("/")[1]
            // A visible card error from handleCardInfo keeps the form invalid even when all fields
            // pass.
            if (cardErrorText?.visibility == View.VISIBLE) {
                overallValid = false
            }
            // The field is flagged when isNotExpired returns false and accepted when it returns true.
            // month.toInt() throws on non-digit text.
            if (expiryEditText?.text.toString().isNotEmpty() &&
                !ExpiryDateValidator.isNotExpired(month.toInt(), year.toInt())
            ) {
                showFieldError(expiryEditText)
                overallValid = false
            } else {
                setNormalBackground(expiryEditText)
            }

            // ── CVV validation ──
            if (cvvEditText?.text.toString().isNotEmpty()) {
                // Three or four characters pass; four-digit codes are printed on some cards.
                if (cvvEditText?.text.toString().length in 3..4) {
                    setNormalBackground(cvvEditText)
                } else {
                    showFieldError(cvvEditText)
                    overallValid = false
                }
            } else {
                // An empty CVV makes the form invalid but is not highlighted.
                overallValid = false
            }

            // ── Card holder name validation ──
            if (cardHolderEditText?.text.toString().trim().isNotEmpty() &&
                cardHolderEditText?.text.toString().trim().length >= 2
            ) {
                setNormalBackground(cardHolderEditText)
                // A trimmed name of two or more characters passes; "a " trims to "a" and fails.
                return overallValid
            }
            showFieldError(cardHolderEditText)
            return false
        }
        // Incomplete expiry text is highlighted only when something has been typed.
        if (expiryEditText?.text?.isNotEmpty() == true) {
            showFieldError(expiryEditText)
        }
        return false
    }

    /** Clears the tab selection and hides the brand logo. */
    fun resetFormState() {
        // Only view state changes: selectedMapping, selectedTab and the flags keep their values,
        // and the tab text colors are left as they are.
        debitTabIndicator?.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        creditTabIndicator?.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        debitTabText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        creditTabText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        creditTabText?.typeface = FontUtils.getDefaultTypeface(context)
        debitTabText?.typeface = FontUtils.getDefaultTypeface(context)
        brandLogo?.visibility = View.GONE
    }

    /** Loads supported card brands from the API and caches them. */
    private fun loadCardBrands() {
        // Runs on every onCreateView, refreshing the shared brand list each time the view is
        // built.
        val repo = (activity as FinalCheckOutPageActivity).getPaymentRepository() ?: return
        repo.fetchCardBrands(CardBrandsCallback())
    }

    /** Callback for the card brands response. */
    class CardBrandsCallback : ResultCallback<CardBrands> {
        override fun onSuccess(response: CardBrands) {
            SabLogger.logDebug(Gson().toJson(response), true)
            // The shared static list is cleared before refilling, so the list holds only the
            // brands of the latest response.
            FinalCheckOutPageActivity.cardTypes().clear()
            var position = 0
            // Each brand keeps its code, logo URL and its position in the response; the !! throws
            // if the list is null.
            for (brand in response.cardBrands!!) {
                FinalCheckOutPageActivity.cardTypes().add(
                    CardTypeModel(
                        brand.card_brand_code,
                        null,
                        null,
                        0,
                        position++,
                        brand.logo_url,
                    )
                )
            }
        }

        /**
         * A failure leaves the shared list as it was.
         */
        override fun onError(message: String?, exception: Throwable?) {}
    }

    // ─── CardInfoListener ──────────────────────────────────────────

    /** Receives the card info looked up for the entered card number. */
    override fun onCardInfoReceived(debitCreditCardInfoResponse: DebitCreditCardInfoResponse) {
        // handleCardInfo runs without auto-submit, so nothing is sent here; with no payment
        // details it is skipped, but the flags below are still set.
        paymentDetails?.let {
            val request = buildRequest(it)
            request.binUpdateFlag = true
            handleCardInfo(debitCreditCardInfoResponse, it, false, request)
        }
        cardTypeCode = debitCreditCardInfoResponse.card_Brand_Code.toString()
        // Overrides any false value handleCardInfo left, so the next proceed tap takes the
        // direct-send path.
        cardRecognized = true
        // Setting this stops later BIN lookups from fetchCardInfo until the card number changes.
        binLookedUp = true
        // Enables the button without running validateForm first.
        enableProceedButton()
    }

    // ─── Lifecycle ─────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the details under the key that newInstance used; without arguments paymentDetails
        // stays null.
        arguments?.let {
            paymentDetails = it.getParcelable("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.card_payment_fragment, container, false)
        // initViews must run first, because setupListeners attaches handlers to the views it
        // finds.
        initViews(view)
        setupListeners(paymentDetails)
        resetFormState()
        loadCardBrands()
        return view
    }

    override fun onDestroyView() {
        // A lookup still waiting for its delay would run without the view and the activity.
        handler.removeCallbacks(cardCheckTask)
        super.onDestroyView()
    }
}
