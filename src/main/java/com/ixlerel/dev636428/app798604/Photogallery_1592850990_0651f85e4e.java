/*
 * Shows a grid of photo thumbnails read from bundled assets and lets the user open, share or set a
 * photo as wallpaper. PhotoAdapter turns the index file list into square cells, and a tap goes
 * through onPhotoClick to a content activity with the grid position. A long press builds a context
 * menu whose item ids carry that position; onContextItemSelected shares the asset through a
 * content URI, or checks the storage-write permission before setWallpaper. setWallpaper either
 * streams the asset to WallpaperManager or goes to openSetAsChooser, which copies the asset with
 * prepareImageFile, resolves a media-store URI with findMediaUri and starts a "set as" chooser.
 * The wallpaperPending flag is shared with WallpaperChangeReceiver, which shows a success toast
 * once the system reports the change.
 */
package com.ixlerel.dev636428.app798604;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Photo Index activity.
 */

public class Photogallery_1592850990_0651f85e4e extends AndromoActivity implements OnPhotoClickListener {

    /**
     * Holds the action waiting on a permission answer; its value is also passed as the request
     * code, so onRequestPermissionsResult must switch on the same number (2 for wallpaper).
     */
    int pendingPermissionAction;
    /**
     * -1 means no gallery id yet; onCreate fills it from AppNames only while it still holds -1.
     */
    int galleryId = -1;

    /**
     * Grid position chosen from the context menu, kept so setWallpaper can run after the
     * asynchronous permission callback.
     */
    private int selectedPosition;
    /**
     * thumbSize and spanCount start at zero and are computed from the display size in onCreate
     * before the adapter is built.
     */
    private int thumbSize = 0;
    private int spanCount = 0;
    /**
     * 1 selects a grid layout with spacing; 0 or any other value gives a vertical list.
     */
    private int layoutType = 1;

    /**
     * Static nested adapter, so it sees only the outer class's static flags and reaches the
     * activity through the listener it is given.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ImageCache imageCache = null;

        Resources resources;
        String[] photoFiles;
        /**
         * Field initializers run before the constructor body, so this id is already set when the
         * constructor reads the array.
         */
        int photoFilesResId = R.array.Photogallery_1592850990_0651f85e4e_photo_index_files;

        private int thumbSize;
        private OnPhotoClickListener listener;

