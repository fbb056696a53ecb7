/*
 * Helpers for a checkout flow that read their configuration from SabPaisaGateway's static fields:
 * they turn an encrypted gateway redirect URL into a TransactionResponsesModel, encrypt the
 * outgoing request string, work out convenience and endpoint fees with GST, and load cached icons.
 * handleResponse drives fetchTransaction, then parseResponse, then decryptAes, and routes the
 * parsed status to the WebViewActivity callbacks. buildPaymentParams reads merchant extras from a
 * Bundle and builds a query string that encryptAes encrypts with the gateway key and IV. It also
 * pushes the gateway's URLs into RetrofitClients, so the gateway's key, IV and URL fields must be
 * set before it is called. Both fee methods round each charge with roundUpToCents before adding it
 * to the next.
 */
package app.payment2

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import app.network.RetrofitClients
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.WebViewActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.FeeList
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import com.google.gson.Gson
import java.io.File
import java.math.BigDecimal
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Singleton object. Default key and IV arguments are evaluated on each call, so they pick up
 * whatever SabPaisaGateway holds at that moment.
 */
object PaymentHelper {

    // Card number prefix patterns
    private val cardPatterns = ArrayList<String>()

    init {
        cardPatterns.add("^4[0-9]{6,}$")
        cardPatterns.add("^5[1-5][0-9]{5,}$")
        cardPatterns.add("^3[47][0-9]{5,}$")
        cardPatterns.add("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$")
        cardPatterns.add("^6(?:011|5[0-9]{2})[0-9]{3,}$")
        cardPatterns.add("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$")
    }

    /**
     * Uses the default "encResponse=" marker and the gateway key and IV, so the result depends
     * only on url.
     */
    fun fetchTransaction(url: String, context: FinalCheckOutPageActivity?): TransactionResponsesModel? {
        return parseResponse(url)
    }

    /**
     * splitWith takes the place of the "encResponse=" marker, for redirect URLs where the
     * ciphertext follows a different parameter name.
     */
    fun fetchTransactionSplit(url: String, splitWith: String): TransactionResponsesModel? {
        return parseResponse(url, splitWith)
    }

