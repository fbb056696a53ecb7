/*
 * Encrypts text under a passphrase with AES-256-CBC in OpenSSL's salted layout. A random 8-byte
 * salt and the passphrase go through MD5-based derivation into a 32-byte key and a 16-byte IV. The
 * output is the Base-64 of the "Salted__" marker, the salt and the cipher-text. Any failure
 * surfaces unchecked through sneakyThrow.
 */
package app.payment2;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OpenSslAesEncryptor {

    public static String encrypt(String passphrase, String plaintext) {
        try {
            byte[] salt = generateSalt();
            byte[] keyBytes = new byte[32];
            byte[] ivBytes = new byte[16];

            deriveKeyAndIvMd5(passphrase.getBytes(StandardCharsets.UTF_8), 256, 128, salt, keyBytes, ivBytes);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));

            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            // "Salted__" header, then the salt, then the cipher-text
            byte[] saltedStart = "Salted__".getBytes(StandardCharsets.UTF_8);
            // The result is 8 marker bytes, then 8 salt bytes, then the cipher-text. For example,
            // a 5-byte plaintext pads to 16 cipher bytes, giving 32 bytes in all and 44 Base-64
            // characters.
            byte[] result = new byte[saltedStart.length + salt.length + encrypted.length];

            System.arraycopy(saltedStart, 0, result, 0, saltedStart.length);
            System.arraycopy(salt, 0, result, saltedStart.length, salt.length);
            System.arraycopy(encrypted, 0, result, saltedStart.length + salt.length, encrypted.length);

            // Android version-safe Base64 encoding
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                byte[] base64Bytes = java.util.Base64.getEncoder().encode(result);
                return new String(base64Bytes);
            } else {
                return Base64Utils.encodeBase64(result);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static byte[] generateSalt() {
        Random random = new SecureRandom();
        // A fresh salt on each call makes the same passphrase and plaintext encrypt to different
        // output every time.
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return salt;
    }

    private static byte[] deriveKeyAndIv(byte[] password, int keySize, int ivSize, byte[] salt, String hashType, byte[] keyOut, byte[] ivOut) throws NoSuchAlgorithmException {
        // Counts 4-byte words, not bytes. Here 256/32 + 128/32 = 12 words, so 48 bytes of key
        // material are produced.
        int totalBytes = keySize / 32 + ivSize / 32;
        byte[] derivedBytes = new byte[totalBytes * 4];
        MessageDigest digest = MessageDigest.getInstance(hashType);

        byte[] block = null;
        for (int i = 0; i < totalBytes; ) {
            if (block != null) {
                digest.update(block);
            }
            digest.update(password);
            // Each round hashes the previous block, then the password, then the salt, since
            // digest(salt) feeds the salt before finishing. With MD5's 16-byte blocks, rounds run
            // at i = 0, 4 and 8 and fill bytes 0 to 47.
            block = digest.digest(salt);
            digest.reset();
            // Math.min stops a digest longer than the space left, such as a 32-byte one, from
            // overrunning the buffer on the last round.
            System.arraycopy(block, 0, derivedBytes, i * 4, Math.min(block.length, (totalBytes - i) * 4));
            i += block.length / 4;
        }

        // The first 32 bytes become the key and the next 16 bytes the IV.
        System.arraycopy(derivedBytes, 0, keyOut, 0, keySize / 32 * 4);
        System.arraycopy(derivedBytes, keySize / 32 * 4, ivOut, 0, ivSize / 32 * 4);
        return derivedBytes;
    }

    private static byte[] deriveKeyAndIvMd5(byte[] password, int keySize, int ivSize, byte[] salt, byte[] keyOut, byte[] ivOut) throws NoSuchAlgorithmException {
        return deriveKeyAndIv(password, keySize, ivSize, salt, "MD5", keyOut, ivOut);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
