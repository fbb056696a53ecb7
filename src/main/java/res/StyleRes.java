package res;

/** Style ids of the generated app.R, under the names the code uses. */
public final class StyleRes {
    private StyleRes() {
    }

    public static final int full_screen_dialog = app.R.style.full_screen_dialog;
}
