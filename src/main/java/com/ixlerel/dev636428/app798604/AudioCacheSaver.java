/*
 * Writes one registered map per request on the IntentService worker. On Android O and later the
 * service first goes foreground. The save uses a fresh CancelSignal held in a volatile field,
 * which onDestroy cancels. The map must already be registered in AudioCacheService under the file
 * name, and receivers match replies to requests through the copied extras.
 */
package com.ixlerel.dev636428.app798604;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the map registered in AudioCacheService under the given
 * file name to that file. Each request ends in a SAVED, CANCELLED or ERROR broadcast that carries
 * the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    // Intent extra keys
    public static final String EXTRA_FILENAME = "com.ixlerel.dev636428.app798604.extra.FILENAME";

    // Notifications
    private static final String CHANNEL_ID = "audio_cache";

    // Broadcasts
    static final String BROADCAST_SAVED = "com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.ERROR";

    private volatile Cancelable cancelable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start goes foreground at once, on the channel
     * AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only Android O and later get the notification; on older versions the save runs without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // Called before super.onStartCommand queues the intent, so every start goes foreground
            // at once, not only when the worker reaches the request.
            startForeground(R.id.audio_cache_saver_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        // true removes the notification as well as ending foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // A file with no registered map ends in ERROR and nothing is written.
        if (map == null) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        Cancelable signal = new CancelSignal();
        cancelable = signal;
        try {
            map.save(this, file, signal);
            // save returns normally when cancelled, so the signal decides between CANCELLED and
            // SAVED.
            broadcast(signal.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        } finally {
            // Cleared on every path, so onDestroy never cancels the signal of a request that has
            // already finished.
            cancelable = null;
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes the request's extras so receivers can tell which file the reply is for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
