/*
 * Gives the app's screens a shared onCreate that installs the layout and toolbar, and a title
 * helper that works with or without an action bar. ParentChecker can compute whether Up has a
 * target. Subclasses answer the abstract questions, and onCreate asks isToolbarEnabled and
 * isParentReachable only after their own setContentView has run.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate calls setContentView(), then sets up the toolbar as the
 * action bar when the screen enables it, with Up shown only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names, relative to the package, of the screens that may be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's colours once they are known. -1 means no colour.
     */
    protected void onToolbarSwatchReady(int normalSwatch, int accentSwatch) {
    }

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below: without the layout in place the toolbar lookup
        // returns null and no action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow follows the subclass's answer; ParentChecker.isReachable is one
                    // way a subclass can compute it.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Falls back to the activity title when no support action bar was set, for example when the
     * toolbar is disabled or missing from the layout.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends the screen's own onCreateOptionsMenu after it has inflated its items. The inflater and
     * flag are for screens that add shared items; none are shared here, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShared) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen can go Up: one of its parent class names must name another screen
     * of this package.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    // Each name is resolved against the package, so a name of Main becomes the
                    // package name followed by ".Main".
                    String className = activity.getPackageName() + "." + name;
                    // A screen that lists itself is skipped, so it never counts as its own parent.
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            // Class.forName also finds classes that are not activities, hence the
                            // Activity check. A name with no class throws and is passed over, and
                            // false is reached only when every name misses.
                            if (Activity.class.isAssignableFrom(Class.forName(className))) {
                                return true;
                            }
                        } catch (ClassNotFoundException e) {
                            // not a screen of this app
                        }
                    }
                }
            }
            return false;
        }
    }
}
