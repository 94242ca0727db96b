/*
 * Application subclass that installs multidex support, exposes the app's Resources and Context
 * through static getters, and runs the setup, ad and service initializers when the process starts.
 * A lifecycle callback counts started activities and tells a static listener when the app enters
 * or leaves the foreground. applyForegroundState turns such a change into a SessionTracker
 * foreground or background call, passing the stored context on background.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    /**
     * Number of activities now between onStart and onStop. Each callback moves it by one, so it
     * reaches 0 only once every started activity has stopped.
     */
    public int startedCount = 0;

    public static Resources getAppResources() {
        return resources;
    }

    /**
     * Static and may be null. If it is unset when the count crosses between 0 and 1, that
     * transition is dropped and never reported later.
     */
    public static ForegroundListener foregroundListener;

    /**
     * The background call passes appContext, which stays null until onCreate has assigned it.
     */
    static void applyForegroundState(boolean isForeground) {
        if (isForeground) {
            SessionTracker.onForeground();
        } else {
            SessionTracker.onBackground(appContext);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // by the time the initializers run.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities so the listener hears when the app enters or leaves the foreground.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount += 1;
                // Only the step from 0 to 1 notifies. A second activity starting while one is
                // already visible leaves the state unchanged.
                if (startedCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount -= 1;
                // Only the step from 1 to 0 notifies, so switching between two activities, where
                // the new one starts before the old one stops, reports nothing.
                if (startedCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // The statics are set before the init calls below, so getAppResources and getAppContext
        // return them while those run. Before onCreate they return null.
        resources = getResources();
        appContext = getApplicationContext();

        AppSetup.init();
        AdHelper.init(this);

        AppServices.init(this);
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}
