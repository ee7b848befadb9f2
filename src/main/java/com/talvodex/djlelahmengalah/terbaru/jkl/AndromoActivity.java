/*
 * Shared setup for the activities that extend it. onCreate calls super, then the no-argument
 * setContentView hook, then reads the support action bar and sets the Up arrow from
 * isParentReachable. Every hook has a neutral default (true, false, an empty array, the title, or
 * nothing), so a subclass overrides only what it needs. ParentChecker reads
 * getParentClassNamesArray and reports whether any listed class can be loaded.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate sets the screen body through the no-argument
 * {@link #setContentView()} hook and shows the Up arrow only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the action bar is read, so a toolbar a subclass
        // installs here is already in place for that lookup.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, for example with a theme that has no action bar, so
        // the Up arrow is set only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen body; an activity without one leaves it empty. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Class names of the parent screens, for Up navigation. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    /** Called with the toolbar's colours; -1 means "none". This base has no swatch to report. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Adds no items of its own; returns true so the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Tells whether one of the activity's parent screens exists in this app. */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // Class.forName succeeds for any class present in the app, so the first
                        // name that loads ends the search with true.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app; try the next one
                    }
                }
            }
            // A null names array, an empty one, or one where no class loads, all give false.
            return false;
        }
    }
}
