/*
 * Resolves colors and style resources from Android themes through single-attribute TypedArray
 * lookups. A caller gets the toolbar style with resolveThemeResId, layers it over the context's
 * theme with obtainTheme, and reads text and dimmed colors from the result. resolveColor reads
 * straight from the context's own theme. Every lookup recycles its TypedArray before returning.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colors and styles from the current theme, and from the toolbar theme that the theme
 * attribute toolbar_theme names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style resource a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        // The array has one attribute, so its value is always at index 0. Passing 0 as the default
        // is what gives 0 for an unset attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the given style applied over it, as a toolbar sees it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps its attributes. applyStyle with force true then
        // lets the toolbar style win for every attribute both define.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The primary text color of the theme. White when the theme has none.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The dimmed variant of a color for controls that are off: the secondary text color of the
     * theme, or the color itself when the theme has none.
     */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        // The color argument is only a fallback: when the theme sets textColorSecondary, the input
        // color plays no part.
        return getThemeColor(theme, android.R.attr.textColorSecondary, color);
    }

    /**
     * The color a theme attribute such as colorPrimary holds, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getThemeColor(context.getTheme(), attr, 0);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
