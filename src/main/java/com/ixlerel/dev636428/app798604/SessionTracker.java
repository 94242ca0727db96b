/*
 * Keeps a foreground flag and a session count in static fields. onForeground counts a session only
 * when the flag changes from background to foreground, so the sequence foreground, foreground,
 * background, foreground gives a count of 2. onBackground only clears the flag.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;

/**
 * Stand-in for the analytics service's session tracking. It sends nothing: it keeps whether the
 * app is in the foreground and counts the sessions begun, in memory.
 */
public final class SessionTracker {
    static boolean inForeground;
    static int sessionCount;

    private SessionTracker() {
    }

    /** A session begins when the app comes to the foreground. */
    public static void onForeground() {
        if (!inForeground) {
            inForeground = true;
            sessionCount++;
        }
    }

    /** The session ends when the app leaves the foreground. */
    public static void onBackground(Context context) {
        inForeground = false;
    }
}
