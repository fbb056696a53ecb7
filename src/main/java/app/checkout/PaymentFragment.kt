/*
 * Shows a list of payment endpoints, sends the chosen one to the gateway, and follows the bank
 * page in an embedded WebView until a QR image or the callback URL appears. onCreate reads the
 * details that create stored in the arguments. onCreateView then binds the views before
 * setupContent wires them, because setupContent uses the bound fields. A tap leads to
 * submitPayment, whose success callback calls loadBankPage. Each finished page and a ten-second
 * timer both call handlePageUrl, which may show the QR image and set the activity result, and the
 * pageLoaded flag is shared between the WebView client and that timer.
 */
package app.checkout

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel

import app.payment.ui.WalletEndpointAdapter
import app.callback.ResultCallback
import app.R
import app.payment2.PaymentHelper
import app.payment2.SabLogger

import java.util.ArrayList
import java.util.stream.Collectors

class PaymentFragment : Fragment() {

    /**
     * Read from the "client_details" argument; it stays null when the fragment has no arguments,
     * and submitPayment then returns early.
     */
    private var paymentDetails: PaymentDetailsModel? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: WalletEndpointAdapter? = null
    private var qrContainer: ConstraintLayout? = null
    private var lottieView: LottieAnimationView? = null
    private var qrImage: ImageView? = null
    private var webView: WebView? = null
    private var backButton: Button? = null
    private var statusText: TextView? = null

    /**
     * Set by onPageFinished and read by the delayed check in scheduleForceLoad, so the forced page
     * scan runs only when no page has finished within the delay.
     */
    private var pageLoaded = false
    /**
     * Filled by setupContent; the adapter's click handler and the QR container listeners both
     * index into this filtered list.
     */
    private var activeMappings = ArrayList<ActiveMapping>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentDetails = it.getParcelable("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.payment_fragment, container, false)

        bindViews(view)
        setupContent(paymentDetails)

        return view
    }

    companion object {
        /**
         * Stores the details under the same key that onCreate reads, so the fragment gets them
         * back from its arguments when it is recreated.
         */
        fun create(clientDetails: PaymentDetailsModel?): PaymentFragment {
            val fragment = PaymentFragment()
            val args = Bundle().apply {
                putParcelable("client_details", clientDetails)
            }
            fragment.arguments = args
            return fragment
        }
    }


	private fun bindViews(view: View) {
		recyclerView = view.findViewById(R.id.recyclerView)
		qrContainer = view.findViewById(R.id.qrContainer)
		statusText = view.findViewById(R.id.statusText)
		lottieView = view.findViewById(R.id.lottieView)
		backButton = view.findViewById(R.id.backButton)
		webView = view.findViewById(R.id.webView)
		qrImage = view.findViewById(R.id.qrImage)

		// Loads the animation from the app assets; a progress of 0.3 sets the first shown frame at
		// 30 percent of the clip.
		lottieView?.setAnimation("qrcode_lottie.json")
		lottieView?.repeatCount = 100
		lottieView?.speed = 1f
		lottieView?.progress = 0.3f
	}

    private fun setupContent(clientDetails: PaymentDetailsModel?) {
        // The cast requires the host to be FinalCheckOutPageActivity; any other host throws
        // ClassCastException on click.
        backButton?.setOnClickListener { (activity as FinalCheckOutPageActivity).onBackPressed() }

        // Only mappings with paymode id 8 are offered
        activeMappings = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Streams need API level 24, so older devices take the loop below; both branches keep
            // the entries whose paymode id is 8, in list order.
            clientDetails?.activeMapping?.stream()?.filter { it != null && it.paymode?.paymodeId == 8 }?.collect(Collectors.toList()) as ArrayList<ActiveMapping>
        } else {
            val mappings = ArrayList<ActiveMapping>()
            for (activeMapping in clientDetails?.activeMapping!!) {
                if (activeMapping != null && activeMapping.paymode?.paymodeId == 8) {
                    mappings.add(activeMapping)
                }
            }
            mappings
        }

