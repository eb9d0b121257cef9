/*
 * Static helpers that read colours and resource ids from a Context's theme. Both resolve methods
 * call resolveAttribute with resolveRefs set to true, which follows references to their final
 * value, and a miss gives 0. getTextAppearance fetches a two-slot TypedArray whose slots
 * getTextColor and getSecondaryTextColor then read by index.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

    /**
     * Private so that this all-static class is never instantiated.
     */
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute attr points to, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Gives the id reached after following references; 0 is not a valid resource id, so
        // callers can test for it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour of the theme attribute attr, or 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The primary and secondary text colours of the theme themeId, for getTextColor and
     * getSecondaryTextColor.
     */
    public static TypedArray getTextAppearance(Context context, int themeId) {
        // Slot 0 is textColorPrimary and slot 1 is textColorSecondary, which is the order the two
        // getters below depend on.
        return context.obtainStyledAttributes(themeId, new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
    }

    public static int getTextColor(TypedArray textAppearance) {
        // Reads slot 0 and returns -1 when the theme gives no primary colour.
        return textAppearance.getColor(0, -1);
    }

    public static int getSecondaryTextColor(TypedArray textAppearance, int fallbackColor) {
        return textAppearance.getColor(1, fallbackColor);
    }
}
