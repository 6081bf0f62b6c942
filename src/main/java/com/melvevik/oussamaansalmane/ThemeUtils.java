package com.melvevik.oussamaansalmane;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
public class ThemeUtils {
    /** The colour that the theme attribute attr names, or 0 when the theme has none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /** The resource (such as a theme) that the theme attribute attr references, or 0 when none. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The foreground colour of a themed context: its primary text colour. */
    public static int toColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The dimmer foreground colour of a themed context (secondary text), or fallback when none. */
    public static int toColor(Context themed, int fallback) {
        int color = getThemeColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallback;
    }
}
