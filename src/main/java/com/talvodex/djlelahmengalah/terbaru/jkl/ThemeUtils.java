/*
 * Static helpers that read theme attributes through a context: a resource reference, a wrapped
 * context for another theme, and ARGB colours. The inactive colour reuses the secondary text
 * colour's alpha on another colour.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
public class ThemeUtils {

    /** The resource id a theme attribute points at, or 0 when it does not resolve. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme (style) applied over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** activeColor dimmed as much as the theme's secondary text colour is against full opacity. */
    public static int getInactiveColor(Context context, int activeColor) {
        int secondary = getThemeColor(context, android.R.attr.textColorSecondary);
        // Scales one alpha by the other: active alpha 200 and secondary alpha 128 give 200*128/255
        // = 100, with the RGB of activeColor unchanged.
        int alpha = Color.alpha(activeColor) * Color.alpha(secondary) / 255;
        return (alpha << 24) | (activeColor & 0x00ffffff);
    }

    /** A colour attribute of the theme as ARGB (the default colour of a colour state list), 0 if unset. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // The TypedArray must be returned to the pool once read, so the colour is copied out
        // first.
        a.recycle();
        return color;
    }
}
