/*
 * Stateless helpers that turn theme attributes into resource ids and colours, and derive contrast
 * and dimmed colours from plain ARGB values.
 */
package turtle.emo.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource id the attribute points at, or 0 when the theme doesn't set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute pointing at another attribute yields the final
        // value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour the attribute resolves to, or transparent when the theme doesn't set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return Color.TRANSPARENT;
    }

    /**
     * The background colour of the given theme, such as a toolbar theme.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[] { android.R.attr.colorBackground });
        // White when the theme lacks colorBackground; after recycle the array must not be read.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * White on a dark colour and black on a light one.
     */
    static int getContrastColor(int color) {
        // Weighted luma in the range 0..1. Pure red gives 0.299, so the result is white; yellow
        // (255,255,0) gives 0.886, so the result is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The active colour mixed halfway into the theme's colour, so an inactive control still shows
     * but stands back.
     */
    static int getInactiveColor(int themeColor, int activeColor) {
        // Each channel average rounds down, so 255 and 0 give 127. Color.rgb makes the result
        // opaque, whatever the alpha of either input.
        return Color.rgb((Color.red(themeColor) + Color.red(activeColor)) / 2,
                (Color.green(themeColor) + Color.green(activeColor)) / 2,
                (Color.blue(themeColor) + Color.blue(activeColor)) / 2);
    }
}
