package resources;

/** Theme attribute ids of the generated app.R, under the names the code uses. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    public static final int theme = app.R.attr.theme;
    public static final int themeOverlay = app.R.attr.themeOverlay;
}
