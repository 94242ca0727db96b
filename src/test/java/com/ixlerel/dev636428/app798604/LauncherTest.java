/*
 * Exercises the launcher screen under Robolectric. Each test builds LauncherActivity through its
 * whole start-up lifecycle, then checks one of three things: the grid of screen entries, the
 * menu's share and preferences items, or how start and stop reach SessionTracker's static fields.
 * launch() also runs pending main-looper work, so that the grid's view holders exist before a test
 * looks them up. The only state the tests share is SessionTracker's static counters.
 */
package com.ixlerel.dev636428.app798604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * setup() drives the activity through create, start, resume and visible. Idling the main
     * looper afterwards lets posted layout work finish, because findViewHolderForAdapterPosition
     * returns null for positions that are not laid out yet.
     */
    private LauncherActivity launch() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The w640dp qualifier fixes the screen width that the span count is derived from, so the
     * expected count of 4 below holds only at this width.
     */
    @Test
    @Config(qualifiers = "w640dp")
    public void gridListsBothScreensAndTapOpensOne() {
        LauncherActivity activity = launch();
        RecyclerView grid = activity.findViewById(R.id.recycler);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Audio Player", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("Photo Gallery", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView).getText().toString());

        // The tap goes through the item view's own click listener, just as a real touch would.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started component is the package name followed by the gallery's class name, which
        // ties grid position 1 to that activity.
        assertEquals(activity.getPackageName() + ".Photogallery_1592850990_0651f85e4e", started.getComponent().getClassName());

        // Twice the reference width holds twice the minimum of two columns, however often the
        // grid is attached again.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the grid runs any attach-time span calculation again, and the
        // second assert requires that this does not pile up extra columns.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void menuSharesTheAppAndOpensPreferences() {
        LauncherActivity activity = launch();
        // clickMenuItem returns true only when the activity reports that it handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must contain the app's name, checked against the string resource rather
        // than a literal.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        Intent preferences = shadowOf(activity).getNextStartedActivity();
        // The intent the menu started is fed into a new PreferencesActivity, so the check covers
        // the screen the menu really targets.
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, preferences).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_container);
        assertNotNull(fragment.findPreference("push_notifications"));
    }

    @Test
    public void foregroundChangesReachSessionTracking() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(SessionTracker.inForeground);
        // The count is read first because SessionTracker's fields are static and keep values from
        // earlier tests in the same process.
        int sessions = SessionTracker.sessionCount;
        controller.pause().stop();
        assertFalse(SessionTracker.inForeground);
        // A start that follows a stop counts as a new session, so the count rises by exactly one.
        controller.start();
        assertEquals(sessions + 1, SessionTracker.sessionCount);
    }
}
