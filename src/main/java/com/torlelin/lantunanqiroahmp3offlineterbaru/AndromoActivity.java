/*
 * Each screen is set up in a fixed order: onCreate lets the subclass set its layout before the
 * toolbar is looked up in it. The parent names from getParentClassNamesArray are resolved by
 * findParentClass in three places: the static helper, the Up arrow's visibility and the Up click.
 * The first name that loads wins in all three, so a subclass that overrides the list controls both
 * whether the arrow shows and where it leads.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and
 * makes the layout's toolbar (id toolbar) the action bar. Up is offered when a parent screen named
 * by getParentClassNamesArray can be loaded. The analytics hooks only name the screen: nothing is
 * sent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers for a screen whether its Up button can reach a parent screen.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * True when the activity is one of the app's screens and one of its parent class names
         * loads. The style names the look of the Up button; it does not change the answer.
         */
        public boolean canReachParent(Activity activity, String style) {
            // The cast is reached only after the instanceof check passes, because &&
            // short-circuits; any other Activity answers false without a lookup.
            return activity instanceof AndromoActivity
                    && findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below. If a subclass leaves the hook empty, there is no
        // layout, the toolbar lookup finds nothing and the theme's own action bar, if any, is
        // kept.
        setContentView();

        if (isToolbarEnabled()) {
            // The layout themes the toolbar with ?attr/toolbar_theme.
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a view of id toolbar is allowed: the action bar stays as the theme
            // gives it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Null when neither the theme nor the toolbar step gave an action bar; the Up arrow is
        // then not set at all.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Uses the same name list as onOptionsItemSelected, so the arrow shows exactly when
            // pressing it would start a parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The colors are known once the screen's own onCreate has built its views. No image gives a
     * swatch here, so both are -1: the background and the foreground stay those of the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Up starts the first parent screen that loads, on top of its existing instance, and closes
     * this one. Without a parent it only closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(getParentClassNamesArray());
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP finishes the screens above an existing parent instance
                // instead of stacking a second copy of it.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs in both branches, so Up with no loadable parent acts like Back for this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by a screen after it has inflated its own menu. This base adds no items of its own,
     * so addBaseItems changes nothing; the menu is shown.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Sets the title shown in the toolbar (or the window title without one).
     */
    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Sets the screen's layout. Called by onCreate before the toolbar is looked up.
     */
    protected void setContentView() {
    }

    /**
     * True when the screen colors the window (status bar) itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the toolbar colors are known. -1 for either color means none was found.
     */
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
    }

    protected boolean isParentReachable() {
        return findParentClass(getParentClassNamesArray()) != null;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        // With no names, findParentClass returns null: no Up arrow is shown, and home only
        // finishes the screen.
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the first name that loads. For {"a.Missing", "a.Home"} the first throws
     * ClassNotFoundException and the class a.Home is returned. Null for a null or empty array or
     * when no name loads.
     */
    private static Class<?> findParentClass(String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // The next name is tried.
                }
            }
        }
        return null;
    }
}