        public PhotoAdapter(final Context context, final int thumbSize,
                            final OnPhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            // The file list is read once here; getItemCount and binding both use this snapshot.
            this.photoFiles = resources.getStringArray(this.photoFilesResId);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbHolder = (ThumbnailViewHolder) holder;
            if (thumbHolder != null && thumbHolder.thumbnail != null) {

                // Asset path relative to the assets root, e.g. an entry "a.jpg" becomes the
                // gallery_1 folder path ending in "/a.jpg".
                final String path = "Photogallery_1592850990_0651f85e4e/gallery_1/" +
                        this.photoFiles[position];

                ImageLoadCallback loadCallback = new ImageLoadCallback(thumbHolder.thumbnail, path);
                // The view is tagged with the path before the load; when the cache already holds
                // the drawable it is shown at once and the tag is cleared, otherwise the callback
                // gets the path and view.
                thumbHolder.thumbnail.setTag(path);

                BitmapDrawable result = this.imageCache.load(path, loadCallback);
                if (result != null) {
                    thumbHolder.thumbnail.setImageDrawable(result);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            // Each holder gets the shared thumb size and click listener so every cell has the same
            // size and routes taps to the activity.
            return new ThumbnailViewHolder(view, this.thumbSize, this.listener);
        }

        /**
         * Per-cell holder that sizes the image and turns taps and long presses into position-based
         * callbacks.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public ThumbnailViewHolder(final View view, int thumbSize,
                                       final OnPhotoClickListener listener) {

                super(view);

                this.clickListener = listener;

                view.setOnClickListener(this);
                // The context menu is only hooked up when at least one of its entries can be
                // shown, so a long press on a cell with both disabled opens no menu.
                if (isSetAsEnabled || isShareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = view.findViewById(R.id.thumbnail);

                if (this.thumbnail != null) {
                    // The thumbnail is forced square at thumbSize pixels on each side, so cells
                    // match the column width worked out in onCreate.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize,
                            thumbSize);
                    this.thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(final View view) {
                if (clickListener != null) {
                    // The position is read at click time, so it reflects the item the holder is
                    // bound to now, not the one it was created for.
                    int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v,
                                                  final ContextMenu.ContextMenuInfo menuInfo) {
                // The item id carries the position and the group id carries the action (1
                // wallpaper, 3 share); onContextItemSelected decodes both.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (isSetAsEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (isShareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Starts the content activity at the given photo index position.
     */
    @Override
    public final void onPhotoClick(final int position) {
        try {
            // The content activity is looked up by name at run time; if the class is absent the
            // exception is swallowed and the tap does nothing.
            String contentClassName = "com.ixlerel.dev636428.app798604.Photogallery_1592850990_0651f85e4e_Content";
            Class contentActivity = Class.forName(contentClassName);

            Intent startIntent = new Intent(this, contentActivity);
            // With CLEAR_TOP, an existing instance of the content activity in the task is brought
            // forward and activities above it are closed.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.putExtra("index_position", position);

            ActivityStarter.start(this, startIntent);

        } catch (ClassNotFoundException ex) {
        }
    }

    /**
     * Maps a grid position to the asset path of the full photo, using the photo_files array rather
     * than the index array the adapter reads, so both arrays must list photos in the same order.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources()
                .getStringArray(R.array.Photogallery_1592850990_0651f85e4e_photo_files);
        String filePath = "";
        if (photoFiles[position] != "") {
            filePath = "Photogallery_1592850990_0651f85e4e/gallery_1/" + photoFiles[position];
        }
        return filePath;
    }

    private static Uri findMediaUri(Context context, File imagePath) {
        final String imgPath = imagePath.getAbsolutePath();
        // Looks up the image row whose DATA column equals the file's absolute path, asking only
        // for its _ID.
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ", new String[] { imgPath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            // A found row gives a content URI of the form images-external-URI/<id>.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
                    .valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // not in the media store yet: register the existing file
            if (imagePath.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imgPath);
                return context.getContentResolver().insert(MediaStore.Images.Media
                        .EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private Uri prepareImageFile(int position, boolean isWallpaper) {
        String imagePath = getPhotoPath(position);
        Uri imageFileUri = null;
        if (imagePath != "") {
            Uri imageUri = Uri.parse(imagePath);
            if (imageUri != null) {
                File imageFile;
                String destFileName = imageUri.getLastPathSegment();
                String destFileNameExt = destFileName.substring(destFileName.lastIndexOf("."));

                // For wallpaper the copy is named "wallpaper" with the source extension, e.g. a
                // source "sunset.png" becomes wallpaper.png, or wallpaper1.png when that already
                // exists.
                if (isWallpaper) {
                    if (destFileName == null || "".equals(destFileName)) {
                        destFileName = "wallpaper";
                        destFileNameExt = ".jpg";
                    } else {
                        destFileNameExt = destFileName.substring(destFileName.lastIndexOf("."));
                        destFileName = "wallpaper";
                    }

                } else {
                    if (destFileName == null || "".equals(destFileName)) {
                        destFileName = "image";
                        destFileNameExt = ".jpg";
                    }
                }

                // From FROYO on, the public Pictures directory comes from the platform call; older
                // builds put together the same folder under external storage by hand.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment
                            .DIRECTORY_PICTURES), File.separator + "\u0627\u0641\u0636\u0644 \u062a\u0644\u0627\u0648\u0627\u062a \u0645\u0646\u0635\u0648\u0631 \u0627\u0644\u0633\u0627\u0644\u0645\u0649");
                } else {
                    imageFile = new File(Environment.getExternalStorageDirectory() + File.separator
                            + Environment.DIRECTORY_PICTURES + File.separator + "\u0627\u0641\u0636\u0644 \u062a\u0644\u0627\u0648\u0627\u062a \u0645\u0646\u0635\u0648\u0631 \u0627\u0644\u0633\u0627\u0644\u0645\u0649");
                }

                // Creates the target folder and any missing parents before a file is written into
                // it.
                if (!imageFile.exists()) {
                    imageFile.mkdirs();
                }

                String destinationFileUri = imageFile.getAbsolutePath();
                if (destinationFileUri != null) {
                    destinationFileUri = uniqueFileUri(destinationFileUri, destFileName,
                            destFileNameExt);
                }

                if (destinationFileUri != null) {
                    imageFileUri = Uri.parse(destinationFileUri);
                    if (imageFileUri != null) {
                        imageFile = new File(imageFileUri.getPath());
                    } else {
                        imageFile = null;
                    }
                } else {
                    imageFileUri = null;
                    imageFile = null;
                }

                if (imageFile != null) {
                    try {
                        // Copies the asset straight into the chosen file through an asset file
                        // descriptor.
                        copyAssetToFile(getResources().getAssets().openFd(imagePath), imageFile);

                        // notify the media store - otherwise the image won't be visible
                        final Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri);
                        sendBroadcast(scan);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A failed copy offers no file.
                        imageFileUri = null;
                    }
                }
            }
        }
        return imageFileUri;
    }

    /**
     * Finds a free file name by appending a counter before the extension: "image.jpg", then
     * "image1.jpg", "image2.jpg" and so on until one does not exist.
     */
    private static String uniqueFileUri(final String directoryPath, final String fileName,
                                        final String fileExt) {
        String incrementedFileName = fileName + fileExt;
        File output = new File(directoryPath, incrementedFileName);

        int counter = 0;
        while (output.exists()) {
            incrementedFileName = fileName + (++counter) + fileExt;
            output = new File(directoryPath, incrementedFileName);
        }

        return "file://" + directoryPath + File.separator + incrementedFileName;
    }

    private static void copyAssetToFile(final AssetFileDescriptor assetFd, final File destFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8 KiB chunks; read returns -1 only at end of stream, and each chunk writes
            // just the bytes actually read.
            byte[] buffer = new byte[8 * 1024];

            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception is logged and rethrown so prepareImageFile can clear the URI it would
            // return.
            throw ex;
        } finally {
            // Both streams are closed whether or not the copy failed; closing the buffered output
            // flushes the last chunk to disk.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Computed once when the class loads; the view holders read it to decide whether to offer the
     * wallpaper entry.
     */
    private static boolean isSetAsEnabled = !DeviceUtils.isRestricted();
    private static boolean isShareEnabled = true;

    /**
     * Entry point for "set as wallpaper" after the permission is settled; it returns at once when
     * the feature is off.
     */
    private void setWallpaper(int position) {
        if (!isSetAsEnabled) return;

        // Below GINGERBREAD, and when WallpaperSupport does not block it, the asset stream goes
        // straight to WallpaperManager; otherwise the user picks a handler through
        // openSetAsChooser.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD
                && !WallpaperSupport.isWallpaperBlocked()) {
            String image = getPhotoPath(position);
            if (image != "") {
                try {
                    // The flag is raised before the wallpaper changes so the receiver shows the
                    // success toast; a failed read lowers it and shows the failure toast instead.
                    wallpaperPending = true;
                    InputStream imageStream = getResources().getAssets().open(image);
                    try {
                        WallpaperManager.getInstance(Photogallery_1592850990_0651f85e4e.this).setStream(imageStream);
                    } finally {
                        imageStream.close();
                    }
                } catch (IOException ex) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else {
            openSetAsChooser(position);
        }
    }

    /**
     * Copies the photo to a public folder, resolves it to a media-store URI and offers it to apps
     * that take an image through ACTION_ATTACH_DATA.
     */
    private void openSetAsChooser(int position) {
        if (!isSetAsEnabled) return;

        String image = getPhotoPath(position);
        if (image != "") {
            // isSetAsEnabled is always true at this point because of the early return, so the copy
            // is always named as a wallpaper.
            Uri imageFileUri = prepareImageFile(position, isSetAsEnabled);
            // A null from either the copy or the media-store lookup leads to the failure toast
            // below.
            Uri mediaUri = imageFileUri != null ? findMediaUri(this, new File(imageFileUri.getPath())) : null;
            if (mediaUri == null) {
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            } else {
                Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                setAsIntent.setDataAndType(mediaUri, "image/*");
                setAsIntent.putExtra("mimeType", "image/*");

                // Grant temporary read permission to the content URI
                setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                String chooserTitle = getString(R.string.set_as_chooser_title);
                Intent chooser = Intent.createChooser(setAsIntent, chooserTitle);
                // NEW_TASK lets the chooser start in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    // The flag is raised before the chooser starts so a wallpaper change made
                    // through the picked app is reported by the receiver.
                    wallpaperPending = true;
                    startActivity(chooser);
                } catch (ActivityNotFoundException ex) {
                    // With no activity to handle the chooser, the code hands over to
                    // WallpaperSupport when canUseChooser allows it, and otherwise streams the
                    // asset to WallpaperManager directly.
                    if (WallpaperSupport.canUseChooser()) {
                        WallpaperSupport.openChooser(Photogallery_1592850990_0651f85e4e.this);
                    } else {
                        try {
                            if (image != "") {
                                try {
                                    wallpaperPending = true;
                                    InputStream imageStream = getResources().getAssets().open(image);
                                    try {
                                        WallpaperManager.getInstance(Photogallery_1592850990_0651f85e4e.this).setStream(imageStream);
                                    } finally {
                                        imageStream.close();
                                    }
                                } catch (IOException exi) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        } catch (NullPointerException exn) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the adapter position set when the menu was built; -1 skips the switch and
        // goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (!isSetAsEnabled) return true;

                    // Records the action and position before asking for permission, because the
                    // answer arrives later in onRequestPermissionsResult.
                    pendingPermissionAction = 2;
                    selectedPosition = position;
                    int permission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // When the system says a rationale should be shown, a dialog explains the
                        // need first; both buttons share one listener and only the positive one
                        // requests the permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(
                                                Photogallery_1592850990_0651f85e4e.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionAction);
                                    }
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create().show();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionAction);
                        }

                    } else {
                        // With the permission already granted the wallpaper step runs at once,
                        // with no request round trip.
                        setWallpaper(selectedPosition);
                    }
                    return true;

                // Group 2 is consumed without any action.
                case 2:
                    return true;

                case 3:
                    if (!isShareEnabled) return true;

                    Intent shareIntent = null;
                    if (isShareEnabled) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");

                        String imagePath = getPhotoPath(position);
                        if (imagePath != "") {
                            // The share URI is a content URI under the app's asset provider
                            // authority with the asset path appended, so the receiving app reads
                            // the photo through that provider and no copy is made.
                            Uri shareAssetUri = Uri.parse("content://com.ixlerel." +
                                    "dev636428.app798604.provider.FileAssetProvider/" + imagePath);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, shareAssetUri);

                            // create chooser
                            shareIntent = Intent.createChooser(sendIntent, getString(R.string
                                    .share_using));
                        }
                    }
                    // No chooser is started when the photo path is empty.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
            }
        }
        // Items that are not for a photo position, or not handled above, go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public final String[] getActivityClassNames() {
        // Class names come from a resource array, so the list can change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitleText() {
        // A fixed text title, separate from the resource-based title below.
        return "Photo Index";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Photogallery_1592850990_0651f85e4e_activity_title);
    }

    @Override
    protected final boolean isBackEnabled() {
        // Returning false tells the base activity not to offer back navigation for this screen.
        return false;
    }

    /**
     * Loads the banner ad into the content ad layout.
     */
    @Override
    public final void onLoadAds() {
        super.onLoadAds();
        // The banner goes into the contentAdLayout container from the photo index layout.
        ViewGroup container = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, (LinearLayout) container);
    }

    /**
     * One policy object is shared by all instances of this activity.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the policy allows them for this activity with the "none" key.
        return adPolicy.isAllowed(this, "none");
    }

    /*
     * Protected variables
     */
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /*
     * Private variables
     */
    private PhotoAdapter photoAdapter;
    /**
     * Set just before a wallpaper change is started and cleared by the receiver or by a failure,
     * so only changes started here trigger the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Created with the activity and registered in onCreate; onDestroy unregisters the same
     * instance.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Inner, not static, so it can read and clear the activity's wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes made elsewhere while nothing is pending are ignored; the flag is
            // cleared after the toast so a single change gives a single message.
            if (Photogallery_1592850990_0651f85e4e.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                Photogallery_1592850990_0651f85e4e.this.wallpaperPending = false;
            }
        }
    }

    /**
     * On create of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // listen to system wide wallpaper change
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for the system-wide wallpaper change broadcast, which confirms that a set
        // started here took effect.
        registerReceiver(wallpaperReceiver, filter);

        // obtain gallery ID
        if (this.galleryId == -1) {
            // Filled only while the field still holds the -1 sentinel.
            this.galleryId = AppNames.getAppId(this);
        }
        applyActivityTitle(R.string.Photogallery_1592850990_0651f85e4e_activity_title);

        // init the recycler view
        if ((recyclerView = findViewById(R.id.recycler)) != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Cells are at most a third of the shorter side, then the column count is rounded up
            // and the width spread evenly; e.g. 1080x1920 gives 360, 3 columns, 360, and 1920x1080
            // gives 360, 5.33 rounded up to 6 columns, 320.
            this.thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            this.spanCount = display.getWidth() / this.thumbSize;
            if (this.spanCount < display.getWidth() / (double)this.thumbSize) this.spanCount += 1;
            this.thumbSize = display.getWidth() / this.spanCount;

            // Fixed size tells the RecyclerView that item changes don't change its own size, so it
            // can skip a full layout on updates.
            recyclerView.setHasFixedSize(true);

            switch (this.layoutType) {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, this.spanCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }

            // assign the layout manager
            recyclerView.setLayoutManager(this.layoutManager);

            // assign the adapter
            this.photoAdapter = new PhotoAdapter(Photogallery_1592850990_0651f85e4e.this,
                    this.thumbSize, this);
            // Spacing is added only in grid mode, where the cells are laid out side by side.
            if (this.layoutType == 1)
                recyclerView.addItemDecoration(new SpacesItemDecoration(this, 4.0f));
            recyclerView.setAdapter(this.photoAdapter);
        }

        // make the banners work
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void setContentLayout() {
        // The base activity calls this to set its content; it sets the photo index layout that
        // holds the recycler and ad container.
        super.setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so the broadcast no longer reaches a
        // destroyed activity.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 2 matches pendingPermissionAction for the wallpaper action; other codes go
        // to the superclass.
        switch (requestCode) {
            case 2:
                // An empty grant array means the request was interrupted, so the wallpaper step is
                // skipped unless the first result is a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setWallpaper(selectedPosition);
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
