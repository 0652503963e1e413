/*
 * Leaves ads out of the app: show and resume do nothing, so the layout passed to show stays empty.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void show(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
