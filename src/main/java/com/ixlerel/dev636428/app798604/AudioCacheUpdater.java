/*
 * Records on a worker thread that one audio item is downloaded. It loads a cache map from a named
 * file, sets the item's path, cached flag and DOWNLOADED status under its key, and saves the map
 * back. The outcome goes out as a local broadcast (saved, cancelled or error) that carries the
 * request's extras. onStartCommand runs on the main thread before each intent is queued: from
 * Android O it moves the service to the foreground, and for a cancel action it signals the
 * Cancelable that the worker shares through a field, then stops the service. onHandleIntent and
 * onDestroy each leave the foreground once isForeground shows it applies.
 */
package com.ixlerel.dev636428.app798604;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    // Actions
    public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev636428.app798604.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Acted on in onStartCommand because onHandleIntent handles queued intents one at a time, so a
     * cancel handled there would wait until the running load or save had finished.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev636428.app798604.AudioCacheUpdater.action.CANCEL";

    // Intent extra keys
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev636428.app798604.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev636428.app798604.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev636428.app798604.extra.PATH";

    // Notifications
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";

    // Broadcasts
    static final String BROADCAST_SAVED = "com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * True only between startForeground and stopForeground, so stopForeground runs only while the
     * foreground state applies.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Written on the worker thread and read on the main thread; it is null whenever no load or
     * save is running, so a cancel then has nothing to signal.
     */
    private Cancelable cancelable;


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O; below that the builder's channel id has no
        // channel behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so the saving notice
            // stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops any load or save still running when the service is destroyed.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs for each non-null intent, including a cancel, before the intent is queued, so
            // the notice shows while work waits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory("service")
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                // The cancel intent is still passed to super and queued; onHandleIntent does
                // nothing with it.
                if (action.equals(ACTION_CANCEL)) {
                    if (cancelable != null) {
                        cancelable.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    // stopSelf() without a start id stops the service even while other intents
                    // wait in the queue.
                    stopSelf();
                }
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // every way out of this block still leaves the foreground state below
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // The filename, key and path are checked in that order; the first missing or empty
                // one sends the error broadcast and ends the request.
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    broadcastError(intent);
                } else {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path == null || path.length() <= 0) {
                            broadcastError(intent);
                        } else {
                                // The map starts empty, so when the file does not exist yet the
                                // save below writes a file holding only this entry.
                                AudioCacheMap map = new AudioCacheMap();
                                // Stored in a field so onStartCommand and onDestroy can signal the
                                // load from the main thread. onDestroy may set the field to null,
                                // so the signal is read through a local.
                                final Cancelable loading = cancelable = new CancelSignal();
                                try {
                                    map.load(this, audioCacheFilename, loading);
                                    // A cancelled load returns before anything is written.
                                    if (loading.isCancelled()) {
                                        broadcastCancelled(intent);
                                        cancelable = null;
                                        break handling;
                                    } else {
                                        cancelable = null;
                                    }
                                } catch (FileNotFoundException e) {
                                    // no cache file yet
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    cancelable = null;
                                    break handling;
                                }

                                // Sets the entry for this key to the given path, cached and
                                // DOWNLOADED.
                                map.setPath(key, path);
                                map.setCached(key, true);
                                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                                    // A new signal for the save, so a cancel that arrives now
                                    // stops the save rather than the finished load.
                                    final Cancelable saving = cancelable = new CancelSignal();
                                    try {
                                        map.save(this, audioCacheFilename, saving);
                                        if (saving.isCancelled()) {
                                            broadcastCancelled(intent);
                                            break handling;
                                        } else {
                                            cancelable = null;
                                        }
                                        // The success broadcast copies all the request's extras,
                                        // so receivers can tell which key was saved.
                                        final Intent broadcast = new Intent();
                                        broadcast.setAction(BROADCAST_SAVED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            broadcast.putExtras(intent.getExtras());
                                        }
                                        broadcastManager.sendBroadcast(broadcast);
                                        break handling;
                                    } catch (IOException e) {
                                        // A failed save falls through to the error broadcast
                                        // below.
                                        e.printStackTrace();
                                    }
                                }
                                // Reached after a failed save, because both success and cancel
                                // leave the block first.
                                broadcastError(intent);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled above in onStartCommand
            }
        }

        // Runs after every path through the labelled block, including each break.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present.
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
