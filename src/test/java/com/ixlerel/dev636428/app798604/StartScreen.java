/*
 * Boots the app the way Android would and writes screens to PNG files, with services kept as real
 * objects in the same process. start() creates every manifest service and registers each one's
 * binder for the intents the app binds with. It then launches the manifest's launcher activity and
 * saves it, and optionally taps the entry named by the screen property and saves what opens.
 * Before drawing, save() pumps for about two seconds, handing each started intent that is not a
 * bind to its service's onStartCommand.
 */
package com.ixlerel.dev636428.app798604;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android does (the manifest's launcher activity in the real application) and
 * saves what the screen shows in target/screens/. With -Dscreen=ClassName it then taps that
 * screen's entry in the launcher grid and saves the screen it opens too. The manifest's services
 * run in the same process: binding reaches the real service, and each intent started is handed on to
 * its service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the class name from the manifest, and looked up by the component class name of each
     * bind or start intent.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Compared by identity, so only the very intent object already handed on is recognised when it
     * shows up again as a bind.
     */
    private final Set<Intent> handed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void start() throws Exception {
        // The host has no media decoder: every source plays as a 5 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            // Each manifest service is created once, and that one instance serves every bind and
            // start for the whole run.
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            services.put(info.name, service);
            ComponentName component = new ComponentName(app, info.name);
            bindIntents.add(new Intent().setComponent(component));
        }
        // The app also binds AudioService with an ACTION_START intent, so that intent is
        // registered with the same binder.
        bindIntents.add(new Intent(AudioService.ACTION_START).setClass(app, AudioService.class));
        for (Intent bind : bindIntents) {
            // Each bind intent maps to the binder the live service returns, so bindService
            // connects to that service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    services.get(bind.getComponent().getClassName()).onBind(bind));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherActivity launcher = (LauncherActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        save(launcher, "launcher");

        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The position is the screen's index in the launcher's class-name list, which gives
            // the grid order tapped below.
            int position = Arrays.asList(launcher.getActivityClassNames()).indexOf(screen);
            RecyclerView grid = launcher.findViewById(R.id.recycler);
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            save(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get(), screen);
        }
    }

    /**
     * Robolectric lists each intent that binds a service among those that start one, as the very
     * object passed. The app binds AudioService with its START intent and with the play intent
     * that it has just started, and AudioCacheService with an intent that names it alone.
     */
    private boolean isBindIntent(Intent intent) {
        // The handed check comes first, because the play intent is first handed on as a start and
        // then reappears as a bind.
        return handed.contains(intent) || AudioService.ACTION_START.equals(intent.getAction())
                || (intent.getAction() == null && intent.getExtras() == null);
    }

    private void save(Activity activity, String name) throws Exception {
        // 40 rounds of 50 ms give about 2 s for loads and playback to settle. The round number is
        // passed as the start id.
        for (int i = 0; i < 40; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!isBindIntent(intent)) {
                    handed.add(intent);
                    services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View view = activity.getWindow().getDecorView();
        // The decor view is already laid out by setup(), so its width and height give the bitmap's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens if it
        // is missing.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
