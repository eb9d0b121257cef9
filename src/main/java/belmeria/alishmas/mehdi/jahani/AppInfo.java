/*
 * Looks up a screen's display label by its position in the activity_000_classes array. It builds
 * the component name from the package name and falls back to the app's label.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label when the
     * index is outside the list or the activity is unknown.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // Entries are bare class names. For example "Main" becomes the component
                // <package>.Main, and a class that is not registered lands in the catch below.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
