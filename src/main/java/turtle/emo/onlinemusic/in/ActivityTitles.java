/*
 * Looks up a screen's title by the screen's index in the activity_000_classes array, finding the
 * string resource by name at run time, and falls back to the app's label when the index or the
 * string is missing.
 */
package turtle.emo.onlinemusic.in;

import android.content.Context;
import android.content.res.Resources;

/**
 * The title of an activity, by its index in activity_000_classes. The title is the string named
 * after the class, "<class>_activity_title"; an unknown index gives the app's label.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String get(Context context, int activityIndex) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        // An index outside the array, such as -1 or classNames.length, skips the lookup and gives
        // the label.
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            int id = resources.getIdentifier(classNames[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            // getIdentifier returns 0 when no string has that name, as for a class without a title
            // string.
            if (id != 0) {
                return resources.getString(id);
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
