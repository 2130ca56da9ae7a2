package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the screen's theme.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The style or theme an attribute names, or 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to the final value; resourceId is 0 when that value is a literal
        // rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context that applies the given theme overlay. */
    public static Context getThemeWrapper(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, for controls that are off; the fallback without one. */
    public static int getInactiveColor(Context themed, int fallback) {
        return themeColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme. */
    public static int resolveColor(Context context, int attr) {
        // 0 when the theme does not define the attribute.
        return themeColor(context, attr, 0);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        // The array must be recycled on every path, hence the finally.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // fallback is returned when the theme does not define the attribute.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
