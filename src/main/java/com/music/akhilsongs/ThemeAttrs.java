package com.music.akhilsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and styles from theme attributes.
 */
public final class ThemeAttrs {
  private ThemeAttrs() {
  }

  /**
   * Returns the style resource that a theme attribute names, or 0.
   */
  public static int resolveThemeRef(Context context, int attr) {
    TypedValue value = new TypedValue();
    // 0 when the theme does not define the attribute.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Resources.Theme resolveTheme(Context context, int themeRef) {
    Resources.Theme theme = context.getResources().newTheme();
    // A copy of the context's theme with the style laid over it; force true lets the style
    // override. The context's theme is unchanged.
    theme.setTo(context.getTheme());
    theme.applyStyle(themeRef, true);
    return theme;
  }

  public static int accentOf(Resources.Theme theme) {
    // The fallback is used when the theme has no accent color.
    return colorOf(theme, R.attr.colorAccent, 0xDFFFFFFF);
  }

  /**
   * Returns the color for icons on a surface of the theme: its primary text color, else the fallback.
   */
  public static int tintFor(Resources.Theme theme, int fallback) {
    // A state-list color gives its default color.
    return colorOf(theme, android.R.attr.textColorPrimary, fallback);
  }

  public static int resolveColor(Context context, int attr) {
    return colorOf(context.getTheme(), attr, 0);
  }

  private static int colorOf(Resources.Theme theme, int attr, int fallback) {
    TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
    try {
      return a.getColor(0, fallback);
    }
    finally {
      // A TypedArray must be recycled after use.
      a.recycle();
    }
  }
}
