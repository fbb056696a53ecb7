package res;

/** Colour ids of the generated app.R, under the names the code uses. */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int emptyFieldLabel = app.R.color.emptyFieldLabel;
    public static final int filledFieldLabel = app.R.color.filledFieldLabel;
    public static final int progress_tint = app.R.color.progress_tint;
    public static final int selectedTabText = app.R.color.selectedTabText;
    public static final int tabIndicator = app.R.color.tabIndicator;
    public static final int tabText = app.R.color.tabText;
}
