/*
 * obtainThemeStyle loads a style's primary and secondary text colours into a TypedArray. Then
 * exactly one of readColor or readColorOr reads one entry and recycles the array, so each obtained
 * array serves a single read. The resolve methods read theme attributes directly, without an
 * array.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    /**
     * The text colours read from a style: the first is the active colour, the second the
     * inactive one.
     */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value; an attribute absent from
        // the theme gives 0, which equals transparent black.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * Returns the resource id that a theme attribute names, or 0 when it names none.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference itself, so data is the resource id; an attribute
        // holding a literal value gives 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static TypedArray obtainThemeStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
    }

    /**
     * Reads the style's primary text colour, white when it has none, and recycles the array.
     */
    public static int readColor(TypedArray style) {
        return readColorOr(style, 0, 0xffffffff);
    }

    /**
     * Reads the style's secondary text colour, or the fallback, and recycles the array.
     */
    public static int readColorOr(TypedArray style, int fallback) {
        return readColorOr(style, 1, fallback);
    }

    private static int readColorOr(TypedArray style, int index, int fallback) {
        // Index 0 is textColorPrimary and index 1 is textColorSecondary, following the order of
        // STYLE_COLORS; the array is recycled here, so it must not be read again.
        int color = style.getColor(index, fallback);
        style.recycle();
        return color;
    }
}
