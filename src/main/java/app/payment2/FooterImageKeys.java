/*
 * Holds two fixed image key strings. They are assigned once in the static initializer and read
 * through the getters of the single shared INSTANCE.
 */
package app.payment2;

public final class FooterImageKeys {
    public static final FooterImageKeys INSTANCE;

    private static String secondImageKey;

    private static String firstImageKey;

    private FooterImageKeys() {
    }

    public final String getFirstImageKey() {
        return firstImageKey;
    }

    public final String getSecondImageKey() {
        return secondImageKey;
    }

    static {
        INSTANCE = new FooterImageKeys();
        secondImageKey = "footer_second_image";
        firstImageKey = "footer_first_image";
    }
}
