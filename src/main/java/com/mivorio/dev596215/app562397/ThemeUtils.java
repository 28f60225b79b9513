/*
 * Static helpers over a context's theme. resolveThemeId turns a theme attribute into a style
 * resource id, createThemedContext lays such a style over a context, and the three colour getters
 * each read one attribute through getColor with their own fallback.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The theme (style resource) a theme attribute such as R.attr.toolbar_theme points at, or 0.
   */
  public static int resolveThemeId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true for resolveRefs follows attribute references to the final value. When the
    // attribute is not in the theme the answer is 0, which names no resource.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * The context with the given theme laid over its own.
   */
  public static Context createThemedContext(Context context, int themeId) {
    return new ContextThemeWrapper(context, themeId);
  }

  /**
   * The colour a theme attribute holds, or -1 if the theme has none.
   */
  public static int getThemeColor(Context context, int attr) {
    return getColor(context, attr, -1);
  }

  /**
   * The primary text colour of the context's theme, or -1.
   */
  public static int getPrimaryTextColor(Context context) {
    return getColor(context, android.R.attr.textColorPrimary, -1);
  }

  /**
   * The secondary text colour of the context's theme, or fallback.
   */
  public static int getSecondaryTextColor(Context context, int fallback) {
    return getColor(context, android.R.attr.textColorSecondary, fallback);
  }

  private static int getColor(Context context, int attr, int fallback) {
    // The array holds one attribute, so it sits at index 0. The recycle in finally returns the
    // TypedArray even when getColor throws.
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    try {
      // A colour state list gives its default colour
      return a.getColor(0, fallback);
    } finally {
      a.recycle();
    }
  }
}
