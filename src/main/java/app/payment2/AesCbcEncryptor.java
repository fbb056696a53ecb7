package app.payment2;

import android.os.Build;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility object for AES-CBC PKCS5Padding encryption.
 *
 * <p>It takes a secret <strong>key</strong> and an
 * <strong>initVector</strong>, and returns Base-64 encoded
 * cipher-text.</p>
 */
public final class AesCbcEncryptor {

    public static final AesCbcEncryptor INSTANCE = new AesCbcEncryptor();

    private AesCbcEncryptor() {
    }

    /**
     * Encrypts {@code value} with AES-CBC using the supplied {@code key} and
     * {@code initVector}.
     *
     * @param key         secret key used for AES
     * @param initVector  IV
     * @param value       plaintext string
     * @return Base-64 encoded cipher-text
     */
    public final String encrypt(final String key,
                                final String initVector,
                                final String value) {
        try {
            // Build IV and key specs
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

            // Initialize cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            // Encrypt
            byte[] encryptedBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // Encode using Android version-safe Base64
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                byte[] base64Bytes = java.util.Base64.getEncoder().encode(encryptedBytes);
                return new String(base64Bytes, StandardCharsets.UTF_8);
            } else {
                return Base64Utils.encodeBase64(encryptedBytes);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
