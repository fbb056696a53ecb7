package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.R;

public class ThemeWrapperHelper {
  // Theme attributes; resolveThemeId reads them by index.
  private static final int[] ATTRS_THEME =
      new int[] {android.R.attr.theme, R.attr.theme};


  // Theme overlay attribute; resolveStyleId reads it by index.
  private static final int[] ATTRS_STYLE =
      new int[] {R.attr.themeOverlay};

  /**
   * Resolve the theme res ID by the given attributes
   */
  private static int resolveThemeId(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, ATTRS_THEME);
    int themeId = a.getResourceId(0, 0);
    int appThemeId = a.getResourceId(1, 0);
    a.recycle();

    return themeId == 0 ? appThemeId : themeId;
  }

  private static int resolveStyleId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, ATTRS_STYLE, defStyleAttr, defStyleRes);
    int appStyleId = a.getResourceId(0, 0);
    a.recycle();

    return appStyleId;
  }

  /*
   * Wrap the context with a theme based on the given attributes.
   */
  public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleId = resolveStyleId(context, attrs, defStyleAttr, defStyleRes);
    boolean sameStyleId = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleId;

    if (styleId != 0 && !sameStyleId) {
      Context contextThemeWrapper = new ContextThemeWrapper(context, styleId);
      int themeId = resolveThemeId(context, attrs);
      if (themeId != 0) {
        contextThemeWrapper.getTheme().applyStyle(themeId, true);
      }
      return contextThemeWrapper;
    }

    return context;
  }
}
