package res;

/** String ids of the generated app.R, under the names the code uses. */
public final class StringIds {
    private StringIds() {
    }

    public static final int bankPlaceholder = app.R.string.bankPlaceholder;
    public static final int proceed = app.R.string.proceed;
    public static final int qrProgressMessage = app.R.string.qrProgressMessage;
}
