/*
 * Runs each request on the IntentService worker thread. It reads the track, its asset folder and
 * the sound type from the intent, then copies the track into the shared folder for that type. The
 * copy is entered in the MediaStore, and the new entry is made the default sound of that type. The
 * outcome goes out as a local broadcast, so only receivers in this app's process get it.
 */
package com.ixlerel.dev636428.app798604;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * Ringtones, Notifications or Alarms folder, enters the copy in the MediaStore and sets it as the
 * default of its type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.ixlerel.dev636428.app798604.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.ixlerel.dev636428.app798604.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        final int type = intent.getIntExtra("com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and changes only once an entry exists and setting the default
        // has returned. A null entry or an IOException therefore still reports ERROR.
        String action = "com.ixlerel.dev636428.app798604.SetRingtoneService.ERROR";
        try {
            final Uri entry = addSound(item, folder, type);
            if (entry != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                action = "com.ixlerel.dev636428.app798604.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        // Receivers registered with an IntentFilter that lists categories can match it, since it
        // carries CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies an asset (under the playlist folder) or a file into the shared folder of the type and
     * enters the copy in the MediaStore, marked as a sound of that type only. Returns its entry, or
     * null when the MediaStore took none.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to the Notifications folder and TYPE_ALARM to Alarms; every other
        // type value, the default included, maps to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final String name = new File(Uri.parse(item.uri).getPath()).getName();
        final ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name, so the MediaStore entry always has a
        // title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type is guessed from the name's extension alone and may be null for an unknown
        // extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, matching the type, and IS_MUSIC is false, so the
        // sound is listed for that use only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Assets are opened under the playlist folder, just as Playlist.getItemPath builds asset
        // paths. Other items are read from the file path of their uri. This stream is opened once
        // and closed in the finally block whichever branch runs.
        final InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(Uri.parse(item.uri).getPath());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the shared folder; the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the new file in the shared folder chosen above, on this
                // path the MediaStore rather than the app creates the file.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                final Uri entry = resolver.insert(table, values);
                if (entry != null) {
                    // copy closes the output stream, which finishes the write through the
                    // MediaStore. If insert gave no entry, nothing is copied and null is returned,
                    // which the caller reports as ERROR.
                    copy(in, resolver.openOutputStream(entry));
                }
                return entry;
            }
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; a folder that cannot be made surfaces as the
            // FileOutputStream's exception.
            dir.mkdirs();
            final File file = new File(dir, name);
            // A file of the same name in that folder is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An earlier entry of the same file is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    /**
     * Closes only the output stream, even after a failed read or write; the caller owns the input
     * stream and closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
