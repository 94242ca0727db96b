/*
 * Robolectric tests that drive the player screen as a user would, against real AudioService,
 * playlist manager, SetRingtoneService and AudioCacheService instances created before each test.
 * Robolectric only records the intents the screen starts, so run() hands each one to the matching
 * instance and idles the main looper until nothing is left. Bind requests are answered with the
 * services' own binders. A local broadcast receiver collects the ringtone service's results into
 * received, and sent collects every delivered request. end() destroys the screens, then the
 * services, then the receiver, because all of them share one LocalBroadcastManager.
 */
package com.ixlerel.dev636428.app798604;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player screen as a user drives it, with the real AudioService, playlist manager, cache
 * service and SetRingtoneService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Asset folder of the bundled list; trackInfo opens a tone from it so its descriptor gets the
     * same data-source key the player's retriever uses.
     */
    private static final String FOLDER = "Audioplayer_1592850990_1048c87eb2/playlist_0/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action of each intent run() delivered, or the target class name when the intent has none;
     * tests check it to see which requests the screen made.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Actions of the SetRingtoneService results caught by receiver, in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Service instances created by services() before each test; run() calls their entry points
     * directly instead of through a started-service path.
     */
    private AudioService audio;
    private AudioCacheService cache;
    private Audioplayer_1592850990_1048c87eb2_PlaylistManager manager;
    private SetRingtoneService ringtones;
    /**
     * Controller of the most recent player screen; open() replaces it, and earlier ones stay in
     * screens for teardown.
     */
    private ActivityController<Audioplayer_1592850990_1048c87eb2> controller;
    /** Everything a test starts, ended after it: their receivers stay in the shared LocalBroadcastManager otherwise. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Controllers of the services from start(), destroyed in end().
     */
    private final List<ServiceController<?>> running = new ArrayList<>();
    private BroadcastReceiver receiver;
    /**
     * The most recent player activity; row(), text() and click() look their views up in it.
     */
    private Audioplayer_1592850990_1048c87eb2 player;

    @Before
    public void services() {
        // Every media source reports 5000 ms of duration and no preparation delay, so tracks are
        // ready at once and the total time reads "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Services come first so the bind answers registered below can hand out their binders when
        // the screen binds.
        audio = start(AudioService.class);
        manager = start(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class);
        ringtones = start(SetRingtoneService.class);
        cache = start(AudioCacheService.class);
        // The intent must match the action, component and class the screen binds with, or the
        // shadow finds no answer and the connection never gets the real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Both result actions are caught, so a test can tell that only success arrived.
        IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlerel.dev636428.app798604.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // Registered on the process-wide LocalBroadcastManager; end() removes it so the next test
        // starts with no stale receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Runs only onCreate, not onStartCommand, and records the controller so end() can destroy the
     * service.
     */
    private <S extends Service> S start(Class<S> service) {
        ServiceController<S> started = Robolectric.buildService(service).create();
        running.add(started);
        return started.get();
    }

    @After
    public void end() {
        // The state is read once: a resumed screen is paused and stopped, a stopped one is only
        // destroyed, so screens a test already stopped are not driven through pause twice.
        for (ActivityController<?> screen : screens) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            screen.destroy();
        }
        // Services go after the screens, so screens unbind while the services still exist.
        for (ServiceController<?> service : running) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Hands each intent sent to a service to that service, and runs what they post, until all is done. */
    private void run() {
        // Idle first so handlers posted by a click run and queue their service intents before the
        // queue is read.
        shadowOf(getMainLooper()).idle();
        // The queue is read again after each delivery, so intents started while handling one are
        // delivered too; classes not matched below, such as AudioCacheService, are only recorded.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            sent.add(intent.getAction() != null ? intent.getAction() : name);
            if (name.equals(AudioService.class.getName())) {
                // Called with flags 0 and start id 1 on every delivery.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(manager.getClass().getName())) {
                // Runs synchronously on the test thread, so the manager's work is done when this
                // returns.
                manager.onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.onHandleIntent(intent);
            }
            // Lets broadcasts posted by the service reach the screen before the next intent is
            // handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; each round idles the looper so results
        // posted from background threads reach the screen.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold when the time is up.
        assertTrue(condition.getAsBoolean());
    }

    private Audioplayer_1592850990_1048c87eb2 open() {
        // setup() carries the screen through create, start and resume; run() then delivers the
        // load and start requests that made.
        controller = Robolectric.buildActivity(Audioplayer_1592850990_1048c87eb2.class).setup();
        screens.add(controller);
        player = controller.get();
        run();
        return player;
    }

    private View row(int index) {
        // The row must already be laid out, since only laid-out positions have a view holder.
        return ((RecyclerView) player.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Long-presses the row: the entries of the context menu it opens. */
    private List<String> contextMenu(int index) {
        // The long press opens an AlertDialog whose list adapter holds the menu entries, read from
        // the latest dialog.
        row(index).performLongClick();
        List<String> entries = new ArrayList<>();
        Adapter adapter = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }

    /** Picks an entry of the row's context menu. */
    private void contextMenu(int index, String entry) {
        List<String> entries = contextMenu(index);
        // Entries are matched by their shown text, so the names tests pass must equal the menu
        // strings.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entries.indexOf(entry));
        // Runs the handler of the chosen entry.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        // run() afterwards delivers whatever service requests the click issued.
        player.findViewById(id).performClick();
        run();
    }

    @Test
    public void launcherOpenExpandsTheBundledListSavesItAndPlaysTrackZero() {
        // Starts from LauncherActivity and builds the player from the intent its first row
        // started, so the player gets the launcher's extras.
        ActivityController<LauncherActivity> launch = Robolectric.buildActivity(LauncherActivity.class).setup();
        screens.add(launch);
        LauncherActivity launcher = launch.get();
        ((RecyclerView) launcher.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        controller = Robolectric.buildActivity(Audioplayer_1592850990_1048c87eb2.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(controller);
        player = controller.get();
        run();
        // A first open both loads and expands the bundled list.
        assertTrue(sent.containsAll(Arrays.asList(manager.ACTION_LOAD, manager.ACTION_EXPAND)));
        assertEquals(PlaylistManagerStatus.SAVED, Audioplayer_1592850990_1048c87eb2_PlaylistManager.readStatus(player));
        // The list has four rows: row 1 is "Tone E" and row 3 is the stream "Local Stream".
        assertEquals(4, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        // Only the current track's row shows the playing mark.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Tone A", text(R.id.track_title));

        // A fresh open while a track plays leaves it playing, here with the service connecting
        // only after the saved list has loaded.
        row(2).performClick();
        // Track 2 is now current; the reopen below must not move it back to 0.
        run();
        // Makes the new screen's bind fail, so the connection below is called by hand after run()
        // has already loaded the list.
        shadowOf(app).declareActionUnbindable(AudioService.ACTION_START);
        // Cleared so the check at the next assertion sees only the second open's requests.
        sent.clear();
        open();
        // Reads the private connection by reflection and connects it with the real binder.
        ReflectionHelpers.<ServiceConnection>getField(player, "audioServiceConnection")
                .onServiceConnected(new ComponentName(app, AudioService.class), audio.onBind(null));
        run();
        // The saved status makes the second open load but not expand.
        assertTrue(sent.contains(manager.ACTION_LOAD) && !sent.contains(manager.ACTION_EXPAND));
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals("Local Stream", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // A stream row still lists all five entries, in this order; refusing a stream happens only
        // once an entry is picked.
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]",
                contextMenu(3).toString());
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        open();
        // Row 2 is the track titled "Silence".
        row(2).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals("Silence", text(R.id.track_title));

        // Pausing swaps the buttons: play shows, pause is gone.
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());
        // While paused the current time blinks: hidden after 500 ms, shown again 500 ms later.
        View time = player.findViewById(R.id.time_current);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        // prev goes from track 2 to track 1 ("Tone E") and next returns to 2.
        click(R.id.prev);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.next);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals("0:05", text(R.id.time_total));

        SeekBar bar = player.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to 3000 ms; the checks
        // allow 100 ms of drift and 3000 ms shows as "0:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        run();
        assertEquals(3000, audio.getPosition(), 100);
        assertEquals(3000, bar.getProgress(), 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndAppliedToTheServiceList() {
        open();
        ImageView repeat = player.findViewById(R.id.indicator_repeat);
        // Each click on the indicator moves the mode on: the first gives ONE_TRACK, the second
        // ALL_TRACKS, and the icon resource follows.
        click(R.id.indicator_repeat);
        // The list's own field is checked here and the service's setting after the second click,
        // so both carry the change.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatModeSetting());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu items set a mode directly, without cycling.
        shadowOf(player).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatModeSetting());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleModeSetting());
        // Shuffling builds an order covering all four tracks.
        assertEquals(4, audio.getPlaylist().shuffleOrder.size());
        shadowOf(player).clickMenuItem(R.id.repeat_mode_single);
        // The screen is stopped with shuffle on and repeat single, so the reopen below must
        // restore both.
        controller.pause().stop();
        run();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleModeSetting());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatModeSetting());
        shadowOf(player).clickMenuItem(R.id.shuffle_mode_off);
        // Turning shuffle off stores "SEQUENTIAL" under PLAYLIST_MODE in the preferences named
        // after AudioActivity.
        assertEquals("SEQUENTIAL", player.getSharedPreferences("com.ixlerel.dev636428.app798604.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleModeSetting());
    }

    @Test
    public void optionsMenuRefreshesWithTheSpinnerSharesAndStops() {
        open();
        // The screen keeps this item; while a refresh is pending its action view is expanded as a
        // spinner.
        MenuItem refresh = ReflectionHelpers.getField(player, "refreshMenuItem");
        assertTrue(shadowOf(player).clickMenuItem(R.id.refresh));
        // Expanded right after the click, before run() has delivered the expand request.
        assertTrue(refresh.isActionViewExpanded());
        sent.clear();
        run();
        // Delivering EXPAND and its result collapses the spinner again.
        assertTrue(sent.contains(manager.ACTION_EXPAND));
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(player).clickMenuItem(R.id.share));
        // Share text is "Listening to " plus the current title; track 0 is "Tone A".
        assertEquals("Listening to Tone A", shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        // With a current track, jumping to it shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(player).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        // Index -1 means no current track, so the jump then shows the no_current_track toast.
        audio.getPlaylist().setCurrentIndex(-1);
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Robolectric keys sources by string; this transform makes an asset descriptor's key
        // "asset@" plus its offset, so the tags added here match what the player's retriever
        // reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "tone_660.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Artist and year are given but no album, so the album row must be GONE.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        contextMenu(1, "Track info");
        // Track info is loaded in the background; await polls the screen's flag.
        await(() -> player.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The description comes from the list entry, not from the tags.
        assertEquals("Half a second of 660 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        contextMenu(1, "Share");
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamTrackInfoReadsTheShoutcastPageAndKeepsAPageInTheWrongFormFileTrackInfoItsTags() throws Exception {
        // Held in a one-element array so the handler always serves the current text and the test
        // can swap it between requests.
        String[] page = {"<html><body>5,1,10,100,4,128,Song, with comma</body></html>"};
        // Port 0 lets the system pick a free port, read back below to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            open();
            // A stream pointing at the local server and a plain file path, with titles, empty
            // descriptions and their types.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(player).withTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "/music/song.mp3"},
                    new String[]{"Radio", "Song"}, new String[]{"", ""}, new String[]{"STREAM", "FILE"});
            // Replaces the current list and announces it, so the screen reloads its rows without
            // going through the manager.
            Audioplayer_1592850990_1048c87eb2_PlaylistManager.setCurrentPlaylist(builder.build());
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(manager.BROADCAST_PLAYLIST_LOADED));
            run();
            contextMenu(0, "Track info");
            await(() -> player.showingTrackInfo);
            Dialog info = ShadowDialog.getLatestDialog();
            // The station title is joined to the song from the page; everything after the sixth
            // comma is kept as one title, comma included.
            assertEquals("Radio\n\nSong, with comma", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            // Listeners 5, unique 4, peak 10, maximum 100 and bitrate 128 are taken from the
            // page's comma-separated fields.
            assertEquals("The station is online.\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());

            // The page is swapped before closing, so the next request gets a body without those
            // fields.
            page[0] = "<html><body>offline</body></html>";
            ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(player.showingTrackInfo);
            // Robolectric prepares a managed dialog only when it creates it, so each result gets a new one.
            player.removeDialog(Audioplayer_1592850990_1048c87eb2.DIALOG_TRACK_INFO);
            contextMenu(0, "Track info");
            // A page in the wrong form is kept in lastBadHtml and only a toast is shown, no
            // dialog.
            await(() -> page[0].equals(player.lastBadHtml));
            assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // File tags are keyed by the path; only an album is given, so the artist row must be
            // GONE.
            ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            contextMenu(1, "Track info");
            await(() -> player.showingTrackInfo);
            info = ShadowDialog.getLatestDialog();
            assertEquals("Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            // Stopped at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionsAndMakesTheCopyTheDefault() throws Exception {
        // Mounted external storage lets the service write its copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS refused, confirming the request sends the user to the
        // manage-write-settings screen first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result is delivered, so the screen moves on to asking for storage
        // with request code 1.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage makes the screen start SetRingtoneService, which run() delivers.
        player.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        // The new default ringtone points at a media entry marked as a ringtone, not an alarm, in
        // the Ringtones bucket.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals("1 0 Ringtones", entry.getInt(0) + " " + entry.getInt(1) + " " + entry.getString(2));
        entry.close();
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            int size = 0;
            // Counts the bytes of the copy one at a time.
            while (copy.read() != -1) {
                size++;
            }
            assertEquals(4044, size);
        }
        // Exactly one result arrived, the success, with no error.
        assertEquals(Arrays.asList("com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_SET"), received);
    }

    @Test
    public void soundRequestsThatCannotBeDone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        contextMenu(0, "Set as notification sound");
        // A notification sound asks for storage with request code 2; a denial starts nothing.
        assertEquals(2, shadowOf(player).getLastRequestedPermission().requestCode);
        player.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with storage granted, the stream row is refused with a toast.
        contextMenu(3, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // An item with id 9 in group 1 that the screen cannot map to a track gives the error
        // toast.
        RoboMenuItem invalid = new RoboMenuItem(9);
        invalid.setGroupId(1);
        player.onContextItemSelected(invalid);
        assertEquals(player.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        run();
        // No ringtone request was made at any point, and no file was written to the notifications
        // folder.
        assertFalse(sent.contains(SetRingtoneService.class.getName()));
        assertEquals(0, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_440.wav").length());
    }

    @Test
    public void withNoPlaylistTheControlsSaySo() {
        // A stored LOADING status in the manager's preferences leaves the screen with no playlist,
        // so next only toasts error_no_playlist.
        app.getSharedPreferences("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistManagerStatus.LOADING.name()).commit();
        open();
        click(R.id.next);
        assertEquals(player.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(player.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(audio.isStopped());
    }

    @Test
    public void cacheServiceIsBoundWhileStartedAndSyncedWithTheCachedFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two cached entries, but only a.wav is created on disk below.
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName("tone_440.wav", "a.wav");
        map.setCached("tone_440.wav", true);
        map.setFileName("tone_660.wav", "b.wav");
        map.setCached("tone_660.wav", true);
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "a.wav").createNewFile());
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // The service is switched to other.dat with an item marked READY, so opening must switch
        // it to the registered audio_cache.dat.
        cache.switchCache("other.dat", false);
        cache.setItemStatus("other", CacheItem.CacheState.READY);
        open();
        assertEquals("audio_cache.dat", cache.currentFile);
        // The old map's file stays on disk while its map is no longer registered.
        assertTrue(app.getFileStreamPath("other.dat").exists());
        assertNull(AudioCacheService.getCacheMap("other.dat"));
        // Stopping the screen unbinds its cache connection.
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(
                ReflectionHelpers.getField(player, "cacheServiceConnection")));
        // Restarting rebinds and syncs: tone_660 is unpinned, tone_440 stays pinned and is PLAYING
        // as the current track.
        controller.restart().resume();
        run();
        await(() -> !map.getItem("tone_660.wav").pinned);
        assertTrue(map.getItem("tone_440.wav").pinned);
        assertEquals(CacheItem.CacheState.PLAYING, map.getItem("tone_440.wav").state);
    }
}
