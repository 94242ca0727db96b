/*
 * Robolectric tests of the audio cache. AudioCacheService starts worker IntentServices
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), and each test pulls the
 * started intents from the shadow application and runs their handlers on the test thread. A local
 * HttpServer supplies audio, HTML and slowly dripped bodies. A local broadcast receiver records
 * the suffix of every cache broadcast so each step's outcome can be checked. Idling the main
 * looper delivers broadcasts and callbacks between steps, and tearDown stops the server, removes
 * the receiver and destroys every service built.
 */
package com.ixlerel.dev636428.app798604;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix from which action, extra and broadcast names are built, so these strings must
     * match the ones the app's classes use.
     */
    private static final String P = "com.ixlerel.dev636428.app798604.";
    /**
     * 20,000 zero bytes, sent whole for normal paths; the downloaded file is compared with it byte
     * for byte.
     */
    private static final byte[] BODY = new byte[20000];

    private Application app;
    private HttpServer server;
    /**
     * Written on the server's thread and read by the test, hence volatile. It holds the Accept
     * header of the latest request.
     */
    private volatile String acceptSeen;
    private final List<String> actions = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is stored
            // as "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = path.startsWith("/slow");
            // A length of 0 makes the server send a chunked body of unknown length. The slow path
            // then writes 500 chunks of 1024 bytes with 20 ms pauses, about ten seconds in all,
            // which is long enough to cancel mid-download.
            exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 500 : 1); i++) {
                    out.write(BODY, 0, slow ? 1024 : BODY.length);
                    out.flush();
                    if (slow) Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent cacheAction(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Runs the tasks queued on the main looper, where local broadcasts and posted callbacks are
     * delivered in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main looper
     * each round. The final assert fails the test if the condition never became true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    /**
     * Invokes the protected onHandleIntent by reflection, synchronously on the calling thread.
     * getDeclaredMethod only finds a method the runtime class declares itself, so a subclass that
     * merely inherits onHandleIntent cannot be run through here.
     */
    private static void handle(IntentService service, Intent intent) throws Exception {
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    /** Hands the next intent the app started to a new instance of the expected service. */
    private Intent runNext(Class<? extends IntentService> type) throws Exception {
        // Started services come out in the order they were started. If none is pending, this is
        // null and the next line throws.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Each intent gets a fresh service instance, and the idle afterwards delivers whatever
        // broadcasts the handler sent.
        handle(Robolectric.buildIntentService(type, next).create().get(), next);
        idle();
        return next;
    }

    private AudioCacheService newService() {
        // Controllers are kept so that tearDown can destroy each service.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    @Test
    public void downloadDeleteAndRefusedHtml() throws Exception {
        AudioCacheService service = newService();
        String uri = url("/a.mp3");
        // The DOWNLOAD action is expected to start exactly one FileDownloader, which runNext then
        // executes against the local server.
        service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", uri), 0, 1);
        runNext(FileDownloader.class);
        assertEquals("audio/*", acceptSeen);
        String path = service.getItemPath(uri);
        // The file must land inside the service's cache directory and hold exactly the served
        // bytes.
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isItemCached(uri));
        assertTrue(actions.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Requests that send no download, for an item already cached or while caching is off,
        // leave the service out of the foreground.
        assertTrue(service.download(uri));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CachePrefs.KEY_CACHE_ENABLED, false).commit();
        assertFalse(service.download(url("/off.mp3")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CachePrefs.KEY_CACHE_ENABLED, true).commit();
        // Null here proves that neither call queued a downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(cacheAction("DELETE", "FROM_URI", uri), 0, 2);
        waitFor(() -> actions.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));

        // A body served as text/html must be refused: the item ends in ERROR, no file is left
        // behind and an ERROR broadcast is sent.
        String page = url("/page.html");
        service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", page), 0, 3);
        runNext(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(actions.contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsInFreshService() throws Exception {
        AudioCacheService first = newService();
        // State is set directly on the map, without any download, so the saved file has a known
        // item to check: pinned, DOWNLOADED, progress 42.
        first.setItemPinned("k", true);
        first.setItemProgressStatus("k", 42, CacheItem.CacheState.DOWNLOADED);
        first.onStartCommand(cacheAction("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertTrue(actions.contains("SAVED"));

        // Dropping the static registration makes the next service read the file instead of reusing
        // the in-memory map of the same name.
        AudioCacheService.registerCacheMap("saved.dat", null); // as in a new process
        AudioCacheService fresh = newService();
        fresh.onStartCommand(cacheAction("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
        runNext(AudioCacheLoader.class);
        assertTrue(actions.contains("LOADED"));
        CacheItem item = fresh.getItem("k");
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
    }

    /** A download for a cache file no longer current is recorded in that file, which later merges in. */
    @Test
    public void updaterMarksOtherFileThenMergeAndDelete() throws Exception {
        AudioCacheService service = newService();
        // Switching cache files starts an AudioCacheLoader, which runNext runs even though own.dat
        // does not exist yet.
        service.switchCache("own.dat", false);
        runNext(AudioCacheLoader.class); // no file yet
        String uri = url("/b.mp3");
        service.download(uri);
        // The download queued under own.dat is still pending when the service switches to
        // shared.dat. Its intent is taken before the second loader's, matching the order in which
        // they were started.
        service.switchCache("shared.dat", false);
        Intent download = shadowOf(app).getNextStartedService();
        runNext(AudioCacheLoader.class);
        // The download only runs now, so it finishes while shared.dat is current. Its result is
        // therefore expected to reach own.dat through an AudioCacheUpdater with SET_DOWNLOADED.
        handle(Robolectric.buildIntentService(FileDownloader.class, download).create().get(), download);
        idle();
        // An entry in the current map, used below to check that merging adds to the map rather
        // than replacing it.
        service.setItemStatus("other", CacheItem.CacheState.QUEUED);
        Intent update = runNext(AudioCacheUpdater.class);
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        // Reads own.dat directly to confirm that the updater recorded the item with the path the
        // downloader wrote to, while the current map holds no data for it.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "own.dat", null);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(uri).state);
        assertEquals(download.getStringExtra(P + "extra.TO_PATH"), saved.getPath(uri));
        assertFalse(service.hasItemData(uri));

        // MERGE_AND_DELETE asks the loader to fold own.dat into the current map and remove the
        // file.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "own.dat").putExtra(P + "extra.MERGE_AND_DELETE", true);
        handle(Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().get(), merge);
        idle();
        assertTrue(service.isItemCached(uri));
        assertTrue(service.hasItemData("other"));
        // own.dat is no longer registered, and shared.dat still maps to the service's own map
        // object.
        assertNull(AudioCacheService.getCacheMap("own.dat"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("shared.dat"));
        // The file goes away asynchronously, hence waitFor. A notfound_ flag for it is then
        // expected in the service's preferences.
        waitFor(() -> !app.getFileStreamPath("own.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_own.dat", false));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = newService();
        String uri = url("/slow.mp3");
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        // The downloader blocks in onHandleIntent, so it runs on its own thread while this thread
        // watches its progress and sends the cancel.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> {
            try {
                handle(downloader, download);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String toPath = download.getStringExtra(P + "extra.TO_PATH");
        // Bytes arrive first in a file named TO_PATH plus ".part"; once that file has any, the
        // download is known to be under way.
        File part = new File(toPath + ".part");
        worker.start();
        waitFor(() -> part.length() > 0);
        // CANCEL reaches the same downloader instance through onStartCommand while its handler is
        // still running on the worker thread.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // A bounded wait for the worker. After it, the item must be CANCELLED and both the final
        // and the partial file must be gone.
        worker.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(toPath).exists());
        assertFalse(part.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void capacityDropsOldestUnpinned() throws Exception {
        List<String> events = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion, its URI and whether the file
        // delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> events.add("deleted " + uri + " " + ok));
        // Trace: a and b are added, then c makes three items. b is dropped together with its file,
        // while a, marked cached, survives. The repeated QUEUED for c records no second status
        // event, so only two events appear.
        map.statusListener = (key, state) -> events.add(key + " " + state);
        File pinned = File.createTempFile("pinned", ".mp3");
        File old = File.createTempFile("old", ".mp3");
        map.setPath("a", pinned.getPath());
        map.setCached("a", true);
        map.setPath("b", old.getPath());
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals("[c QUEUED, deleted b true]", events.toString());
        assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
        assertTrue(pinned.exists());
        assertFalse(old.exists());
    }

    @Test
    public void onlyIfChangedSavesDirtyCache() throws Exception {
        AudioCacheService service = newService();
        // ONLY_IF_CHANGED ties the save to unsaved changes. A clean map starts no saver, a change
        // starts one, and right after that save another request again starts none.
        Intent save = cacheAction("SAVE_CACHE", "FILENAME", "dirty.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        service.setItemStatus("k", CacheItem.CacheState.QUEUED);
        service.onStartCommand(save, 0, 2);
        runNext(AudioCacheSaver.class);
        service.onStartCommand(save, 0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // A change made after the saver has read the map is still unsaved once that save ends.
        service.setItemStatus("k", CacheItem.CacheState.READY);
        // The saver's handler runs but the looper is not idled. The map therefore changes again
        // after the saver has read it and before its completion is delivered.
        service.onStartCommand(save, 0, 4);
        Intent saving = shadowOf(app).getNextStartedService();
        handle(Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get(), saving);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setItemStatus("k", CacheItem.CacheState.QUEUED);
        idle();
        assertTrue(actions.contains("SAVED"));
        // That change came after the map was read, so this request must start a saver again.
        service.onStartCommand(save, 0, 5);
        runNext(AudioCacheSaver.class);
    }

    /** Destroyed, as from the main thread, once it opens the cache file to read it or to write it. */
    public static class DestroyedUpdater extends AudioCacheUpdater {
        /**
         * Static because Robolectric builds the instance. False destroys the updater when it opens
         * the cache file for reading; true destroys it when it opens the file for writing.
         */
        static boolean whileSaving;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (!whileSaving) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (whileSaving) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterDestroyedWhileLoadingOrSavingReportsCancelledAndKeepsTheFile() throws Exception {
        // kept.dat is seeded with one item and its bytes are kept, to prove below that neither
        // interrupted update changes the file.
        AudioCacheMap kept = new AudioCacheMap();
        kept.setStatus("old", CacheItem.CacheState.READY);
        kept.save(app, "kept.dat", null);
        byte[] before = Files.readAllBytes(app.getFileStreamPath("kept.dat").toPath());
        IntentFilter filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same receiver is also registered for the updater's CANCELLED and SAVED broadcasts,
        // so both land in actions.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (boolean whileSaving : new boolean[] {false, true}) {
            DestroyedUpdater.whileSaving = whileSaving;
            Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "kept.dat")
                    .putExtra(P + "extra.KEY", "new").putExtra(P + "extra.PATH", "/new.mp3");
            // onHandleIntent is called directly because handle() only finds methods that the
            // runtime class declares itself, and DestroyedUpdater does not declare it.
            Robolectric.buildIntentService(DestroyedUpdater.class, update).create().get().onHandleIntent(update);
            idle();
        }
        // Each run must report CANCELLED and never SAVED.
        assertEquals("[CANCELLED, CANCELLED]", actions.toString());
        assertArrayEquals(before, Files.readAllBytes(app.getFileStreamPath("kept.dat").toPath()));
    }

    @Test
    public void foregroundEndsWithLastPendingDownload() throws Exception {
        AudioCacheService service = newService();
        // Two downloads are queued; asking again for the first returns true without starting a
        // third.
        service.download(url("/1.mp3"));
        service.download(url("/2.mp3"));
        assertTrue(service.download(url("/1.mp3")));
        runNext(FileDownloader.class);
        // The service must stay in the foreground while the second download is still pending, and
        // leave it only after that one finishes.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
