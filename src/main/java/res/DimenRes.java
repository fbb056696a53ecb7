package res;

/** Dimension ids of the generated app.R, under the names the code uses. */
public final class DimenRes {
    private DimenRes() {
    }

    public static final int fieldPadding = app.R.dimen.fieldPadding;
}
