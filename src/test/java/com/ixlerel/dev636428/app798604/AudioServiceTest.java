/*
 * Robolectric tests of AudioService playback driven by start intents, with ShadowMediaPlayer
 * firing the player's callbacks. Every data source reports a 1000 ms duration and a configurable
 * preparation delay. The newest player's shadow is kept so a test can fire its completion or error
 * listener. A local receiver turns state, now-playing and error broadcasts into one list of
 * strings that is compared in order. The service is taken from the binder that onBind hands out,
 * and playlists are built from bundled resource arrays.
 */
package com.ixlerel.dev636428.app798604;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final List<String> events = new ArrayList<>();
	private ShadowMediaPlayer lastPlayer;
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Preparation delay reported for every data source. The failure test sets -1, which the shadow
	 * treats as a preparation that never completes, so only the error listener ends it.
	 */
	private int preparationDelay;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, preparationDelay));
		// Kept so that endTrack and the error test act on the player created most recently.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast adds one string: its state if it has one, otherwise its
				// now-playing text, otherwise "error:" followed by the message.
				final String text = intent.getStringExtra(AudioService.EXTRA_STATE) != null
						? intent.getStringExtra(AudioService.EXTRA_STATE)
						: intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT) != null
						? intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
						: "error:" + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				events.add(text);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// The instance under test is the one the binder exposes.
		service = (AudioService) ((LocalBinder<?>) controller.get().onBind(
				new Intent(AudioService.ACTION_START, null, app, AudioService.class))).service.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private Playlist bundledPlaylist() {
		final Resources res = app.getResources();
		final Playlist.PlaylistBuilder builder = PlaylistManagerTest.screenBuilder();
		// Track files, titles, descriptions and types come from bundled string arrays through
		// PlaylistManagerTest.screenBuilder.
		return builder.withTracks(res.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_files),
				res.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_titles),
				res.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_descriptions),
				res.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_types)).build();
	}

	private void send(String action, int index) {
		final Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		controller.withIntent(intent).startCommand(0, 1);
		// Idling lets preparation finish and its broadcasts arrive before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the current track as the media player would, and gives the index then played. */
	private int endTrack() {
		lastPlayer.invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		// -1 stands for a stopped service, so a test can tell an ended play apart from a move to
		// another index.
		return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void playsPausesResumesAndStopsABundledTrack() {
		service.setPlaylist(bundledPlaylist());
		send(service.getPlayAction(), 1);
		// The expected sequence is the track's title, then Preparing, then Playing. The foreground
		// notification's content intent must target Audioplayer_1592850990_1048c87eb2 with
		// fromNotification set.
		assertEquals(Arrays.asList("Tone E", "Preparing", "Playing"), events);
		assertTrue(service.isPrepared());
		assertEquals(1000, service.getDuration());
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2", open.getComponent().getClassName());

		send(service.getPauseAction(), 1);
		assertTrue(service.isPaused());
		// Pausing leaves the foreground. Stop later clears preparation and marks the playlist
		// Stopped.
		assertTrue(shadowOf(service).isForegroundStopped());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		send(service.getStopAction(), 1);
		assertEquals(Arrays.asList("Tone E", "Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
		assertFalse(service.isPrepared());
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
	}

	@Test
	public void nextPrevAndTrackEndFollowRepeatAndShuffle() {
		final Playlist playlist = bundledPlaylist();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// From 0, Next reaches 1, and two Prevs end at 0 with playback still running.
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With repeat off, the end of track 0 moves to 1; with ONE_TRACK, the end of 1 replays 1.
		assertEquals(1, endTrack());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(1, endTrack());
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		assertEquals(3, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of track 3 wraps to 0 and Prev from 0 wraps back to 3. With
		// repeat off again, the end of 3 stops play.
		assertEquals(0, endTrack());
		send(service.getPrevAction(), -1);
		assertEquals(3, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		assertEquals(-1, endTrack());

		// In shuffle mode every move follows shuffleOrder. Play starts order[0], its end reaches
		// order[1], Next goes to order[2] and Prev back to order[1]. After two Nexts, the end of
		// order[3] stops play.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleTracks();
		final List<Integer> order = playlist.shuffleOrder;
		send(service.getPlayAction(), order.get(0));
		assertEquals((int) order.get(1), endTrack());
		send(service.getNextAction(), -1);
		assertEquals(order.get(2), (Integer) playlist.getCurrentIndex());
		send(service.getPrevAction(), -1);
		assertEquals(order.get(1), (Integer) playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		assertEquals(-1, endTrack());
	}

	@Test
	public void trackThatFailsToPrepareEndsInError() {
		preparationDelay = -1;
		service.setPlaylist(bundledPlaylist());
		send(service.getPlayAction(), 3);
		// An error fired during preparation must stop the service, leave the foreground, and
		// broadcast Stopped before an error that names the track.
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Local Stream", "Preparing", "Stopped", "error:Could not play Local Stream"), events);
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void playWithoutPlaylistLoadsItThroughTheManagerAndPlaysTheTrack() throws Exception {
		final Playlist saved = bundledPlaylist();
		new Playlist.Loader(saved).save(app, PlaylistManagerTest.FILE);
		final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
		play.putExtra(AudioService.EXTRA_TITLE, "Silence");
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
				Audioplayer_1592850990_1048c87eb2_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE), 0));
		controller.withIntent(play).startCommand(0, 1);
		final Intent load = shadowOf(app).getNextStartedService();
		assertEquals(Audioplayer_1592850990_1048c87eb2_PlaylistManager.ACTION_LOAD, load.getAction());

		final List<Intent> loaded = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(Audioplayer_1592850990_1048c87eb2_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.add(intent);
			}
		}, filter);
		PlaylistManagerTest.run(Robolectric.buildService(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class).create(),
				load, loaded, 1);
		// Once loaded, the service plays index 2 with the saved playlist's items. The events show
		// the title extra twice before Preparing and Playing.
		assertTrue(service.isPlaying());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(saved.items, service.getPlaylist().items);
		assertEquals(Arrays.asList("Silence", "Silence", "Preparing", "Playing"), events);
	}
}
