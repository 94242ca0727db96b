/*
 * Runs one MediaPlayer at a time for the current track of a playlist, with the player's callbacks
 * on the main thread. playTrack releases the old player, announces the new track, enters Preparing
 * and calls prepareAsync. onPrepared starts playback, onCompletion advances or stops, and onError
 * releases the player and reports the error. Every state change goes through setPlaybackState,
 * which mirrors it into the playlist, broadcasts it and updates the notification. A PLAY with no
 * playlist held records the wanted track, fires the load intent and waits for a notify call to
 * hand the list to the running instance.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer: bundled assets under the playlist's folder,
 * files and http(s) URLs or streams. It takes the intent actions below, reports what it does as
 * local broadcasts, shows a foreground notification while it plays, and moves on at the end of a
 * track as the repeat and shuffle modes say. Binding returns a LocalBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Also copied into Playlist.playbackState and sent by name in EXTRA_STATE.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	public static final String ACTION_START = "com.ixlerel.dev636428.app798604.audio.action.START";
	public static final String ACTION_PLAY = "com.ixlerel.dev636428.app798604.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.ixlerel.dev636428.app798604.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.ixlerel.dev636428.app798604.audio.action.STOP";
	public static final String ACTION_PREV = "com.ixlerel.dev636428.app798604.audio.action.PREV";
	public static final String ACTION_NEXT = "com.ixlerel.dev636428.app798604.audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev636428.app798604.extra.TRACK_INDEX";
	public static final String EXTRA_TITLE = "com.ixlerel.dev636428.app798604.extra.TITLE";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev636428.app798604.extra.PLAYLIST_ID";
	/**
	 * A PendingIntent that makes the playlist manager load the playlist. PLAY sends it when the
	 * service has no playlist; the track is played once the playlist arrives.
	 */
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev636428.app798604.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev636428.app798604.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.ixlerel.dev636428.app798604.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev636428.app798604.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev636428.app798604.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev636428.app798604.extra.ERROR_MESSAGE";
	/** Set on the intent that the notification opens. */
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	public static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev636428.app798604.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev636428.app798604.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev636428.app798604.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev636428.app798604.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev636428.app798604.broadcast.ERROR";

	private static final String CHANNEL_ID = "com.ixlerel.dev636428.app798604.audio";
	/**
	 * One id serves both the foreground and the paused notification, so each replaces the other.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The service that is running, for the playlist manager's notify calls.
	 */
	private static volatile AudioService running;

	/**
	 * The track that a PLAY intent asked for while the service had no playlist. When autoPlay is
	 * set, it is played once that playlist arrives.
	 */
	public int currentIndex;
	/**
	 * Set by a PLAY that has no playlist to use. It is cleared when the playlist arrives and is
	 * played, or when the load intent can no longer be sent.
	 */
	private boolean autoPlay;
	/**
	 * Compared with the id of an arriving playlist while no playlist is held.
	 */
	private String pendingPlaylistId;
	private Playlist playlist;
	/**
	 * Used only while no playlist is held; see getRepeatModeSetting.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private MediaPlayer mediaPlayer;
	/**
	 * True only between onPrepared and the next release; it guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private LocalBroadcastManager broadcaster;

	/**
	 * Hands a playlist the manager loaded to the running service. Safe from any thread.
	 */
	public static void notifyPlaylistLoaded(final Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Hands a playlist the manager expanded to the running service. Safe from any thread.
	 */
	public static void notifyPlaylistExpanded(final Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// Read once. With no running service, or a null playlist, the list is dropped.
		final AudioService service = running;
		if (service != null && playlist != null) {
			// Posted to the main looper, so the playlist is taken on the thread where the player's
			// callbacks run, whichever thread calls notify.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.onPlaylistArrived(playlist);
				}
			});
		}
	}

	/**
	 * Takes the playlist when it matches the one held, or when it is the one a pending PLAY
	 * waits for. The playing track keeps its place in the new list.
	 */
	void onPlaylistArrived(final Playlist newPlaylist) {
		// With a playlist held, only one that matches it is taken. With none held, a playlist is
		// taken only while a PLAY waits for exactly that id.
		if (this.playlist != null ? !this.playlist.matches(newPlaylist)
				: !(this.autoPlay && ObjectUtils.equal(this.pendingPlaylistId, newPlaylist.id))) {
			return;
		}
		// indexOf uses AudioItem.equals, so the playing track keeps its place only if none of its
		// fields changed.
		if (this.currentItem != null && newPlaylist.items.contains(this.currentItem)) {
			newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(this.currentItem));
		}
		setPlaylist(newPlaylist);
		if (this.autoPlay) {
			this.autoPlay = false;
			// currentIndex is the index the waiting PLAY asked for, or 0 when it gave none.
			playTrack(this.currentIndex);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		// onDestroy clears this only while it still points at this instance.
		running = this;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// A new binder for each bind, wrapping this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// When moveToPrevious or advance returns false, nothing is played and the current
			// state stays.
			if (this.playlist != null && this.playlist.moveToPrevious()) {
				playTrack(this.playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (this.playlist != null && this.playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
				playTrack(this.playlist.getCurrentIndex());
			}
		}
		// If the process is killed, the system does not restart the service until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the requested track (the current one when none is given). A paused current track
	 * resumes. Without a playlist, the track waits for the one the load intent fetches.
	 */
	private void play(final Intent intent) {
		// -1 when the intent carries no track index.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (this.playlist == null) {
			// Example: with no index, -1 is stored as 0, so the first track plays once the list
			// arrives.
			this.currentIndex = Math.max(index, 0);
			this.autoPlay = true;
			this.pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			final String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				broadcastNowPlayingText(title);
			}
			// Without a load intent nothing fetches the list here, and autoPlay stays set for a
			// later notifyPlaylistLoaded.
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent means no playlist will come, so the waiting play
					// is dropped and an error is broadcast.
					this.autoPlay = false;
					broadcastError(getString(R.string.audio_service_no_playlist));
				}
			}
			return;
		}
		if (index < 0) {
			index = Math.max(this.playlist.getCurrentIndex(), 0);
		}
		// For the same index and the same item as the prepared track, a paused player resumes and
		// a playing one is left alone rather than restarted.
		if (this.prepared && this.playlist.isCurrentTrack(index)
				&& this.playlist.getItem(index).equals(this.currentItem)) {
			if (this.playbackState == PlaybackState.Paused) {
				this.mediaPlayer.start();
				setPlaybackState(PlaybackState.Playing);
			}
			return;
		}
		playTrack(index);
	}

	/**
	 * Starts preparing the track at the index; onPrepared starts it.
	 */
	private void playTrack(final int index) {
		// Ends here when getItem gives null, leaving the old player untouched.
		final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Only one MediaPlayer exists at a time; the old one is released before the new one is
		// made.
		releasePlayer();
		// The index and currentItem are set before the broadcasts, so listeners that query the
		// service or the playlist see the new track.
		this.playlist.setCurrentIndex(index);
		this.currentItem = item;
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		this.broadcaster.sendBroadcast(trackChanged);
		broadcastNowPlayingText(getTrackTitle());
		// Preparing is set before the data source, so the notification goes foreground while the
		// track loads.
		setPlaybackState(PlaybackState.Preparing);
		try {
			final String path = this.playlist.getItemPath(index);
			// Assets are opened through the AssetManager as descriptors; every other type goes to
			// setDataSource as a path or URL string.
			if (item.isAsset()) {
				final AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closing the descriptor once setDataSource returns does not stop the player,
					// which keeps its own reference to it.
					fd.close();
				}
			} else {
				this.mediaPlayer.setDataSource(path);
			}
			this.mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A failure to open or set the source takes the same route as a player error: release,
			// Stopped and an error broadcast.
			onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void pause() {
		// Only a playing player is paused; a PAUSE while preparing or stopped does nothing.
		if (this.playbackState == PlaybackState.Playing) {
			this.mediaPlayer.pause();
			setPlaybackState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		// Ends the service; the releasePlayer in onDestroy then finds no player left.
		stopSelf();
	}

	private void releasePlayer() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		// Reset even when there is no player, so isPrepared, getPosition and seekTo stop using it.
		this.prepared = false;
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		this.prepared = true;
		player.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/**
	 * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
	 */
	@Override
	public void onCompletion(final MediaPlayer player) {
		// When advance returns false, the service stops and ends itself.
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceTrigger.TRACK_END)) {
			playTrack(this.playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_service_error_playing, getTrackTitle()));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move to the next track.
		return true;
	}

	@Override
	public void onSeekComplete(final MediaPlayer player) {
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent after each seekTo completes, with the new position in milliseconds.
		intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
		this.broadcaster.sendBroadcast(intent);
	}

	private void setPlaybackState(final PlaybackState state) {
		this.playbackState = state;
		if (this.playlist != null) {
			// Mirrored into the playlist, so code that holds only the playlist sees the state.
			this.playlist.playbackState = state;
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, state.name());
		// Always 0 from this service.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		this.broadcaster.sendBroadcast(intent);
		updateNotification();
	}

	/**
	 * Foreground with the notification while preparing or playing; the notification stays, no
	 * longer foreground, while paused, and goes when stopped.
	 */
	private void updateNotification() {
		if (this.playbackState == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists changes nothing, so this can run on every
			// update.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		// The notification is ongoing only while not paused, so a paused notification can be
		// swiped away.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getTrackTitle())
				.setContentText(getString(this.playbackState == PlaybackState.Paused
						? R.string.audio_service_paused : R.string.audio_service_playing))
				.setOngoing(this.playbackState != PlaybackState.Paused);
		if (this.playlist != null && this.playlist.type != null) {
			final Intent open = new Intent();
			// playlist.type names the activity class to reopen. Request code 0 with
			// FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
			open.setClassName(this, this.playlist.type);
			open.putExtra(EXTRA_FROM_NOTIFICATION, true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		final Notification notification = builder.build();
		if (this.playbackState == PlaybackState.Paused) {
			// false keeps the notification on screen while leaving foreground, and notify then
			// posts the paused version.
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private void broadcastNowPlayingText(final String text) {
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String message) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		this.broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the service's playback state; its repeat mode is not touched.
			playlist.playbackState = this.playbackState;
		}
	}

	/**
	 * Whether a playlist that arrives for a pending PLAY is played.
	 */
	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return this.playbackState;
	}

	public boolean isPrepared() {
		return this.prepared;
	}

	public boolean isPlaying() {
		return this.playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return this.playbackState == PlaybackState.Stopped;
	}

	/**
	 * True while the current track comes over the network.
	 */
	public boolean isStreaming() {
		// Any http(s) item counts, URL files as well as streams, as long as playback is not
		// stopped.
		return this.currentItem != null && this.currentItem.hasWebUri() && !isStopped();
	}

	/**
	 * The play position in milliseconds, or -1 when no track is prepared.
	 */
	public int getPosition() {
		return this.prepared ? this.mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * The track length in milliseconds, or -1 when no track is prepared.
	 */
	public int getDuration() {
		return this.prepared ? this.mediaPlayer.getDuration() : -1;
	}

	public void seekTo(final int millis) {
		if (this.prepared) {
			this.mediaPlayer.seekTo(millis);
		}
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/**
	 * The current track's title, its URI when it has no title, or "" with no track.
	 */
	public String getTrackTitle() {
		if (this.currentItem == null) {
			return "";
		}
		return this.currentItem.title != null && this.currentItem.title.length() > 0
				? this.currentItem.title : this.currentItem.uri;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		this.repeatMode = mode;
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatModeSetting() {
		// The service's own field answers only while no playlist is held, and setPlaylist does not
		// copy it into a playlist that arrives later.
		return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleModeSetting() {
		// SEQUENTIAL when no playlist is held.
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		// These getters let bound clients build intents without naming the constants.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
