/*
 * Drives the playlist manager service through its start-command path and checks three results: the
 * local broadcasts it sends, the status it records, and the playlist file it writes. setUp
 * registers one receiver with LocalBroadcastManager for all five result actions, and it appends
 * intents to received in arrival order. run() starts one command, then waits until that list
 * reaches an expected running total. The current playlist goes through the manager's static
 * setCurrentPlaylist and getCurrentPlaylist, so tests set it before an expand and read it
 * afterwards.
 */
package com.ixlerel.dev636428.app798604;

import static com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The file name in the app's private files directory that expand saves to and load reads back.
	 * The tests locate it with getFileStreamPath.
	 */
	static final String FILE = "Audioplayer_1592850990_1048c87eb2_playlist.json";
	private final List<Intent> received = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
		for (String action : new String[]{BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
				BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		// A broadcast matches only if each of its categories is in the filter, so adding
		// CATEGORY_DEFAULT lets through intents that carry it as well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Kept in a list rather than counted, so tests can check both the order of actions
				// and their extras.
				received.add(intent);
			}
		}, filter);
	}

	/** Runs the intent through the manager's own start path and waits for its broadcasts. */
	static void run(ServiceController<Audioplayer_1592850990_1048c87eb2_PlaylistManager> controller,
			Intent intent, List<Intent> received, int broadcasts) throws InterruptedException {
		// Runs onStartCommand with flags 0 and start id 1 on the same service instance each time,
		// so state kept by the manager carries over between calls.
		controller.withIntent(intent).startCommand(0, 1);
		// broadcasts is a running total, the size received must reach after this command, not how
		// many this command alone sends. The loop waits up to 500 × 10 ms, about 5 s.
		for (int i = 0; i < 500 && received.size() < broadcasts; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(broadcasts, received.size());
	}

	/**
	 * Names the four resource arrays of bundled tracks and asks the manager to save the expanded
	 * result to FILE, which produces a second broadcast after the expand.
	 */
	static Intent expandIntent(Context context) {
		final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1592850990_1048c87eb2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1592850990_1048c87eb2_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1592850990_1048c87eb2_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1592850990_1048c87eb2_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1592850990_1048c87eb2_track_types);
		intent.putExtra(EXTRA_FILENAME, FILE);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	/**
	 * fileDirectory is the folder that item paths are resolved under. For example, tone_440.wav
	 * becomes Audioplayer_1592850990_1048c87eb2/playlist_0/tone_440.wav, as asserted later.
	 */
	static Playlist.PlaylistBuilder screenBuilder() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("player", "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2");
		builder.fileDirectory = "Audioplayer_1592850990_1048c87eb2/playlist_0";
		return builder;
	}

	@Test
	public void loadOfMissingFileIsNotLoadedAndNotFound() throws Exception {
		run(Robolectric.buildService(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class).create(),
				createLoadIntent(app, "missing.json"), received, 1);
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, received.get(0).getAction());
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA_STATUS));
		// NOT_FOUND appears both as the broadcast extra and as the status that readStatus finds
		// stored afterwards.
		assertEquals(PlaylistManagerStatus.NOT_FOUND, readStatus(app));
	}

	@Test
	public void expandsBundledTracksSavesThemAndLoadsThemBack() throws Exception {
		assertTrue(Playlist.hasExpandablePlaylist(app));
		setCurrentPlaylist(screenBuilder().build());
		final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		final AudioService audio = service.get();
		// The service is given the playlist before the expand, so the test can check that the
		// expand updates the running service too.
		audio.setPlaylist(getCurrentPlaylist());
		final ServiceController<Audioplayer_1592850990_1048c87eb2_PlaylistManager> controller =
				Robolectric.buildService(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class).create();
		run(controller, expandIntent(app), received, 2);
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
		assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
		assertEquals(PlaylistManagerStatus.SAVED, readStatus(app));
		final Playlist expanded = getCurrentPlaylist();
		assertEquals(4, expanded.size());
		// The running service plays from the expanded list.
		assertSame(expanded, audio.getPlaylist());
		assertEquals("Audioplayer_1592850990_1048c87eb2/playlist_0/tone_440.wav", expanded.getItemPath(0));
		// The fourth track is a stream, and its path is kept as given rather than prefixed with
		// the folder.
		assertEquals("http://127.0.0.1:8000/stream", expanded.getItemPath(3));
		assertTrue(expanded.getItem(3).type.isStream());
		final JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				app.getFileStreamPath(FILE).toPath()), "UTF-8"));
		assertEquals("Tone E", json.getJSONArray("items").getJSONObject(1).getString("title"));

		// The expected total rises to 3, so this load adds one broadcast, and its status is FRESH
		// because the file was just written.
		run(controller, createLoadIntent(app, FILE), received, 3);
		assertEquals(BROADCAST_PLAYLIST_LOADED, received.get(2).getAction());
		assertEquals(PlaylistManagerStatus.FRESH, readStatus(app));
		final Playlist loaded = getCurrentPlaylist();
		// Loading builds a new Playlist object, which must still equal the saved one in items and
		// folder.
		assertNotSame(expanded, loaded);
		assertEquals(expanded.items, loaded.items);
		assertTrue(loaded.matches(expanded));
		assertEquals(expanded.folder, loaded.folder);
		service.destroy();
	}

	@Test
	public void cancelStopsLaterLoadAndExpand() throws Exception {
		final ServiceController<Audioplayer_1592850990_1048c87eb2_PlaylistManager> controller =
				Robolectric.buildService(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class).create();
		// A cancel sent before any work makes both later commands report cancellation through
		// BROADCAST_ERROR. The expand still names its playlist id and saves nothing.
		controller.withIntent(new Intent(ACTION_CANCEL, null, app, Audioplayer_1592850990_1048c87eb2_PlaylistManager.class))
				.startCommand(0, 1);
		run(controller, createLoadIntent(app, "missing.json"), received, 1);
		assertEquals(BROADCAST_ERROR, received.get(0).getAction());
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA_STATUS));
		setCurrentPlaylist(screenBuilder().build());
		run(controller, expandIntent(app), received, 2);
		assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA_STATUS));
		assertEquals("player", received.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void savedPlaylistOlderThanMaximumAgeOrFromTheFutureIsStale() throws Exception {
		// Saves a one-track playlist directly through Playlist.Loader, so the file exists without
		// running an expand.
		final Playlist.Loader saver = new Playlist.Loader(screenBuilder()
				.withTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"ASSET"}).build());
		saver.save(app, FILE);
		final File file = app.getFileStreamPath(FILE);
		final long day = 86400000L;
		final ServiceController<Audioplayer_1592850990_1048c87eb2_PlaylistManager> controller =
				Robolectric.buildService(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class).create();
		final Intent load = createLoadIntent(app, FILE);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, day);
		// The maximum age is one day. A file modified 25 h ago is STALE, one modified 1 h in the
		// future is also STALE, and one modified 1 h ago loads.
		file.setLastModified(System.currentTimeMillis() - day - 3600000L);
		run(controller, load, received, 1);
		file.setLastModified(System.currentTimeMillis() + 3600000L);
		run(controller, load, received, 2);
		file.setLastModified(System.currentTimeMillis() - 3600000L);
		run(controller, load, received, 3);
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, received.get(0).getAction());
		assertEquals("STALE", received.get(0).getStringExtra(EXTRA_STATUS));
		assertEquals("STALE", received.get(1).getStringExtra(EXTRA_STATUS));
		assertEquals(BROADCAST_PLAYLIST_LOADED, received.get(2).getAction());
	}
}
