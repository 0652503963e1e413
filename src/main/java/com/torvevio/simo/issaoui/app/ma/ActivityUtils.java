/*
 * Maps an index in the activity_000_classes string array to a screen's label. It falls back to the
 * application's label when the index is out of range or no activity of that class is registered.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the app's screens by their place in R.array.activity_000_classes.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The label of the screen at index, or the app's label when the index names none.
     */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // The array holds names relative to the package, so the package name is put in
                // front to build the component. A name with no registered activity throws
                // NameNotFoundException and drops through to the fallback below.
                return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classNames[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
