/*
 * Shows a list of audio tracks and plays them through a bound playback service. It also uses a
 * bound cache service, track-info dialogs, and the ringtone, notification and alarm actions. The
 * playlist comes from one of two places: this activity builds it at once from resource arrays, or
 * a playlist manager service loads or expands it and broadcasts the result back. Each playlist is
 * handed to the audio service and drawn by a RecyclerView adapter. Playback state reaches the
 * screen in two ways: local broadcasts, and a once-per-second poll of the service while it plays.
 * onStart binds the services and registers the receivers, and onStop undoes both. Shuffle and
 * repeat modes are kept in shared preferences, and those saved values win over the modes stored in
 * a loaded playlist.
 */
package com.ixlerel.dev636428.app798604;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for the playlist adapter; refreshPlaylistView passes this object three times when it
 * creates that adapter.
 */
public class Audioplayer_1592850990_1048c87eb2 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one policy instance serves every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /****
     * KEYS
     */

    private final static String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * These keys are written by onSaveInstanceState and read back in onCreate, so a key renamed in
     * one place and not the other silently drops that value after rotation or process recreation.
     */
    private final static String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * This key holds the item whose lookup was pending.
     */
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Stores progressActive, the flag that a refresh spinner was requested before the refresh menu
     * item existed.
     */
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys used for hash table persistence
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * AutoPlayTrack and FROM_NOTIFICATION name extras of the launching intent, not bundle keys;
     * onCreate reads them once.
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";
    /**
     * Stores statusText so the title line comes back after recreation before the service
     * reconnects.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Request code used when asking the user to allow writing system settings.
     */
    private static final int REQUEST_SYSTEM_REQUIREMENTS = 50;

    /***
     * Track info
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through the framework's managed-dialog calls: onCreateDialog builds each dialog
     * once and onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu groups of the playlist items.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id of a context menu item selects the action and its item id carries the track
     * index. onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also handles the others when they arrive.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Set only by applyToolbarColors when it receives a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the last text passed to setTrackTitle. refreshPlaybackUi and the receiver compare it
     * with the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /*****************************************
     * SERVICE OBJECT
     *****************************************/
    private AudioService audioService;
    /**
     * Broadcast receiver for the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true when the cache service connects and false on its disconnection and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Objects specific to this activity
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on every cache service connection and cancelled in onStop, so at most the
     * latest sync keeps a reference to this activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog; null until
     * that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; saved with the instance state and applied
     * again after the dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup is pending or running. A non-null value survives recreation as a
     * parcelable, and onCreate then treats track info as needed, which makes it load the playlist
     * with no maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Volatile, so a write from any thread is visible to the next isNewBadHtml check. A stream
     * whose URI equals this value skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than from resources; it
     * enables saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once a playlist and the service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration change retains the instance and false again on every pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is built or when the menu has no refresh
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived while refreshMenuItem was null; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; it may be the same object the service plays, or only match it
     * through Playlist.matches.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader pendingAd;
    /*****************************************
     * WIDGETS
     *****************************************/
    private SeekBar seekBar;
    /**
     * These view fields are filled lazily by their setters because the controls come from a
     * ViewStub; onStop nulls trackTitleView and seekBar so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the app's default theme index, which the share
     * text uses for the app name.
     */
    int themeIndex = -1;
    /****
     * Pending request to set a ringtone, notification or alarm sound.
     */
    private int pendingActionType = -1;
    /**
     * The track and the action (1 ringtone, 2 notification, 3 alarm) that wait for a permission
     * result; -1 in both means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by showToast so that a new message replaces the text on screen instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Defaults to a translucent white; applyThemeColors overwrites both colors from the theme or
     * the toolbar colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Together these keep onStart from binding twice: serviceBinding is set when a bind is
     * requested, serviceConnected once the callback runs.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Gate the matching context menu entries and their actions; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blinking time label; each blinker run flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread even when a
     * loader calls back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, -1 when none; it wins over autoPlayPending and is
     * cleared after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the playback service binding; the connect callback syncs the playlists and may
     * start auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Since we've bound to a service running in this app's process we can
            // get the service object directly
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceConnected = true;

            // Runs before the playlist sync below, so the controls first reflect whatever list the
            // service already had.
            refreshPlaybackUi();
            // A service paused on this list starts the blinking time label, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {

                final Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty list, the activity adopts that object
                // only when it matches, so both share the service's index and state. Otherwise the
                // service keeps playing its own list and this activity's list stays separate.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.currentIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // initialize the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play fires at most once per creation. An explicit track from the launching
                // intent wins over the default of track 0, and both flags are cleared after use.
                // If the playlist is still null here, they stay pending for refreshPlaylistView.
                // As in refreshPlaylistView, it never interrupts playback: it starts only when the
                // player is stopped, or is paused on another list.
                final boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3. A stopped service plays track 3; a
                // service paused on this same list does not, yet the flags are cleared either way,
                // so the request is not retried later.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Redraws both indicator icons from the saved preferences, which may differ from what
            // the service reports.
            updateModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Callbacks for the cache service binding; the connect callback selects the shared cache file,
     * requests a merge of the per-activity file and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file.
            AudioCacheService cacheService = audioCacheService;
            // If a map is loaded under another file name, it is saved and unregistered before
            // switching. If no file name is set yet, the switch is called with true. Without a
            // map, the switch is called with false.
            final String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(cacheFileName, true);
                        } else {
                            try {
                                // A failed save is only printed; the old map is still unregistered
                                // and the switch still happens.
                                cacheService.cacheMap.save(cacheService, cacheService.currentFile, null);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            AudioCacheService.registerCacheMap(cacheService.currentFile, null);
                            cacheService.switchCache(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFileName, false);
                }
            }

            // Merge the cache file of this activity, unless it is known to be missing.
            final String activityCacheFileName = "Audioplayer_1592850990_1048c87eb2_cache.dat";
            // The preference "notfound_" plus the file name, in the AudioCacheService preferences,
            // marks a file known to be missing; no load is requested then, nor when that file is
            // already the current cache.
            if (activityCacheFileName.length() > 0) {
                boolean notFound = false;
                final SharedPreferences pref = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + activityCacheFileName, false);
                }
                if (!notFound && !activityCacheFileName.equals(cacheService.currentFile)) {
                    // The loader gets the file name and a merge-and-delete flag, and runs as a
                    // separate started service.
                    Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                    loadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.FILENAME", activityCacheFileName);
                    loadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(loadIntent);
                }
            }
            // activity is set before execute because doInBackground dereferences it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1592850990_1048c87eb2.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops any pending ad with the connection.
            pendingAd = null;
        }
    };

    /**
     * Each run shows or hides the current-time label and then flips timeBlinkVisible, so
     * successive runs alternate; startTimeBlink and resetTimeBlink start and stop it.
     */
    private DelayedTask blinker = new DelayedTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE
                );
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing, so the chain ends on its own after a pause or stop, or if seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    // A position of -1 from the service shows 0:00 on the label.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeCurrent(TimeFormat.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A null TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a fully mounted state counts here; CacheSyncTask also accepts a read-only mount.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh progress spinner, or remembers to start it once the action exists.
     */
    private void startRefreshProgress() {
        // Expanding the action view shows the spinner. When the item does not exist yet the
        // request is stored in progressActive, and onCreateOptionsMenu calls this again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Stops the refresh progress spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a stored request is not replayed later.
        progressActive = false;
    }

    /**
     * Sets up the SeekBar.
     */
    private void refreshPlaybackUi() {
        // Looks the seek bar up again on every call because onStop nulls it. It has two outcomes:
        // fully live controls when the service plays this list, or reset controls otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title goes in only when there is no cached title view, no status
                    // yet, or the no_track placeholder, so a now-playing text from a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeCurrent(TimeFormat.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    value = audioService.getDuration();
                    // Example: a duration of 185000 ms is formatted by TimeFormat for the total
                    // label, and -1 gives 0:00.
                    if (value != -1) {
                        setTimeTotal(TimeFormat.format(value));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second poll chain; the runnable itself decides whether to
                        // continue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. User drags seek the service only when
                // it plays this list, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Set the time label to hours:min:seconds format.
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Set the button if needed
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another list: everything shows as idle,
            // and the list is redrawn so no row keeps a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saving works through two channels: the playlist goes through a static holder and the file
     * name through the intent. The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1592850990_1048c87eb2_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592850990_1048c87eb2_playlist.json");
        // The static holder is set before startService so that the service finds the playlist when
        // it handles the intent.
        Audioplayer_1592850990_1048c87eb2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker of the "current time" display and shows the time.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getListeningText(AudioItem item) {
        // Builds the share line. Example: title "Song", author "A", no album, year "1999" gives
        // "Song (A, 1999)", followed by a space and the URI when the item has a web URI. An
        // untitled item falls back to its URI, and a null item to an empty name inside the
        // listening_to string.
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.author;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasCollection = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAuthor || hasCollection || hasYear) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasCollection) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasCollection) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * The manager gets the file name and the maximum age. onCreate passes 0 when track info must
     * be shown and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1592850990_1048c87eb2_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592850990_1048c87eb2_playlist.json");
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called by the track info loaders' listeners. The task and item fields are cleared first, so
     * a save made before the post runs does not restart the lookup. The dialog work runs on the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final ResolvedSource source) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, source);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup and empties the fields of the last result.
     */
    void clearTrackInfo() {
        // Blanks all six text fields, so onPrepareDialog hides every optional section until new
        // data arrives.
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Each new result starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Scrolls an info view already built, as for an earlier result, to the stored offset.
     */
    void updateTrackInfoViews() {
        // scrollTo is called on the result of findViewById without a null check, so the layout
        // must contain the scrollview id.
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, ResolvedSource source) {
        // With stream data, the title gains two line breaks and the stream description when one
        // exists, and a status block follows. Example: a nonzero status, 5 current, 3 unique, 9
        // peak, 100 max and 128 bitrate fill the five formatted lines. Without stream data only
        // the title and the description remain.
        String trackInfoText;
        // none() is compared by reference, so only that very object counts as "no stream data".
        if (source != null && source != ResolvedSource.none()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = source.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + source.getDescription()
                    : item.title;
            trackInfoText = getString(source.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, source.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, source.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, source.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoText = "";
        }
        trackInfoShoutcast = trackInfoText;
        // Artist, album and year are always emptied here, so their dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Updates the shuffle indicator image to match the new mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the drawable and uses the secondary color; SHUFFLE keeps the current
        // drawable and uses the primary color; any other mode resets to the secondary look and
        // returns early.
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                // Don't try to apply the color again.
                return;
        }
        shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then updates the icon,
     * stores the mode's name under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffleTracks();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOk = false;
                final Playlist mainPlaylist = this.playlist;
                // Example: the activity has a shuffle order of 10 entries and the service list has
                // 10 items, so the order is copied and both lists shuffle alike. With 12 service
                // items the service list shuffles on its own. An empty service list also takes the
                // copy.
                if (mainPlaylist != null && mainPlaylist.shuffleOrder != null
                        && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || mainPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // use the shuffle list we already created
                    // so that the shuffle looks sane
                    servicePlaylist.shuffleOrder = new ArrayList<>(mainPlaylist.shuffleOrder);
                    shuffleOk = true;
                }
                if (!shuffleOk) {
                    servicePlaylist.shuffleTracks();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat mode indicator icon to match the mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Same scheme as the shuffle icon: OFF uses the secondary color; ONE_TRACK switches to the
        // repeat-one drawable; ALL_TRACKS uses the primary color; unknown modes reset and return
        // early.
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                repeatIndicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIndicatorView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                // Don't try to apply the color again.
                return;
        }
        repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Makes the media playback service switch into the provided repeat mode. Also updates the repeat
     * indicator icon.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applied to the service, the activity's list, the icon and the REPEAT_MODE preference, in
        // that order; the service and list steps are skipped when null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share the click listener, which switches on its which argument. The cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // The positive and the negative button share the click listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        // The pause button shows only while audio plays and the service plays this list; the play
        // button is its exact opposite.
        boolean showPause = (isAudioPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            // View could be stubbed; needs to initialize lazily.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // View could be stubbed; needs to initialize lazily.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or without a file name; otherwise it checks for the file
     * in the cache directory. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null URI while lastBadHtml is null.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Sets the track as a sound once the storage permission is granted, asking for it if needed.
     */
    private void setSoundWithPermission(int confirmType, int trackIndex) {
        // The action type 1, 2 or 3 doubles as the permission request code, which lets
        // onRequestPermissionsResult tell the actions apart. The pending fields keep the request
        // while a dialog or the permission prompt is open.
        pendingActionType = confirmType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the rationale is due, the user first sees the explanation dialog; OK then asks
            // for the permission with the stored action as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1592850990_1048c87eb2.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingActionType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancel
                                        pendingActionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // cancel
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt opens at once; the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    confirmType);
            return;
        }
        // We already have permission.
        switch (confirmType) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingActionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track where possible.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands a newly loaded list to the service. The service list is left alone unless it is
        // the activity's current list, equal to it field by field, or matching the new list. In
        // the matching case, the new list's current index is moved to the track the service is
        // playing.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                final Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        // All ten fields must be equal for the activity's list to count as the one
                        // the service holds; a single difference means the service list is judged
                        // against the new list instead.
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.fileName, current.fileName)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // Returning here leaves the service on its unrelated list and skips
                    // setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the playing
                    // item. Otherwise the new list is searched first by equals and then by
                    // case-insensitive URI. Example: a playing item whose URI differs only in
                    // letter case from entry 2 gives index 2.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the playing item first, then for its URI.
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when nothing was
                    // found, leaves that list's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so the adapter can show the current row
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.currentIndex = 0;
        }
    }

    /**
     * Toasts the given message, even if another toast is currently showing.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen that grants this package permission to write settings. The answer
     * arrives in onActivityResult under REQUEST_SYSTEM_REQUIREMENTS, which then resumes the
     * pending action.
     */
    private void requestWriteSettingsPermission(int confirmType, int trackIndex) {
        pendingActionType = confirmType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev636428.app798604"));
                                startActivityForResult(intent, REQUEST_SYSTEM_REQUIREMENTS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Updates the total time in the time display.
     *
     * @param time The new time to display
     */
    private void setTimeTotal(String time) {
        // Looked up lazily because the controls come from a ViewStub.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means the primary color comes from the contrast of the toolbar theme; if that theme does
     * not resolve, the previous primaryColor stays. Opaque white is also -1 as an int, so it
     * cannot be passed as an explicit color.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // The secondary color starts as the primary and becomes a blend with the toolbar style
        // when that style resolves.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.blendColor(
                    ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
        }
        // Primary goes to the transport buttons, title and time labels; secondary goes to the
        // shuffle and repeat indicators.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order: mounted storage, a playlist, a valid index, not a stream, and a
     * phone device for ringtones. Each failure shows its own toast. On success the item, the
     * playlist folder and the sound type go to SetRingtoneService.
     */
    private void setItemAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev636428.app798604.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev636428.app798604.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Updates the current time in the time display.
     *
     * @param time The new time to display
     */
    private void setTimeCurrent(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The index is written into the activity's list even when nothing can play. Playing also needs
     * the adapter to return an item at that index and a service object. The play intent carries
     * the index. When the service is not connected yet, it is bound, and the connect callback
     * refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
            audioService.setAutoPlay(false);

            // Play the selected track in the audio service
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev636428.app798604.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Updates the current track title text.
     *
     * @param trackTitle The new title of the track
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the title.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Throws for any type but the three RingtoneManager types; its callers in this class pass only
     * those.
     */
    private String getSoundTypeName(int type) {
        final int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Unlike refreshPlaybackUi, this leaves the enabled state, buttons and title alone.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            // View could be stubbed; needs to initialize lazily.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Registers an empty template with the directory, source, modes and class name. The intent
     * adds the ids of the four resource arrays and asks for a save after expanding. The spinner
     * starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1592850990_1048c87eb2_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileDirectory = "Audioplayer_1592850990_1048c87eb2/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistType = getClass().getName();
        Audioplayer_1592850990_1048c87eb2_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1592850990_1048c87eb2_track_files);
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1592850990_1048c87eb2_track_titles);
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1592850990_1048c87eb2_track_descriptions);
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1592850990_1048c87eb2_track_types);
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.FILENAME",
                "Audioplayer_1592850990_1048c87eb2_playlist.json");
        intent.putExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. It also runs the same one-time auto-play rule as the service
     * connect callback, for cases where the playlist arrives after the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 2 with the service stopped plays track 2. With the service
            // paused on this same list nothing plays, but both flags are still cleared.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending auto-play, the method returns without
                // touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preference name that does not include this class's name, unlike getPreferences,
     * which restoreListScroll and saveListState use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev636428.app798604.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts the blinker for the "current time" display unless it is already scheduled.
     */
    private void startTimeBlink() {
        // Posts the blinker at most once by checking and setting the task's scheduled flag;
        // resetTimeBlink cancels it.
        if (blinker != null) {
            final DelayedTask task = blinker;
            if (!task.scheduled) {
                task.handler.postDelayed(task.runnable, task.delayMillis);
                task.scheduled = true;
            }
        }
    }

    /**
     * The saved preference comes first. getSavedRepeatMode returns OFF when the key is absent, so
     * the playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatModeSetting();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode; a missing key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleModeSetting();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name,
        // so only values from mode.name() may be written under this key.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Draws both indicators from the effective modes, saved preferences first.
     */
    private void updateModes() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reads the position written by saveListState from this activity's own preferences; 0 when
     * none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no such row) saved as 0. When a playlist exists
     * it also saves its playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The predicate behind most UI decisions: the service's list must match the activity's list,
     * not merely be non-null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    protected final void applyToolbarColors(int controlsColor, int contentColor) {
        // -1 leaves the controls background alone; the content color always goes through
        // applyThemeColors, where -1 means derive it from the theme.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id, which onContextItemSelected reads back.
        // The ringtone entry also requires a phone device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean shouldShowCast() {
        return false;
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1592850990_1048c87eb2_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared policy allows it for the key "none".
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onLoadAds() {
        super.onLoadAds();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called with the result of the other activity
     *
     * @param requestCode int: The requestCode parameter available earlier with startActivityForResult
     * @param resultCode  int: The result code set by the child: RESULT_CANCEL, RESULT_OK or RESULT_FIRST_USER
     * @param data        Intent: Additional data for the sake of communicating between parent and child
     *                    activities.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen closes, a granted permission resumes the pending action
        // through the storage permission check; a refusal drops it.
        if (requestCode == REQUEST_SYSTEM_REQUIREMENTS) {
            // Check to see whether the settings could be met.
            if (canWriteSettings()) {
                // Continue the pending ringtone, notification sound, or alarm sound action.
                if (pendingActionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingActionType, pendingTrackIndex);
                }
            } else {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A click event has occurred.
     */
    @Override
    public void onClick(View view) {
        // Play pushes this list to the service and starts the activity's current index. Pause and
        // stop go straight to the service.
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;

                    // Play the selected track in the audio service
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev636428.app798604.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev636428.app798604.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, prev and next command the service. Otherwise
                // only the activity's selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, so a saved SEQUENTIAL switches to SHUFFLE
                // and anything else switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the user context menu is shown.
     *
     * @param item The item that was clicked.
     * @return true to consume the action or false for normal handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 cannot be a track index and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Only stores the item and shows the progress dialog; onPrepareDialog then starts the
        // matching loader.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is checked first; once it is granted,
                    // setSoundWithPermission checks the storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            // getListeningText always formats listening_to, so this fallback to
                            // the app name applies only when that formatting gives an empty
                            // string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not streams are handled; anything else does
                    // nothing here.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Separate request codes keep the play and playlist-load PendingIntents
                        // distinct, because the system reuses PendingIntents whose request code
                        // and intent are equal.
                        final int intentCode = RequestCodeGenerator.next();
                        final Playlist trackList = this.playlist;
                        final String title = audioItem.title;
                        final Intent appPlayIntent = new Intent("com.ixlerel.dev636428.app798604.audio.action.PLAY",
                                null, this, AudioService.class);
                        appPlayIntent.putExtra("com.ixlerel.dev636428.app798604.extra.TRACK_INDEX", itemId);
                        appPlayIntent.putExtra("com.ixlerel.dev636428.app798604.extra.PLAYER_TYPE", 0);
                        if (trackList != null) {
                            appPlayIntent.putExtra("com.ixlerel.dev636428.app798604.extra.PLAYLIST_ID", trackList.id);
                        }
                        appPlayIntent.putExtra("com.ixlerel.dev636428.app798604.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1592850990_1048c87eb2_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            appPlayIntent.putExtra("com.ixlerel.dev636428.app798604.extra.TITLE", title);
                        }
                        final Intent playlistLoadIntent = Audioplayer_1592850990_1048c87eb2_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1592850990_1048c87eb2_playlist.json");
                        appPlayIntent.putExtra("com.ixlerel.dev636428.app798604.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        // After the download, this pending intent starts playback of the track in
                        // this list through the manager's action prefix; it carries the pending
                        // intent that reloads the playlist file.
                        final PendingIntent appPlayPendingIntent = PendingIntent.getService(this, intentCode, appPlayIntent, 0);
                        if (appPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // request goes as a started service intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, appPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev636428.app798604.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY_INTENT", appPlayPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Without a bound cache service, the download starts as a service intent
                        // with autoplay off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev636428.app798604.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        final AudioCacheService cacheService = audioCacheService;
                        final String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.getItem(uri).state;
                            // Only queued or downloading items can be cancelled; the request names
                            // the URI, the current time and the cache file in use.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.ixlerel.dev636428.app798604.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixlerel.dev636428.app798604.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixlerel.dev636428.app798604.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                // Play the selected track in the audio service
                playTrack(itemId);
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and this row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.currentIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.currentIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, which needs
                    // the cache service. Either way the rows are redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.currentIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemPath(itemId), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemPath(itemId), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting goes through a DELETE service intent when the cache service is
                        // not bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev636428.app798604.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every handled group returns true below,
                // even when its guard skipped the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in order: inflate the controls, wire the buttons, set up the list, restore
        // the saved state, read the launching intent, and then obtain the playlist.
        super.onCreate(savedInstanceState);

        // Store the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        applyActivityTitle(R.string.Audioplayer_1592850990_1048c87eb2_activity_title);

        // Inflate the music controls from their view stub.
        ViewStub controlsLayoutViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsLayoutViewStub != null) {
            controlsLayoutViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root has in its own layout.
            controlsLayoutViewStub.setInflatedId(View.NO_ID);
            if (controlsLayoutViewStub.inflate() == null) {
                controlsLayoutViewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons.

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // many later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTheme.getDefaultIndex(this);
        }

        boolean needsTrackInfo;

        if (savedInstanceState != null) {
            // A saved pending lookup item also counts as needing track info, even when the dialog
            // itself was not showing.
            needsTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = needsTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                needsTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            needsTrackInfo = false;
        }

        final Intent intent = getIntent();

        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }

        // Example: the first launch from the launcher gives true; a launch from a notification or
        // a recreation gives false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is still loading or expanding, no load starts here; the playlist
        // arrives later through the PlaylistManagerReceiver.
        if (!Audioplayer_1592850990_1048c87eb2_PlaylistManager.isLoadingOrExpanding(this)) {

            // An expandable playlist is loaded asynchronously, for example with a maximum age of
            // one day. A non-expandable one is built here synchronously from resources.
            playlistExpandable = Playlist.hasExpandablePlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when track info has to be shown; otherwise accept a day-old playlist.
                loadPlaylist(!showingTrackInfo && !needsTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileDirectory = "Audioplayer_1592850990_1048c87eb2/playlist_0";
                builder.state = Playlist.PlaylistBuilder.BuildState.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_files);
                String[] titles = resources.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audioplayer_1592850990_1048c87eb2_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.LOADING;
                loadItems:
                {
                    // All four arrays must have the same length. Example: 5 files but 4 titles
                    // leaves items null, yet the builder is still marked LOADED with a timestamp.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break loadItems;
                            }
                            // valueOf throws for a type string that is not a TrackType name, so
                            // every entry of the types array must match one.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.LOADED;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistType = getClass().getName();
                // The list is drawn straight away; auto-play waits in refreshPlaylistView until
                // the service is connected.
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                // After a recreation these flags come from the saved state; only a fresh start
                // asks Playlist again.
                needRefreshAction = playlistExpandable = Playlist.hasExpandablePlaylist(this);
            }
            // A running expansion shows the spinner at once, or once the menu exists.
            if (Audioplayer_1592850990_1048c87eb2_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set the volume control to the application's stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check to see what the display rotation is.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Sets the dialog title.
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the loader and clears the pending item, so no
                // result can open the info dialog afterwards.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called when the user options menu is shown.
     *
     * @param menu The menu that will be shown for that activity.
     * @return true to let the menu to be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the action bar with its own icon.
        if (showShareAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner request made before the menu existed is replayed now that refreshMenuItem is
        // set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The activity is finishing or being destroyed
     */
    @Override
    public void onDestroy() {
        // Cancels a running loader and drops the service reference; unbinding happens earlier, in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the user presses the options menu.
     *
     * @param item The menu item.
     * @return true if the menu action for that item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        // Items marked handled return true; the rest fall through to the superclass.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows a toast when there is
                // no valid current index.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can restore it after
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                isHandled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat options need a playlist; without one they stay unhandled and reach the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;

            case R.id.share: {
                String shareText = "";
                // A prepared service supplies its own title, ignoring the no_track placeholder,
                // plus the web URI of its current item. Otherwise the activity's current item is
                // used, and the app name comes last.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTrackTitle = audioService.getTrackTitle();
                    if (audioTrackTitle != null && audioTrackTitle.length() > 0
                            && !audioTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTrackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }

            // The shuffle options change the mode but report false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;

            default:
                isHandled = false;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and playlist state on every pause; onCreate's
        // refreshPlaylistView and the PlaylistManagerReceiver restore the position.
        super.onPause();
        // Remember the list position and the playlist state.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Prepares a dialog box so that it can be shown with new data.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of the five sections appears only when its text is non-empty;
        // otherwise its heading, line and text are all gone. For the wait dialog, the matching
        // loader starts.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title string instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog has laid out the text; scrolling at
                            // once could be clipped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    // A stream whose URI is not marked bad gets the stream loader. A stream equal
                    // to lastBadHtml shows the dialog at once with no stream data.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamTrackInfoLoader loader = new StreamTrackInfoLoader(
                                new TrackInfoResolveListener(this, audioItem), new TrackInfoFailedRunnable(this));
                        trackInfoTask = loader;
                        loader.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ResolvedSource.none());
                    return;
                }
                trackInfoItem = audioItem;
                // Assets and files share one metadata listener; only the loader and its input
                // differ.
                final MetadataListener listener = new TrackInfoMetadataListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                    trackInfoTask = loader;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        final AssetFileDescriptor fd = getAssets().openFd(path);
                        loader.execute(fd);
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // TrackInfoReadyRunnable is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoReadyRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                FileTrackInfoLoader loader = new FileTrackInfoLoader(listener);
                trackInfoTask = loader;
                loader.execute(audioItem.uri);
                return;
            }
            // With no pending item the wait dialog is removed on the handler's next turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub menu items that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subItem;
        SubMenu submenu;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            submenu = subItem.getSubMenu();
            if (submenu != null) {
                // Checks the submenu item for the effective shuffle mode, saved preference first.
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            submenu = subItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS marks "off".
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(repeatModeResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a permission has been requested.
     *
     * @param requestCode  The ID of the request code.
     * @param permissions  The Manifest.permission.xxx permission that was requested.
     * @param grantResults The result code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission. Only a first grant result of
        // GRANTED runs the pending action, and the pending fields are cleared in every case,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingActionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status triggers a fresh expansion; a SAVED
        // status reloads the file, accepting a copy up to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus playlistStatus = Audioplayer_1592850990_1048c87eb2_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; the next onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved only when present, so a restored null means no lookup.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the open dialog, since trackInfoScrollY is only
        // updated here and when a new result arrives.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binds the audio service unless connected or binding, and binds the cache service on
        // every start. It registers each of the three receivers only when its field is null, then
        // refreshes the controls.
        super.onStart();

        // The play mode is read again on every start.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev636428.app798604.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev636428.app798604.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no guard of its own; onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev636428.app798604.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev636428.app798604.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev636428.app798604.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev636428.app798604.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Local broadcasts reach only receivers in this process.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev636428.app798604.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * The activity is no longer visible: saves the playlist, unbinds from the audio service
     * and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        // Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
        // stops the spinner.
        super.onStop();

        if (playlistExpandable && !Audioplayer_1592850990_1048c87eb2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only after it connected; both flags are then cleared so the
        // next onStart binds again.
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Detach the views, just so they'll get garbage collected nicely.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Listens for the two results that SetRingtoneService broadcasts after setItemAsSound starts
     * it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev636428.app798604.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list and goes to the service. NOT_LOADED starts an expansion instead. An expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // its list matched the old activity list. Example: service idle with a null list
                // gives true, so the new list is pushed to it below.
                final boolean matchesBeforeLoad = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1592850990_1048c87eb2_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override the modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModes();
                    // Writes the loaded list back through the manager so the file matches what is
                    // shown.
                    savePlaylist();
                    if (matchesBeforeLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean matchesBeforeLoad = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1592850990_1048c87eb2_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModes();
                    if (matchesBeforeLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }
                // Stops the spinner even when no playlist object was returned.
                stopRefreshProgress();
            } else if ("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev636428.app798604.Audioplayer_1592850990_1048c87eb2.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ixlerel.dev636428.app798604.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    final PlaylistManagerStatus error = PlaylistManagerStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them while the service plays
     * a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev636428.app798604.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateText = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.STATE");
                // Enum.valueOf throws for a missing or unknown state extra, so every STATE_CHANGED
                // broadcast must carry a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playerStateText)) {
                    case Preparing:
                        // Preparing shows the pause button early and resets the position to 0:00
                        // before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stop clears the title, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause leaves the position shown and starts the blink.
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev636428.app798604.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.ixlerel.dev636428.app798604.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev636428.app798604.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text received while the service is
                // stopped blanks the title, unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // set the track status to none
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // not playing - stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev636428.app798604.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev636428.app798604.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the track title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; the background work reads the playlist, services and views
         * through it.
         */
        Audioplayer_1592850990_1048c87eb2 activity;

        /**
         * Reconciles each playlist item's cache entry with the storage and the player, and returns
         * true when any entry changed so onPostExecute redraws. Pinned entries lose their pin if
         * the file is gone. Downloaded entries become pinned if the file is present and NONE
         * otherwise.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                final String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts here, since files only need to be readable.
                final boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                final boolean cacheEnabled = CachePrefs.isCacheEnabled();

                if (activity.audioService != null) {
                    final boolean songIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem activeSong;
                    if (songIsActive) {
                        activeSong = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty placeholder stands in for
                        // the active song. The songIsActive checks below stop it from marking any
                        // row active.
                        activeSong = AudioItem.createEmpty();
                    }
                    final int songCount = activity.playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean activeUri;
                            if (activeSong != null && item.uri != null && activeSong.uri != null) {
                                // Example: two URIs that normalizeUri maps to the same text,
                                // differing only in case, mark the row as the one being played.
                                activeUri = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(activeSong.uri));
                            } else {
                                activeUri = false;
                            }
                            if (activity.audioCacheService.hasItemData(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageMounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With caching enabled, queued entries are queued again for
                                // download when they are downloadable and not streams.
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // re-queue
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!songIsActive || !activeUri)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active row takes the service's live state; a stopped service
                            // leaves the row unchanged.
                            if (songIsActive && activeUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download fixes run; no play states are
                    // touched.
                    final int songCount = activity.playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItemData(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Pinned entries whose file is present are left alone and
                                        // do not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changedResult) {
            // Redraws only for a completed run that changed something and while the list view
            // exists.
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
