/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome twice: as a local broadcast and as a status name kept
 * in private shared preferences, which other components read through readStatus and the is...
 * helpers. Loading reads a file through Playlist.Loader. Expanding builds a new playlist from the
 * static current playlist plus four string-array resources. Saving writes the current or freshly
 * expanded playlist through a Loader. The static current playlist is the hand-off point: the load
 * and expand broadcasts replace it before sending, and expand and save read it as input, while
 * cancel intents are caught on the main thread in onStartCommand and flip volatile state that the
 * worker checks after each step.
 */
package com.ixlerel.dev636428.app798604;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592850990_1048c87eb2_PlaylistManager extends IntentService {
	/**
	 * The file name from which the playlist was loaded or will be saved.
	 */
	public static final String EXTRA_FILENAME = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.FILENAME";
	/**
	 * Resource id of the string array holding the track files.
	 *
	 * @see Playlist.PlaylistBuilder#withTracks(String[], String[], String[],
	 *      String[])
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * @see Playlist.PlaylistBuilder#withTracks(String[], String[], String[],
	 *      String[])
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * @see Playlist.PlaylistBuilder#withTracks(String[], String[], String[],
	 *      String[])
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * @see Playlist.PlaylistBuilder#withTracks(String[], String[], String[],
	 *      String[])
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Specifies if a playlist should be saved after expansion. The value has no
	 * impact on 'save playlist' requests.
	 *
	 * @see #ACTION_SAVE
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistManagerStatus name on NOT_LOADED and ERROR broadcasts, taken from the
	 * status set just before each broadcast.
	 */
	public static final String EXTRA_STATUS = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.STATUS";
	/**
	 * Carries the playlist id on LOADED and EXPANDED broadcasts, and on ERROR broadcasts only when
	 * an id was known.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The maximum age of the received playlist in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev636428.app798604.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead, and its
	 * queued copy does nothing on the worker.
	 */
	public static final String ACTION_LOAD = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.CANCEL";

	/**
	 * Indicates that the playlist was successfully saved to storage.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Indicates that the playlist was successfully loaded from storage.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Indicates that the playlist could not get loaded from storage.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Indicates that the playlist was successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Indicates that playlist management failed.
	 */
	public static final String BROADCAST_ERROR = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences store that makes the manager's status accessible
	 * to other components.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager";
	/**
	 * The field name for storing the manager's activity status. Compared to the
	 * broadcasts, this is a long lasting store that can be read later on.
	 *
	 * @see #readStatus(ContextWrapper)
	 */
	private static final String FIELD_STATUS = "STATUS";
	/**
	 * Holds all data regarding the current playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to updateStatus; the NOT_LOADED and ERROR broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy may set its state to CANCELLED
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audioplayer_1592850990_1048c87eb2_PlaylistManager() {
		super("Audioplayer_1592850990_1048c87eb2_PlaylistManager");
	}

	/**
	 * With a maximum age of 0, loadPlaylist skips the age check; an intent lacking the extra would
	 * fall back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592850990_1048c87eb2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished and the file is young enough; otherwise
	 * returns null with the status left at STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistManagerStatus status;

		this.loader = new Playlist.Loader();
		if (this.loader != null) {
			try {
				final long loadingStartedAtMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isBusy() && this.loader.state != Playlist.Loader.State.DONE) {
					// Example: loading starts at 100,000 ms and the file was modified at 40,000
					// ms, so the age is 60,000; with a maximum of 50,000 the result is STALE. A
					// negative age, from a modification time later than the start, also counts as
					// STALE.
					final long ageMillis = loadingStartedAtMillis - this.loader.lastModified;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						updateStatus(PlaylistManagerStatus.STALE);
						return playlist;
					}
					// FRESH is recorded before the playlist is passed to AudioService.
					playlist = new Playlist(this.loader, this);
					updateStatus(PlaylistManagerStatus.FRESH);
					// Pass the loaded playlist on to the audio service.
					AudioService.notifyPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException ex) {
				status = PlaylistManagerStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistManagerStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, since the try block always returns.
			updateStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status name and maps it back with valueOf; returns UNKNOWN when the
	 * field was never written.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper wrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(FIELD_STATUS)) {
			status = PlaylistManagerStatus.valueOf(prefs.getString(
					FIELD_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ constants use a shorter
	 * prefix without the player part.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.";
	}

	/**
	 * Plain static field without synchronization, written by the broadcast helpers on the worker
	 * and by any caller of this setter.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1592850990_1048c87eb2_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING; otherwise SAVING, then SAVED
	 * or ERROR_SAVING. Each status is stored before its broadcast, so EXTRA_STATUS matches it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			updateStatus(PlaylistManagerStatus.SAVING);
			// Kept in the loader field so that onDestroy, seeing SAVING, leaves this loader
			// untouched.
			this.loader = new Playlist.Loader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					updateStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper depends on it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress is not cut off
		// when the service stops.
		if (this.status != PlaylistManagerStatus.SAVING) {
			if (this.loader != null && (this.loader.state == Playlist.Loader.State.PENDING || this.loader.state == Playlist.Loader.State.RUNNING)) {
				this.loader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if ((this.expander != null)
				&& (this.expander.state == Playlist.PlaylistBuilder.BuildState.LOADING || this.expander.state == Playlist.PlaylistBuilder.BuildState.PENDING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day, 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// A cancel, a loader still busy or a cancelled expander turns the outcome into
					// CANCELLED_LOADING, even when a playlist was returned.
					if (this.cancelled
							|| (this.loader != null && this.loader.isBusy())
							|| (this.expander != null && this.expander
							.isCancelled())) {
						updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null result is sent as NOT_LOADED with the status loadPlaylist
							// left, such as STALE or NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so later changes to the static field do not affect this expansion.
				final Playlist playlistToExpand = Audioplayer_1592850990_1048c87eb2_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;

					// Each resource id defaults to 0 when its extra is missing.
					final int resourceFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resourceTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resourceDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resourceTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not; savePlaylist
					// then reports ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = !"".equals(targetFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					// When already cancelled, nothing is built, playlist stays null, and the check
					// below reports CANCELLED_EXPANDING.
					if (this.cancelled) {
						// Cancelling might not have happened against the
						// currently running Playlist.PlaylistBuilder yet.
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while it builds.
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.type);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(resourceFilesId);
								final String[] titles = resources.getStringArray(resourceTitlesId);
								final String[] descriptions = resources.getStringArray(resourceDescriptionsId);
								final String[] trackTypes = resources.getStringArray(resourceTrackTypesId);
								final Playlist.PlaylistBuilder builder = this.expander;
								// Folder, templates and sort order come from the current playlist;
								// only the track data comes from the resources.
								builder.fileDirectory = playlistToExpand.folder;
								builder.titleTemplate = playlistToExpand.titleTemplate;
								builder.sortOrder = playlistToExpand.sortOrder;
								builder.descriptionTemplate = playlistToExpand.descriptionTemplate;
								playlist = builder
										.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked before success, so a playlist built despite a cancel is dropped.
					if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// The broadcast below replaces the current playlist, and saving then
							// writes the expanded playlist rather than the one it came from.
							updateStatus(PlaylistManagerStatus.EXPANDED);
							// Pass the playlist on to the audio service.
							AudioService.notifyPlaylistExpanded(playlist);
							// Notify listeners that expansion is done.
							broadcastPlaylistExpanded(playlist);
							// Only save if the expansion worked.
							if (saveAfterExpanding) {
								savePlaylist(playlist, targetFilename);
							}
						} else {
							updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds at this moment: the last loaded or
				// expanded playlist, or one set through setCurrentPlaylist.
				updateStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(Audioplayer_1592850990_1048c87eb2_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void updateStatus(final PlaylistManagerStatus status) {
		this.status = status;
		storeStatus(FIELD_STATUS, status);
	}

	private void storeStatus(final String name, final PlaylistManagerStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker, so a readStatus call after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current playlist is replaced before sending, so receivers calling getCurrentPlaylist get
	 * this playlist.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1592850990_1048c87eb2_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and id are added only when non-null, so receivers may find either one missing.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1592850990_1048c87eb2_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1592850990_1048c87eb2_PlaylistManager.currentPlaylist;
	}

	/**
	 * True only while the last stored status is EXPANDING; the is... helpers read shared
	 * preferences, not the running service.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistManagerStatus status = readStatus(wrapper);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistManagerStatus status = readStatus(wrapper);
		return (status == PlaylistManagerStatus.LOADING ||
				status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistManagerStatus status = readStatus(wrapper);
		return (status == PlaylistManagerStatus.SAVING ||
				status == PlaylistManagerStatus.EXPANDING);
	}
}