    /**
     * The !! defaults throw a NullPointerException at call time if the gateway key or IV is unset,
     * before any check on url.
     */
    private fun parseResponse(
        url: String,
        prefix: String = "encResponse=",
        key: String = SabPaisaGateway.aesApiKey!!,
        iv: String = SabPaisaGateway.aesApiIv!!,
    ): TransactionResponsesModel? {
        // A URL without the marker yields null, and handleResponse treats that as a failed
        // payment.
        if (url.contains(prefix)) {
            // limit = 2 splits only at the first marker, so any later copy of it stays inside
            // split[1].
            val split = url.split(prefix, limit = 2)
            // The ciphertext runs up to the next '&'. For example, "cb?encResponse=ab%2Bcd&x=1"
            // gives "ab%2Bcd".
            val afterQuery = split[1].split("&")[0]
            println(afterQuery)
            // Only the escaped '+' is restored, so "ab%2Bcd" becomes "ab+cd". Other percent
            // escapes are passed to the Base64 decoder unchanged.
            val enc = afterQuery.replace("%2B", "+")
            // Anything from the first ':' onward is dropped before decryption.
            val cipherText = if (enc.contains(":")) enc.split(":")[0] else enc
            SabLogger.logDebug("URL_TODECRYPT $url", true)
            // A failed decryption makes the whole parse return null.
            val decrypted = decryptAes(cipherText, key, iv) ?: return null
            // The plaintext is parsed as "k=v&k=v" pairs, each split at its first '='. A pair with
            // no '=' maps to an empty value, and for a repeated key associate keeps the last
            // value. Gson turns the map into a JSON object, so "status=SUCCESS&amount=10" becomes
            // {"status":"SUCCESS","amount":"10"} before it is bound to the model.
            val fields = Gson().toJsonTree(decrypted.split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") })
            SabLogger.logDebug("decrypted response >>>>>>>>>>>>>>>>>>>>>>>>\n$fields")
            return Gson().fromJson(fields, TransactionResponsesModel::class.java)
        }
        return null
    }

    /**
     * The key and IV are the UTF-8 bytes of the strings, so AES needs a 16, 24 or 32 byte key and
     * a 16 byte IV. Any failure, including a bad length, bad Base64, bad padding or a wrong key,
     * is caught, and the method returns null after printing the stack trace.
     */
    fun decryptAes(encryptedData: String?, key: String, initVector: String): String? {
        try {
            val ivParameterSpec = IvParameterSpec(initVector.toByteArray(Charset.forName("UTF-8")))
            val secretKeySpec = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            // The input is Base64-decoded with Android's DEFAULT flags first, and CBC with PKCS5
            // padding then removes the padding from the final block.
            val decryptedBytes = cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT))
            return String(decryptedBytes, Charsets.UTF_8)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * This is the reverse of decryptAes and uses the same key and IV derivation. A null key or IV
     * makes the spec constructors throw inside the try, so the method returns null.
     */
    fun encryptAes(
        value: String,
        key: String? = SabPaisaGateway.aesApiKey,
        iv: String? = SabPaisaGateway.aesApiIv,
    ): String? {
        try {
            val ivParameterSpec = IvParameterSpec(
                iv?.toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                )
            )

            val secretKeySpec =
                SecretKeySpec(key?.toByteArray(Charset.forName("UTF-8")), "AES")

            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)

            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // From API 26 the JDK encoder is used. Older devices fall back to
            // Base64Utils.encodeBase64.
            val enc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String(java.util.Base64.getEncoder().encode(encrypted), Charsets.UTF_8)
            } else {
                Base64Utils.encodeBase64(encrypted)
            }
            return enc
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * The fee is the rounded convenience charge plus its GST, rounded again, plus the rounded
     * endpoint charge plus its GST, rounded again. A type string other than "fixed" or
     * "percentage" (case-insensitive) leaves that charge at zero. The !! on requestAmount is
     * reached only in the percentage branches. Example: requestAmount 1000, 1.5 percent
     * convenience, 18 percent GST and a fixed endpoint of 5 with no endpoint tax gives 15.00 +
     * 2.70 + 5 = 22.70.
     */
    fun computeConvenienceFee(selectedFee: FeeList, paymentDetailsModel: PaymentDetailsModel?): BigDecimal {
        var convCharge = BigDecimal("0.0")
        if (selectedFee.convchargesType.equals("fixed", true)) {
            convCharge = BigDecimal(selectedFee.convcharges.toString())
        } else if (selectedFee.convchargesType.equals("percentage", true)) {
            // divide without a MathContext is exact and throws on a non-terminating result.
            // Division by 100 always terminates, so this step cannot throw.
            convCharge = BigDecimal(paymentDetailsModel?.requestAmount!!.toString())
                .multiply(BigDecimal(selectedFee.convcharges.toString()))
                .divide(BigDecimal("100.0"))
        }
        // The charge is rounded before GST is applied, so GST is computed on the rounded amount.
        convCharge = roundUpToCents(convCharge)
        var gstCharge = BigDecimal("0.0")
        if (selectedFee.isTaxApplicableConvcharges) {
            // The same gstType and gst rate serve both the convenience charge and the endpoint
            // charge. A fixed GST is added as an absolute amount, not as a rate.
            if (selectedFee.gstType.equals("fixed", true)) {
                gstCharge = BigDecimal(selectedFee.gst.toString())
            } else if (selectedFee.gstType.equals("percentage", true)) {
                gstCharge = convCharge.multiply(BigDecimal(selectedFee.gst.toString())).divide(BigDecimal("100.0"))
            }
        }
        convCharge = convCharge.add(gstCharge)
        convCharge = roundUpToCents(convCharge)
        var endPointCharge = BigDecimal("0.0")
        if (selectedFee.endPointchargesTypes.equals("fixed", true)) {
            endPointCharge = BigDecimal(selectedFee.endPointcharge.toString())
        } else if (selectedFee.endPointchargesTypes.equals("percentage", true)) {
            endPointCharge = BigDecimal(paymentDetailsModel?.requestAmount!!.toString())
                .multiply(BigDecimal(selectedFee.endPointcharge.toString()))
                .divide(BigDecimal("100.0"))
        }
        endPointCharge = roundUpToCents(endPointCharge)
        var endPointGst = BigDecimal("0.0")
        if (selectedFee.isTaxApplicableEndpointcharges) {
            if (selectedFee.gstType.equals("fixed", true)) {
                endPointGst = BigDecimal(selectedFee.gst.toString())
            } else if (selectedFee.gstType.equals("percentage", true)) {
                endPointGst = endPointCharge.multiply(BigDecimal(selectedFee.gst.toString()))
                    .divide(BigDecimal("100.0"))
            }
        }
        endPointCharge = endPointCharge.add(endPointGst)
        // The endpoint total is rounded once more here before being added, so both parts carry at
        // most two decimal places.
        val totalFee = convCharge.add(roundUpToCents(endPointCharge))
        return totalFee
    }

