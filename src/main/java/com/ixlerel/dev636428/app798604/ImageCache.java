/*
 * Process-wide singleton that decodes bitmaps from the app's assets on the AsyncTask thread pool
 * and keeps them in an LruCache sized by bitmap bytes. load() answers from memory at once when it
 * can. Otherwise a LoadTask decodes the asset, then on the main thread stores the drawable and
 * passes it to the callback. Failed loads are not stored, so the next load() of that path tries
 * again.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads asset images off the main thread and keeps the decoded drawables in memory.
 */
public class ImageCache {

    private static ImageCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(final Context context) {
        // Only the application context is kept, so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
        // An eighth of the heap, counted in kilobytes.
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Example: a heap limit of 256 MB gives 268435456 / 1024 / 8 = 32768 KB of cache.
        this.cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(final String key, final BitmapDrawable value) {
                // Sizes are counted in kilobytes to match maxKb; a bitmap of 4,000,000 bytes
                // counts as 3906.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(final Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    /**
     * Returns the cached drawable of the asset at the path, or null after starting a background
     * load that hands the drawable to the callback.
     */
    public BitmapDrawable load(final String path, final ImageLoadCallback callback) {
        final BitmapDrawable cached = cache.get(path);
        if (cached != null) {
            return cached;
        }
        // Two load() calls for the same uncached path each start a task, and the later put
        // replaces the earlier drawable.
        new LoadTask(path, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    private final class LoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

        private final String path;
        private final ImageLoadCallback callback;

        LoadTask(final String path, final ImageLoadCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        protected BitmapDrawable doInBackground(final Void... params) {
            try (InputStream in = context.getAssets().open(path)) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final BitmapDrawable drawable) {
            if (drawable != null) {
                cache.put(path, drawable);
            }
            // The callback also receives null when the asset is missing or cannot be decoded.
            callback.onImageLoaded(drawable);
        }
    }
}
