/*
 * Base of every SDK screen. It reads the payment details from the intent, owns the progress,
 * loader and message dialogs, and runs the card lookup and status check through activity-scoped
 * view models. Final codes 902, 903 and 905 travel down the stack: each screen that receives one
 * finishes with the same code and data, until the merchant app gets it. All dialogs go through
 * show, which refuses once the screen is finishing.
 */
package com.sabpaisa.gateway.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.callback.ResultCallback
import app.payment.PaymentRepository
import app.payment.PaymentViewModel
import callback.CardInfoListener
import callback.SelectionCallback
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import dialog.CenteredDialogFragment
import dialog.FailureDialogFragment
import dialog.LoadingDialogFragment
import dialog.MessageDialogFragment
import dialog.TextLoadingDialogFragment

/** Base of the SDK's screens: dialogs, view models, the payment details and the result hand-back. */
open class SabPaisaActivity : AppCompatActivity() {
    /**
     * Read from the intent in onCreate. Subclasses replace it after the gateway reply or a
     * restart.
     */
    protected var details: PaymentDetailsModel? = null
    /**
     * Non-null only while its dialog is shown, so repeated showProgress calls do not stack
     * dialogs. loader follows the same rule.
     */
    private var progress: DialogFragment? = null
    private var loader: DialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        details = intent.getParcelableExtra(EXTRA_DETAILS)
    }

    fun getPaymentDetails(): PaymentDetailsModel? = details

    /**
     * Scoped to this activity, so calls return the same instance across configuration changes.
     */
    fun getPaymentRepository(): PaymentRepository? = ViewModelProvider(this).get(PaymentRepository::class.java)

    fun getPaymentViewModel(): PaymentViewModel? = ViewModelProvider(this).get(PaymentViewModel::class.java)

    fun showProgress() {
        // takeIf leaves the field null when show refused, so a later call can try again.
        if (progress == null) progress = TextLoadingDialogFragment.factory.create("Please wait...").takeIf { show(it) }
    }

    fun hideProgress() {
        // Works even after the state was saved. Hiding twice does nothing, because the field is
        // cleared.
        progress?.dismissAllowingStateLoss()
        progress = null
    }

    fun showLoader() {
        if (loader == null) loader = LoadingDialogFragment.factory.create().takeIf { show(it) }
    }

    fun hideLoader() {
        loader?.dismissAllowingStateLoss()
        loader = null
    }

    /** A closable message also closes this screen when it is confirmed. */
    fun showMessageDialog(title: String?, message: String?, closable: Boolean) {
        show(MessageDialogFragment.factory.create(object : SelectionCallback {
            override fun onSelection() {
                if (closable) finish()
            }
        }, title, message, closable))
    }

    fun handleError(activity: Activity, throwable: Throwable) {
        // Not closable, so the current screen stays open after an error.
        showMessageDialog("Error", throwable.message ?: throwable.toString(), false)
    }

    fun showHelp() {
        show(CenteredDialogFragment.factory.create())
    }

    /** Failure screen; its button starts the payment again on the options screen with the same details. */
    fun showFailureScreen(activity: Activity, details: PaymentDetailsModel?, extras: Bundle?) {
        hideProgress()
        hideLoader()
        // lateinit lets the callback reach its own dialog, which is assigned only after the
        // callback is built.
        lateinit var failure: DialogFragment
        failure = FailureDialogFragment.factory.create(object : SelectionCallback {
            override fun onSelection() {
                failure.dismissAllowingStateLoss()
                // CLEAR_TOP with SINGLE_TOP finishes the screens above an existing options screen
                // and hands it this intent through onNewIntent.
                val restart = Intent(activity, CheckoutPaymentInformationActivity::class.java)
                    .putExtra(EXTRA_DETAILS, details)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Extras are added after the details, so an extras entry under EXTRA_DETAILS would
                // replace them.
                extras?.let { restart.putExtras(it) }
                activity.startActivity(restart)
            }
        })
        show(failure)
    }

    fun requestCardInfo(cardNumber: String, listener: CardInfoListener) {
        showLoader()
        // Spaces from the formatted field are removed, so "4111 1111 1111 1111" is sent as 16
        // digits.
        getPaymentRepository()?.submitDebitCardInfo(
            DebitCreditCardInfoRequest(cardNumber.replace(" ", ""), false),
            object : ResultCallback<DebitCreditCardInfoResponse> {
                override fun onSuccess(response: DebitCreditCardInfoResponse) {
                    hideLoader()
                    listener.onCardInfoReceived(response)
                }

                override fun onError(message: String?, throwable: Throwable?) {
                    hideLoader()
                    if (throwable != null) handleError(this@SabPaisaActivity, throwable)
                    else showMessageDialog("Error", message, false)
                }
            })
    }

    /** Asks the gateway for the transaction's status and ends the flow on a final one. */
    fun checkTransactionStatus(details: PaymentDetailsModel?, activity: SabPaisaActivity) {
        activity.showLoader()
        getPaymentViewModel()?.checkPaymentStatus(
            PaymentStatusModel(details?.clientCode, details?.clientTxnid),
            object : ResultCallback<PaymentStatusResponseModel> {
                override fun onSuccess(response: PaymentStatusResponseModel) {
                    activity.hideLoader()
                    val gson = Gson()
                    // The JSON round trip copies the fields whose names match into the model the
                    // merchant reads.
                    val model = gson.fromJson(gson.toJson(response), TransactionResponsesModel::class.java)
                    // Only SUCCESS and FAILED end the flow. Any other status is shown, and the
                    // screen stays open.
                    when (response.status) {
                        "SUCCESS" -> finishWithResult(activity, 902, null, model)
                        "FAILED" -> finishWithResult(activity, 903, null, model)
                        else -> activity.showMessageDialog("Payment status", response.status, false)
                    }
                }

                override fun onError(message: String?, throwable: Throwable?) {
                    activity.hideLoader()
                    if (throwable != null) activity.handleError(activity, throwable)
                    else activity.showMessageDialog("Error", message, false)
                }
            })
    }

    fun finishWithResult(activity: Activity, resultCode: Int, intent: Intent?, responseModel: TransactionResponsesModel?) {
        // A given intent keeps its extras; the model is added under EXTRA_RESPONSE.
        val data = intent ?: Intent()
        if (responseModel != null) data.putExtra(EXTRA_RESPONSE, responseModel)
        activity.setResult(resultCode, data)
        activity.finish()
    }

    /** A final result from a screen above is handed on towards the merchant app. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: WebViewActivity ends with 902, so FinalCheckOutPageActivity and then the
        // options screen finish with 902 too. A cancel leaves this screen open.
        if (resultCode == 902 || resultCode == 903 || resultCode == 905) finishWithResult(this, resultCode, data, null)
    }

    private fun show(dialog: DialogFragment): Boolean {
        // Returning false tells callers that nothing was shown; the takeIf calls above rely on it.
        if (isFinishing || isDestroyed) return false
        // commitAllowingStateLoss lets a dialog appear even after onSaveInstanceState. The tag is
        // the dialog's class name.
        supportFragmentManager.beginTransaction().add(dialog, dialog.javaClass.simpleName).commitAllowingStateLoss()
        return true
    }

    companion object {
        const val EXTRA_DETAILS = "client_details"
        const val EXTRA_RESPONSE = "TransactionResponsesModel"
    }
}