    /**
     * Produces the amount actually charged, with the same fee steps as computeConvenienceFee added
     * onto requestAmount.
     */
    fun computeTotalAmount(selectedFee: FeeList, paymentDetailsModel: PaymentDetailsModel?, activeMapping: ActiveMapping): BigDecimal {
        var total = BigDecimal("0.0")
        // When feeForward is "No" (case-insensitive), the request amount is returned unchanged and
        // no fee is added.
        if (activeMapping.feeForward.equals("No", true)) {
            return BigDecimal(paymentDetailsModel?.requestAmount!!.toString())
        } else {
            var convCharge = BigDecimal("0.0")
            if (selectedFee.convchargesType.equals("fixed", true)) {
                convCharge = convCharge.add(BigDecimal(selectedFee.convcharges.toString()))
            } else if (selectedFee.convchargesType.equals("percentage", true)) {
                convCharge = BigDecimal(paymentDetailsModel?.requestAmount!!.toString())
                    .multiply(BigDecimal(selectedFee.convcharges.toString()))
                    .divide(BigDecimal("100"))
            }
            SabLogger.logDebug("Intermidiate Amount convCharge: $convCharge", true)
            convCharge = roundUpToCents(convCharge)
            SabLogger.logDebug("Intermidiate Amount convCharge rounded: $convCharge", true)
            var gstCharge = BigDecimal("0.0")
            if (selectedFee.isTaxApplicableConvcharges) {
                if (selectedFee.gstType.equals("fixed", true)) {
                    gstCharge = gstCharge.add(BigDecimal(selectedFee.gst.toString()))
                } else if (selectedFee.gstType.equals("percentage", true)) {
                    gstCharge = convCharge.multiply(BigDecimal(selectedFee.gst.toString()))
                        .divide(BigDecimal("100"))
                }
            }
            convCharge = convCharge.add(gstCharge)
            SabLogger.logDebug("Intermidiate Amount convCharge after gst: $convCharge", true)
            convCharge = roundUpToCents(convCharge)
            SabLogger.logDebug("Intermidiate Amount convCharge after gst rounded: $convCharge", true)

            var endPointCharge = BigDecimal("0.0")
            if (selectedFee.endPointchargesTypes.equals("fixed", true)) {
                endPointCharge = BigDecimal(selectedFee.endPointcharge.toString())
            } else if (selectedFee.endPointchargesTypes.equals("percentage", true)) {
                endPointCharge = BigDecimal(paymentDetailsModel?.requestAmount!!.toString())
                    .multiply(BigDecimal(selectedFee.endPointcharge.toString()))
                    .divide(BigDecimal("100"))
            }
            SabLogger.logDebug("Intermidiate Amount endPointCharge : $endPointCharge", true)
            endPointCharge = roundUpToCents(endPointCharge)
            SabLogger.logDebug("Intermidiate Amount endPointCharge rounded: $endPointCharge", true)

            var endPointGst = BigDecimal("0.0")
            if (selectedFee.isTaxApplicableEndpointcharges) {
                if (selectedFee.gstType.equals("fixed", true)) {
                    endPointGst = BigDecimal(selectedFee.gst.toString())
                } else if (selectedFee.gstType.equals("percentage", true)) {
                    endPointGst = endPointCharge.multiply(BigDecimal(selectedFee.gst.toString())).divide(BigDecimal("100"))
                }
            }
            endPointCharge = endPointCharge.add(endPointGst)
            SabLogger.logDebug("Intermidiate Amount endPointCharge After gst: $endPointCharge", true)
            endPointCharge = roundUpToCents(endPointCharge)
            SabLogger.logDebug("Intermidiate Amount endPointCharge after gst rounded: $endPointCharge", true)


            // A null paymentDetailsModel fails this check and reaches the else branch, where the
            // !! throws.
            if (paymentDetailsModel?.roundOffFlag == true) {
                SabLogger.logDebug("Intermidiate Total Amount : " + Math.ceil(BigDecimal(paymentDetailsModel?.requestAmount!!.toString()).add(convCharge).add(endPointCharge).toDouble()), true)
                // With roundOffFlag set, the sum goes through a double and is raised to the next
                // whole unit. For example, 1000 + 22.70 = 1022.70 becomes 1023.0.
                total = BigDecimal(Math.ceil(BigDecimal(paymentDetailsModel?.requestAmount!!.toString()).add(convCharge).add(endPointCharge).toDouble()).toString())
            } else {
                SabLogger.logDebug("Intermidiate Total Amount : " + BigDecimal(paymentDetailsModel?.requestAmount!!.toString()).add(convCharge).add(endPointCharge), true)
                total = BigDecimal(paymentDetailsModel?.requestAmount!!.toString()).add(convCharge).add(endPointCharge)
            }
        }
        return total
    }

