/*
 * Fetches a stream server's status page in the background and turns its body into a
 * ResolvedSource. doInBackground builds the page address from the stream URI's scheme, host and
 * port, reads the whole response and hands it to parse. Each failure stores an error code in a
 * field instead of throwing. onPostExecute then runs on the main thread and calls either the
 * listener's onResolved, or onError followed by the failed runnable.
 */
package com.ixlerel.dev636428.app798604;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page 7.html of a stream's server. Its body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, comma separated.
 */
final class StreamTrackInfoLoader extends TrackInfoLoader<String, ResolvedSource> {

    interface ResolveListener {
        void onResolved(ResolvedSource source);

        /**
         * @param html  the page as read, or null when none was
         * @param error ERROR_NO_BODY, ERROR_CONNECTION or ERROR_FORMAT
         */
        void onError(String html, int error);
    }

    /** The page has no body element. */
    static final int ERROR_NO_BODY = -1;
    /** The page could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The body is not the seven status fields. */
    static final int ERROR_FORMAT = -3;

    private final ResolveListener listener;
    private final Runnable failed;
    private String html;
    private int error;

    /**
     * @param failed run on the main thread after listener.onError
     */
    StreamTrackInfoLoader(ResolveListener listener, Runnable failed) {
        this.listener = listener;
        this.failed = failed;
    }

    @Override
    protected ResolvedSource doInBackground(String... uris) {
        final Uri stream = Uri.parse(uris[0]);
        try {
            // getPort gives -1 when the URI names no port, and URL then uses the scheme's default
            // port. The stream URI's path, query and fragment are dropped.
            final URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast servers answer a player's user agent with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                // Reads in 1 KB chunks until end of stream, so a page of any length ends up whole
                // in out.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // html stays null when the read failed before the body was collected, and onError then
            // receives that null.
            error = ERROR_CONNECTION;
            return null;
        }
        return parse(html);
    }

    private ResolvedSource parse(String page) {
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        // The search for the closing tag begins at start, so it is only found after the opening
        // tag; a start of -1 is checked just below.
        final int end = lower.indexOf("</body>", start);
        if (start == -1 || end == -1) {
            error = ERROR_NO_BODY;
            return null;
        }
        // The limit of 7 keeps any commas in the title inside the last field:
        // "1,1,5,100,1,128,Band, Live" gives the title "Band, Live". Fewer than seven pieces means
        // the page is too short.
        final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            error = ERROR_FORMAT;
            return null;
        }
        try {
            return new ResolvedSource(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_FORMAT;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResolvedSource source) {
        if (source != null) {
            listener.onResolved(source);
        } else {
            listener.onError(html, error);
            failed.run();
        }
    }
}
