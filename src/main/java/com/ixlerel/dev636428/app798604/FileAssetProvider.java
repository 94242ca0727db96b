/*
 * Content provider that maps a content URI's path straight onto an asset name and opens that asset
 * as a file descriptor. It guesses the MIME type from the name's extension. query, insert, update
 * and delete return null or 0, so the provider serves files only.
 */
package com.ixlerel.dev636428.app798604;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets to other apps: content://&lt;authority&gt;/&lt;asset path&gt;.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        try {
            // openFd works only for assets stored uncompressed in the package. For any other asset
            // it throws FileNotFoundException, which is an IOException, so it is caught and thrown
            // again naming the URI.
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException ex) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(final Uri uri) {
        // Gives null when the extension is not recognised.
        return URLConnection.guessContentTypeFromName(assetPath(uri));
    }

    private static String assetPath(final Uri uri) {
        // The path starts with a slash that asset names do not have.
        return uri.getPath().substring(1);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