    /**
     * Returns both the plain fields and "encryptedData", the encrypted query string that the
     * request carries.
     */
    fun buildPaymentParams(
        firstName: String,
        lastName: String,
        mobileNumber: String,
        clientCode: String,
        isTestingEnv: Boolean,
        merchantExtras: Bundle,
    ): Map<String, String> {
        // amount is a Double, so a stored 100 is written as "100.0" both in the map and in the
        // query string.
        val amount = merchantExtras.getDouble("amount", 0.0)
        val email = merchantExtras.getString("email_id", "")
        val transUserName = merchantExtras.getString("transUserName", "")
        val transUserPassword = merchantExtras.getString("transUserPassword", "")

        val hashParams = HashMap<String, String>()

        // The default transaction id is generated on every call, even when the extras already hold
        // clienttransactionid. Kotlin evaluates the argument before getString runs.
        hashParams["txn"] = merchantExtras.getString("clienttransactionid", SabPaisaGateway.newClientTransactionId())
        val callbackUrl = merchantExtras.getString("callback_url")
        hashParams["firstname"] = firstName
        hashParams["lastname"] = lastName
        hashParams["mobile_number"] = mobileNumber
        hashParams["amount"] = amount.toString()
        hashParams["email_id"] = email
        hashParams["transUserName"] = transUserName
        hashParams["transUserPassword"] = transUserPassword

        // Missing udf extras become empty strings, so every udf key is always present in both the
        // map and the query string.
        hashParams["udf1"] = merchantExtras.getString("udf1", "")
        hashParams["udf2"] = merchantExtras.getString("udf2", "")
        hashParams["udf3"] = merchantExtras.getString("udf3", "")
        hashParams["udf4"] = merchantExtras.getString("udf4", "")
        hashParams["udf5"] = merchantExtras.getString("udf5", "")
        hashParams["udf6"] = merchantExtras.getString("udf6", "")
        hashParams["udf7"] = merchantExtras.getString("udf7", "")
        hashParams["udf8"] = merchantExtras.getString("udf8", "")
        hashParams["udf9"] = merchantExtras.getString("udf9", "")
        hashParams["udf10"] = merchantExtras.getString("udf10", "")

        hashParams["udf11"] = merchantExtras.getString("udf11", "")
        hashParams["udf12"] = merchantExtras.getString("udf12", "")
        hashParams["udf13"] = merchantExtras.getString("udf13", "")
        hashParams["udf14"] = merchantExtras.getString("udf14", "")
        hashParams["udf15"] = merchantExtras.getString("udf15", "")
        hashParams["udf16"] = merchantExtras.getString("udf16", "")
        hashParams["udf17"] = merchantExtras.getString("udf17", "")
        hashParams["udf18"] = merchantExtras.getString("udf18", "")
        hashParams["udf19"] = merchantExtras.getString("udf19", "")
        hashParams["udf20"] = merchantExtras.getString("udf20", "")

        hashParams["payerAddress"] = merchantExtras.getString("payerAddress", "")
        hashParams["amountType"] = merchantExtras.getString("amountType", "")
        hashParams["mcc"] = merchantExtras.getString("mcc", "")
        hashParams["transDate"] = merchantExtras.getString("transDate", "")
        hashParams["programId"] = merchantExtras.getString("programId", "")

        hashParams["sec_key"] = SabPaisaGateway.aesApiKey.toString()
        hashParams["sec_iv"] = SabPaisaGateway.aesApiIv.toString()
        hashParams["clientCode"] = clientCode
        hashParams["sappaisa_url"] = SabPaisaGateway.gatewayUrl

        // set urls
        RetrofitClients.INSTANCE.setDynamicBaseUrl(SabPaisaGateway.baseUrl)
        RetrofitClients.INSTANCE.setSecureBaseUrl(SabPaisaGateway.baseUrl)
        RetrofitClients.INSTANCE.setDynamicBinUrl(SabPaisaGateway.statusUrl)
        RetrofitClients.INSTANCE.setBinBaseUrl(SabPaisaGateway.binBaseUrl)
        RetrofitClients.INSTANCE.setEmiBaseUrl(SabPaisaGateway.emiBaseUrl)
        RetrofitClients.INSTANCE.setVpaBaseUrl(SabPaisaGateway.vpaBaseUrl)
        RetrofitClients.INSTANCE.setStageBaseUrl(SabPaisaGateway.stageBaseUrl)

        // Values are inserted as-is, with no URL encoding. The field order and names here make up
        // the plaintext that becomes encryptedData. payerName joins the first and last name with a
        // space, and an empty payerAddress is sent as "no address".
        var rawString = "payerName=${firstName} ${lastName}" +
                "&payerEmail=${email}" +
                "&payerMobile=${mobileNumber}" +
                "&clientTxnId=${hashParams["txn"]}" +
                "&amount=$amount" +
                "&clientCode=${clientCode}" +
                "&transUserName=${transUserName}" +
                "&transUserPassword=${transUserPassword}" +
                "&callbackUrl=${callbackUrl}" +
                "&channelId=mobile" +
                "&udf1=${hashParams["udf1"]}" +
                "&udf2=${hashParams["udf2"]}" +
                "&udf3=${hashParams["udf3"]}" +
                "&udf4=${hashParams["udf4"]}" +
                "&udf5=${hashParams["udf5"]}" +
                "&udf6=${hashParams["udf6"]}" +
                "&udf7=${hashParams["udf7"]}" +
                "&udf8=${hashParams["udf8"]}" +
                "&udf9=${hashParams["udf9"]}" +
                "&udf10=${hashParams["udf10"]}" +
                "&udf11=${hashParams["udf11"]}" +
                "&udf12=${hashParams["udf12"]}" +
                "&udf13=${hashParams["udf13"]}" +
                "&udf14=${hashParams["udf14"]}" +
                "&udf15=${hashParams["udf15"]}" +
                "&udf16=${hashParams["udf16"]}" +
                "&udf17=${hashParams["udf17"]}" +
                "&udf18=${hashParams["udf18"]}" +
                "&udf19=${hashParams["udf19"]}" +
                "&udf20=${hashParams["udf20"]}" +
                "&payerAddress=${hashParams["payerAddress"]!!.ifEmpty { "no address" }}" +
                "&amountType=${hashParams["amountType"]}" +
                "&mcc=${hashParams["mcc"]}" +
                "&transDate=${hashParams["transDate"]}" +
                "&programId=${hashParams["programId"]}"


        // If encryption fails, encryptAes returns null and toString() stores the text "null" under
        // this key.
        hashParams["encryptedData"] = encryptAes(rawString).toString()

        return hashParams

    }