        // The handler reads the clicked view's tag as a decimal index, so a tag of "2" submits the
        // third filtered mapping.
        adapter = WalletEndpointAdapter(activeMappings) { v ->
            val index = v.tag.toString().toInt()
            val mapping = activeMappings[index]
            submitPayment(mapping)
        }

        // With four columns, six mappings lay out as one full row of four and a second row of two.
        recyclerView?.layoutManager = GridLayoutManager(activity, 4)
        recyclerView?.adapter = adapter

        // Submits the first filtered mapping and starts the animation; this relies on
        // activeMappings holding at least one entry.
        qrContainer?.setOnClickListener { v: View? ->
            submitPayment(activeMappings[0])
            statusText?.text = context?.getString(R.string.qrProgressMessage)
            lottieView?.playAnimation()
        }

        // Submits the same first mapping, but leaves the status text and animation unchanged.
        lottieView?.setOnClickListener { v -> submitPayment(activeMappings[0]) }
    }

	private fun submitPayment(mapping: ActiveMapping) {
		// The list is hidden before the null check, so a tap without details still hides the
		// endpoints.
		statusText?.visibility = View.VISIBLE
		recyclerView?.visibility = View.GONE

        val details = paymentDetails ?: return
        // If the repository or the request is null, nothing is sent, and the status text stays
        // shown with the list hidden.
        val repository = (activity as FinalCheckOutPageActivity).getPaymentRepository()
        val request = repository?.createCreditCardRequest(details, mapping)


        request?.let {
            repository?.sendQrPayment(it, object : ResultCallback<CreditCardResponse> {
                override fun onSuccess(data: CreditCardResponse) {
                    val bankUrl = data.bankUrl
                    // Only a non-empty bank URL opens the WebView; a null or empty one leaves the
                    // screen unchanged.
                    if (bankUrl != null && bankUrl.length > 0) {
                        loadBankPage(bankUrl)
                    }
                }

                override fun onError(errorMessage: String?, throwable: Throwable?) {
                    // A non-empty message goes to a dialog; a null or empty one shows the failure
                    // screen with the current details instead.
                    lottieView?.pauseAnimation()
                    // The user may have left the screen by now; then there is no activity to tell.
                    if (errorMessage != null && errorMessage.length > 0) {
                        (activity as? SabPaisaActivity)
                            ?.showMessageDialog("Error", errorMessage, false)
                    } else {
                        val sabPaisaActivity = activity as? SabPaisaActivity
                        sabPaisaActivity?.showFailureScreen(
                            activity!!,
                            paymentDetails,
                            null
                        )
                    }
                }
            })
        }
    }

    private fun displayQRCode(imageView: ImageView, qrCode: String) {
        if (qrCode.isNotEmpty()) {
            // If the decoded bytes are not an image, decodeByteArray returns null and the image
            // view is cleared.
            val decodedString = Base64.decode(qrCode, Base64.DEFAULT)
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            imageView.setImageBitmap(decodedByte)

            // Hides the animation and collapses and disables the QR container at 10 pixels high,
            // so a tap on it cannot resubmit once the code is shown.
            lottieView?.alpha = 0f
            qrImage?.visibility = View.VISIBLE
            qrImage?.alpha = 1f
            qrContainer?.alpha = 0f
            qrContainer?.isEnabled = false
            qrContainer?.layoutParams?.height = 10
            statusText?.text = "Scan QR Code"
        }
    }

	fun loadBankPage(bankUrl: String) {
		// JavaScript must stay enabled because handlePageUrl reads the page through
		// evaluateJavascript; with caching off, each load fetches the page again.
		webView?.settings?.apply {
			javaScriptEnabled = true
			builtInZoomControls = true
			loadsImagesAutomatically = true
			setSupportZoom(true)
			domStorageEnabled = true
			loadWithOverviewMode = true
			useWideViewPort = true
			cacheMode = WebSettings.LOAD_NO_CACHE
			setSupportMultipleWindows(true)
			javaScriptCanOpenWindowsAutomatically = true
		}

		// The client is installed before loadUrl, so the first page's finish event reaches
		// handlePageUrl.
		webView?.webViewClient = object : WebViewClient() {
			// Keeps every navigation inside this WebView by loading the URL itself and returning
			// true; the String overload below serves platforms before API 24, which call the older
			// method.
			override fun shouldOverrideUrlLoading(
				view: WebView?,
				request: WebResourceRequest?
			): Boolean {
				SabLogger.logWebView("URl: " + request?.url)
				view?.loadUrl(request?.url.toString())
				return true
			}

			override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
				SabLogger.logWebView("URl: $url")
				view.loadUrl(url)
				return true
			}

			override fun onLoadResource(view: WebView?, resourceUrl: String?) {
				SabLogger.logWebView("Load Resource: $resourceUrl")
			}

			// Runs for each finished page, so every redirect step is scanned for a QR image and
			// checked against the callback URL.
			override fun onPageFinished(view: WebView?, resourceUrl: String) {
				pageLoaded = true
				SabLogger.logWebView("ON Page Finished: $resourceUrl")
				handlePageUrl(view, resourceUrl)
			}
		}
		webView?.loadUrl(bankUrl)

		scheduleForceLoad()
	}

	// Inspects the page anyway if it has not finished loading within 10 seconds
	private fun scheduleForceLoad() {
		// Posted to the main looper because evaluateJavascript must be called on the UI thread;
		// 10000 ms is ten seconds after loadBankPage.
		Handler(Looper.getMainLooper()).postDelayed({
			if (!pageLoaded) {
				handlePageUrl(webView, "Force url")
			}
		}, 10000)
	}

	// Shows a base64 QR image found in the page and finishes once the callback URL is reached
	fun handlePageUrl(view: WebView?, url: String) {
		try {
			view?.evaluateJavascript(
				"document.documentElement.outerHTML",
				ValueCallback<String> { html: String? ->
					SabLogger.logWebView("Evaluating Javascript: $url")

					val unescapedHtml = html!!.replace("\\u003C", "<")


					if (unescapedHtml.contains("base64,")) {
						// Takes the text after the first "base64," up to the next double-quote
						// character, so only the first embedded image is used.
						val encodedBase64Image = unescapedHtml.split("base64,")[1].split("\"")[0]
						SabLogger.logDebug("HTMl...........$encodedBase64Image", false)
						qrImage?.let { displayQRCode(it, encodedBase64Image) }
					}
				})

			// This check runs right after the script is queued, without waiting for its result.
			if (url.startsWith(SabPaisaGateway.getCallbackUrl())) {
				val transactionResponsesModel: TransactionResponsesModel? = PaymentHelper.fetchTransaction(url, activity as FinalCheckOutPageActivity)
				val resultIntent = Intent()
				resultIntent.putExtra(
					"TransactionResponsesModel",
					transactionResponsesModel
				)
				// "FAILED", any other status and a null model all set code 903 and finish; only
				// "SUCCESS" with a model goes through finishWithResult with 902, so "PENDING", for
				// example, takes the last branch.
				if (transactionResponsesModel?.status == "FAILED") {
					(activity as FinalCheckOutPageActivity).setResult(903, resultIntent)
					(activity as FinalCheckOutPageActivity).finish()
				} else if (transactionResponsesModel?.status == "SUCCESS") {
					val checkOutActivity = activity as FinalCheckOutPageActivity
					if (transactionResponsesModel != null) {
						checkOutActivity.finishWithResult(checkOutActivity, 902, resultIntent, transactionResponsesModel)
					}
				} else {
					(activity as FinalCheckOutPageActivity).setResult(903, resultIntent)
					(activity as FinalCheckOutPageActivity).finish()
				}
			}
		} catch (e: Exception) {
			// Exceptions thrown here, such as a ClassCastException from the casts above, are
			// printed and otherwise ignored, and the screen is left as it is.
			e.printStackTrace()
		}
	}
}
