package app.payment2;

import android.util.Base64;

// Base64 through android.util.Base64, usable below API 26; unwrapped, as java.util.Base64 writes it
public final class Base64Utils {

    public static String encodeBase64(byte[] input) {
        if (input == null) return null;
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}