    /**
     * Any URL that does not parse ends in onPaymentFailed. The status comparisons are
     * case-sensitive, so "success" would also go to onPaymentFailed. A null activity turns every
     * call into a no-op.
     */
    fun handleResponse(url: String, activity: WebViewActivity?) {
        val responseModel = fetchTransaction(url, null)
        if (responseModel != null) {
            // The response is stored on the activity before the callbacks run, because each branch
            // reads the status back through activity.response.
            activity?.response = responseModel
            activity?.hideProgress()
            if (activity?.response?.status.equals("FAILED")) {
                activity?.onPaymentFailed()
            }else if (activity?.response?.status.equals("SUCCESS")) {
                activity?.onPaymentSucceeded()
            }else if (activity?.response?.status.equals("CHALLAN_GENERATED")) {
                SabLogger.logDebug("Show Challan")
            } else {
                activity?.onPaymentFailed()
            }
        } else {
            activity?.onPaymentFailed()
        }
    }

    /**
     * Looks for filesDir/<name>.png. If useCachedIcons is off or the file is absent, it returns
     * false and leaves the view untouched. It returns true whenever the file exists and sets
     * whatever bitmap decodeFile returns.
     */
    fun loadCachedIcon(activity: Context, ivPreview: ImageView?, name: String): Boolean {
        if (SabPaisaGateway.useCachedIcons) {
            val fileStr =
                activity.filesDir?.absoluteFile.toString() + "${File.separator}$name.png"
            val imgFile = File(fileStr)
            SabLogger.logDebug(
                "ImageDownloaderService " + "ImagePath: for name `$name` is :" + imgFile.absolutePath
            )
            if (imgFile.exists()) {
                val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                ivPreview?.setImageBitmap(myBitmap)
                return true
            }
        }
        return false
    }

    /**
     * Passes the key and value to OpenSslAesEncryptor.encrypt, then logs the result and returns it
     * unchanged.
     */
    fun sign(
        value: String,
        key: String? = SabPaisaGateway.aesApiKey,
        iv: String? = SabPaisaGateway.aesApiIv,
    ): String {
        // string value for generating hash signature
        val signatureBasedOnString: String = OpenSslAesEncryptor.encrypt(key, value)
        SabLogger.logDebug(signatureBasedOnString , true )
        return signatureBasedOnString
    }

    // Rounds up to nearest 1/100
    private fun roundUpToCents(value: BigDecimal): BigDecimal {
        // The value is shifted two places, raised with Math.ceil on a double, and scaled back. For
        // example, 12.341 becomes 1234.1, then 1235.0, then 12.35. Because it passes through
        // Double.toString, a whole value comes back as "15.0" rather than "15.00", and negative
        // amounts move toward zero.
        return BigDecimal((Math.ceil(value.movePointRight(2).toDouble()) / 100.0).toString())
    }
}
