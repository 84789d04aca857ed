/*
 * Resolves colours and resource ids from a context's theme, and derives an off-state colour by
 * scaling an active colour's alpha by the theme's disabled alpha.
 */
package id.pritafen.laguindiaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /**
     * Reads one colour attribute through a one-entry styled-attributes array. It gives 0
     * (transparent) when the theme lacks the attribute, and recycles the array before returning.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // 0 when the theme does not set the attribute
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    // The theme's primary text colour
    static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    // The active colour at the theme's disabled alpha, for toggles that are off
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // Fallback when the theme defines no disabledAlpha.
        float disabledAlpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
            disabledAlpha = value.getFloat();
        // Only alpha changes: an opaque colour (alpha 255) at 0.5 gets round(127.5) = 128, with
        // its red, green and blue kept.
        return Color.argb(Math.round(Color.alpha(activeColor) * disabledAlpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
