/*
 * Checks the payment crypto against JDK reference code. Locally built AES-CBC with PKCS5 padding
 * and Base64 must match what PaymentHelper and AesCbcEncryptor produce and decrypt. The callback
 * URL's encrypted reply must parse into a TransactionResponsesModel, and the sign output must open
 * with an OpenSSL-style key derivation. The key and IV are set on SabPaisaGateway before the
 * callback parse because fetchTransaction is given no key of its own.
 */
package calls

import app.payment2.AesCbcEncryptor
import app.payment2.OpenSslAesEncryptor
import app.payment2.PaymentHelper
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Job 13: the AES calls, the gateway's encResponse read back into a TransactionResponsesModel, and the OpenSSL-format signature. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    /**
     * Each string is sixteen ASCII characters, so the key and IV are 16 bytes each: AES-128.
     */
    private val key = "TESTKEY123456789"
    private val iv = "TESTIV1234567890"

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(data)

    private fun expected(text: String) =
        Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key.toByteArray(), iv.toByteArray(), text.toByteArray()))

    @Test
    fun aesRoundTripAndTheEncResponseOfTheCallbackUrl() {
        val text = "payerName=Asha Rao&amount=500.0&note=₹ दान"
        assertEquals(expected(text), PaymentHelper.encryptAes(text, key, iv))
        assertEquals(expected(text), AesCbcEncryptor.INSTANCE.encrypt(key, iv, text))
        assertEquals(text, PaymentHelper.decryptAes(expected(text), key, iv))
        // Decrypting with a different key makes decryptAes return null instead of throwing.
        assertNull(PaymentHelper.decryptAes(expected(text), "OTHERKEY12345678", iv))

        SabPaisaGateway.aesApiKey = key
        SabPaisaGateway.aesApiIv = iv
        // a reply whose Base64 holds a "+", which the gateway writes as %2B
        val (reply, enc) = (1..99).map { "status=SUCCESS&amount=500.0&paidAmount=505.9&clientTxnId=TX$it&sabpaisaTxnId=SP7&bankName=Test Bank" }
            .map { it to expected(it) }.first { it.second.contains("+") }
        val model = PaymentHelper.fetchTransaction("http://127.0.0.1/cb?encResponse=" + enc.replace("+", "%2B") + "&lang=en", null)!!
        assertEquals("SUCCESS", model.status)
        assertEquals("505.9", model.paidAmount)
        assertEquals(reply.substringAfter("clientTxnId=").substringBefore("&"), model.clientTxnId)
        assertEquals("Test Bank", model.bankName)
        assertNull(model.bankTxnId)

        // The ":sig" suffix must be dropped before decryption, since the parsed fields still come
        // out right with it appended.
        val split = PaymentHelper.fetchTransactionSplit("http://127.0.0.1/cb?data=" + expected("status=FAILED&sabpaisaTxnId=SP8") + ":sig", "data=")!!
        assertEquals("FAILED", split.status)
        assertEquals("SP8", split.sabpaisaTxnId)
        assertNull(PaymentHelper.fetchTransaction("http://127.0.0.1/cb?status=FAILED", null))
        // a reply that can't be decrypted is no response
        assertNull(PaymentHelper.fetchTransaction("http://127.0.0.1/cb?encResponse=notEncrypted", null))
    }

    /** OpenSSL's EVP_BytesToKey with MD5, one iteration: D_i = MD5(D_(i-1) + passphrase + salt). */
    private fun openSslDecrypt(passphrase: String, signed: String): String {
        // Layout of the decoded bytes: 0–7 hold the Salted__ marker, 8–15 the salt, and the rest
        // the ciphertext.
        val raw = Base64.getDecoder().decode(signed)
        assertEquals("Salted__", String(raw, 0, 8))
        val salt = raw.copyOfRange(8, 16)
        var derived = ByteArray(0)
        var block = ByteArray(0)
        // MD5 blocks are chained until 48 bytes exist; the first 32 become the AES-256 key and the
        // next 16 the IV.
        while (derived.size < 48) {
            block = MessageDigest.getInstance("MD5").digest(block + passphrase.toByteArray() + salt)
            derived += block
        }
        return String(aes(Cipher.DECRYPT_MODE, derived.copyOfRange(0, 32), derived.copyOfRange(32, 48), raw.copyOfRange(16, raw.size)))
    }

    @Test
    fun signAndOpenSslEncryptionOpenWithTheirPassphrase() {
        val value = "clientCode=TESTM1&clientTxnId=TX1&amount=500.0"
        assertEquals(value, openSslDecrypt(key, PaymentHelper.sign(value, key, iv)))
        // An empty plaintext still round-trips, because padding produces one full block.
        assertEquals("", openSslDecrypt("another pass", OpenSslAesEncryptor.encrypt("another pass", "")))
    }
}
