/*
 * Static helpers that resolve theme attributes with Theme.resolveAttribute, following references.
 * They give 0 when an attribute is not set.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, for the toolbar and the player ribbon.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme's attribute points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The theme's colour for the attribute, a colour state list's default colour, or 0. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour value carries its ARGB int in data; anything else is taken as a
        // reference to a colour state list.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }

    static Context createThemedContext(Context context, int themeId) {
        // The wrapper carries themeId's theme, so the resolve methods called on it read that
        // theme's attributes.
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int getForegroundColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    static int getInactiveColor(Context themedContext, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Keeps the RGB bits and scales only alpha: 0xFF112233 with disabledAlpha 0.5 gives 255 *
        // 0.5 = 127 (0x7F), so 0x7F112233. When the theme has no disabledAlpha the factor is 0.5.
        return (activeColor & 0x00ffffff) | ((int) (Color.alpha(activeColor) * alpha) << 24);
    }
}
