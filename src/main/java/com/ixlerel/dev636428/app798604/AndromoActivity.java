/*
 * Template for the app's screens. onCreate has the subclass set its layout, then titles the action
 * bar and sets its up button, and loads ads only when the subclass asks for them. onPostCreate
 * then tints the views. Subclasses supply the layout and the title, and may override the hooks. By
 * default the hooks show no cast and no ads, and the up button finishes the screen.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, the action bar with its title, the options
 * menu and the ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's content view. */
    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    protected String getActivityTitleText() {
        return getActivityTitle();
    }

    protected String getActivityType() {
        return getClass().getSimpleName();
    }

    /** Whether the action bar shows the up button, which closes the screen. */
    protected boolean isBackEnabled() {
        return true;
    }

    protected boolean shouldShowCast() {
        return false;
    }

    protected boolean shouldShowAds() {
        return false;
    }

    /** The app's screens, as class names relative to the app package. */
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called on creation when the screen shows ads. */
    public void onLoadAds() {
    }

    /** Tints the screen's own controls with the toolbar's colours; -1 leaves a colour as it is. */
    protected void applyToolbarColors(int controlsColor, int contentColor) {
    }

    /**
     * Takes a string resource id and does nothing on a theme without an action bar.
     */
    protected void applyActivityTitle(int titleId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so any action bar the subclass sets up along with its
        // layout is the one titled below.
        setContentLayout();
        final ActionBar actionBar = getSupportActionBar();
        // Null on a theme without an action bar; the title and the up button are then skipped.
        if (actionBar != null) {
            actionBar.setTitle(getActivityTitle());
            actionBar.setDisplayHomeAsUpEnabled(isBackEnabled());
        }
        // shouldShowAds returns false unless overridden, so onLoadAds runs only for subclasses
        // that return true.
        if (shouldShowAds()) {
            onLoadAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so that the views it inflates take the colours too.
        applyToolbarColors(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Ends menu creation for the screens that inflate their own menu. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Keeps AppCompat's result, so a screen that does not override this adds no items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When isBackEnabled is false, the home item falls through to the superclass instead of
        // closing the screen.
        if (item.getItemId() == android.R.id.home && isBackEnabled()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen shows the ads of a network.
     */
    public static class AdPolicy {
        /** No ads for the network "none", the app's only network. */
        public boolean isAllowed(Context context, String network) {
            // Example: null and "none" both give false; any other network name gives true.
            return network != null && !"none".equals(network);
        }
    }
}
