/*
 * Handles one load request at a time on the IntentService worker. It uses the map already
 * registered for the file, or a new one. It loads with a fresh CancelSignal that onDestroy can
 * cancel, and it registers a new map only after a load that finished without being cancelled.
 */
package com.ixlerel.dev636428.app798604;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads a named audio cache file into the map registered under that name in
 * AudioCacheService (registering a new map if there is none). Each request ends in a LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    // Intent extra keys
    public static final String EXTRA_FILENAME = "com.ixlerel.dev636428.app798604.extra.FILENAME";

    // Broadcasts
    static final String BROADCAST_LOADED = "com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker.
     */
    private volatile Cancelable cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is torn down.
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty file name ends in ERROR without touching any map.
        if (file == null || file.length() <= 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        AudioCacheMap registered = AudioCacheService.getCacheMap(file);
        // A registered map gets the file's entries added to those it already holds.
        AudioCacheMap map = (registered != null) ? registered : new AudioCacheMap();
        Cancelable signal = new CancelSignal();
        cancelable = signal;
        try {
            map.load(this, file, signal);
            if (signal.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                // A new map is registered only on this path, so a cancelled or failed load never
                // leaves a half-filled map registered.
                if (registered == null) {
                    AudioCacheService.registerCacheMap(file, map);
                }
                broadcast(BROADCAST_LOADED, intent);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, as Java requires
            // for the more specific catch to be reachable.
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        } finally {
            // Cleared on every path, so onDestroy does not cancel the signal of a load that has
            // already finished.
            cancelable = null;
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, EXTRA_FILENAME included, so receivers can tell which file
        // the reply is for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
