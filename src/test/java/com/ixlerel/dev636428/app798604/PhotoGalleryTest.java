/*
 * Tests the photo gallery screen, its content screen, the ImageCache loader, AspectRatioImageView
 * measuring and the two context-menu actions, wallpaper and share. Before each test, open() clears
 * ImageCache's static instance by reflection and then builds the gallery activity, so every test
 * starts with cold thumbnails. Image loads run off the main thread and post their results back, so
 * the helpers sleep and idle the main looper in turns. Context menus are built by hand and their
 * items fed to onContextItemSelected. The wallpaper path runs: request permission, answer through
 * onRequestPermissionsResult, copy the asset into Pictures, insert it into the media provider,
 * start a chooser.
 */
package com.ixlerel.dev636428.app798604;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    /**
     * The asset folder that holds the three photos the grid shows. Tests read the same asset bytes
     * to compare them with what the app copies or serves.
     */
    private static final String DIR = "Photogallery_1592850990_0651f85e4e/gallery_1/";
    /**
     * The permission array passed back into onRequestPermissionsResult, matching the request the
     * wallpaper action makes under request code 2.
     */
    private static final String[] PERM = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private Photogallery_1592850990_0651f85e4e gallery;
    private RecyclerView grid;

    @Before
    public void open() throws Exception {
        // The cache is a process-wide singleton: start each test with an empty one.
        Field instance = ImageCache.class.getDeclaredField("instance");
        // The field is private, so it must be made accessible before it can be written.
        instance.setAccessible(true);
        // A null instance makes the next getInstance build a fresh cache, so a bitmap cached by an
        // earlier test cannot turn a load into an instant hit.
        instance.set(null, null);
        gallery = Robolectric.buildActivity(Photogallery_1592850990_0651f85e4e.class).setup().get();
        grid = gallery.findViewById(R.id.recycler);
    }

    private ImageView thumbnail(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /**
     * Polls up to 100 times, 20 ms apart, for about 2 s in all. Each sleep gives the background
     * load time to finish, and each idle delivers its posted result. Returns whatever drawable is
     * set by then.
     */
    private static BitmapDrawable await(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (BitmapDrawable) view.getDrawable();
    }

    /**
     * Lets the item view's own context-menu listener fill a ContextMenuBuilder, which yields the
     * same items a long-press would, without a real touch.
     */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        grid.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it, so asset bytes can be
     * compared as arrays with copied or served bytes.
     */
    private byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void gridBindsThumbnailsAfterBackgroundLoad() throws Exception {
        assertEquals(3, grid.getAdapter().getItemCount());
        // Exactly one item decoration is expected, so attaching the grid again must not add a
        // second one.
        assertEquals(1, grid.getItemDecorationCount());
        int[] colours = { 0xFFC62828, 0xFF2E7D32, 0xFFF9A825 };
        for (int i = 0; i < 3; i++) {
            BitmapDrawable drawable = await(thumbnail(i));
            // Grid thumbnails are 96 pixels wide, while the same asset loaded through the cache at
            // the end of this test is 240 wide, so the grid binds a smaller bitmap than the full
            // load.
            assertEquals(96, drawable.getBitmap().getWidth());
            assertEquals(colours[i], drawable.getBitmap().getPixel(10, 10));
            // The tag is null once binding has finished. The recycled-view check below relies on a
            // view whose tag differs from the path being loaded.
            assertNull(thumbnail(i).getTag());
        }

        // A view recycled for another path before the load ends keeps the late result out; the
        // loaded image is then a cache hit.
        String path = DIR + "photo_1.png";
        ImageView recycled = new ImageView(gallery);
        recycled.setTag("elsewhere");
        ImageCache cache = ImageCache.getInstance(gallery);
        // On a miss, load returns null and starts the background load. The callback holds both the
        // view and the path, so on completion it can compare them with the view's tag before
        // setting the image.
        assertNull(cache.load(path, new ImageLoadCallback(recycled, path)));
        // One second is enough for the decode to finish, and the idle then runs the posted
        // callback, which must leave the retagged view empty.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recycled.getDrawable());
        // A second load with no callback returns the bitmap at once, because the first load stored
        // it even though it was never shown.
        assertEquals(240, cache.load(path, null).getBitmap().getWidth());
    }

    @Test
    public void tapOpensContentScreenWithThatPhoto() throws Exception {
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Photogallery_1592850990_0651f85e4e_Content.class.getName(),
                intent.getComponent().getClassName());
        // The extra index_position carries the tapped adapter position, 2, to the content screen.
        assertEquals(2, intent.getIntExtra("index_position", -1));

        Activity content = Robolectric.buildActivity(Photogallery_1592850990_0651f85e4e_Content.class,
                intent).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        assertTrue(photo instanceof AspectRatioImageView);
        BitmapDrawable drawable = await(photo);
        assertEquals(240, drawable.getBitmap().getWidth());
        assertEquals(0xFFF9A825, drawable.getBitmap().getPixel(10, 10));
        // Mode 3 of the layout's attributes fits the photo's 3:4 shape inside the frame.
        shadowOf(Looper.getMainLooper()).idle();
        // The width is positive only after layout has run. The height must then be width × 4 / 3
        // within one pixel; for example, 300 wide gives 400 high.
        assertTrue(photo.getWidth() > 0);
        assertEquals(photo.getWidth() * 4 / 3.0, photo.getHeight(), 1.0);

        // A ratio parent id that no ancestor carries caps nothing.
        AspectRatioImageView uncapped = new AspectRatioImageView(content, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) photo.getParent()).addView(uncapped);
        // widthRatio 0.5 would act only on an ancestor with the given id. No ancestor here is
        // @id/recycler, so the EXACTLY width of 200 comes through unchanged.
        uncapped.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(200, uncapped.getMeasuredWidth());
    }

    /**
     * The media provider as an app targeting API 28 meets it (Robolectric's own refuses _data, as
     * for apps targeting API 29 and up).
     */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every insert answers with row id 7 appended to the given uri. The set-as intent later
         * carries this uri as its data.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri u) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void wallpaperItemCopiesPhotoAndOpensSetAsChooser() throws Exception {
        // Registering Media under MediaStore's authority sends the app's insert to it instead of
        // to Robolectric's own provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ContextMenu menu = contextMenu(1);
        // The wallpaper item is the first menu item and carries group id 1; the share item,
        // checked later, carries 3.
        assertEquals(1, menu.getItem(0).getGroupId());
        gallery.onContextItemSelected(menu.getItem(0));
        // The wallpaper action asks for storage permission before copying, under request code 2.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Pops one started activity, if there is one, so the null check below sees only what the
        // denied and empty answers start.
        shadowOf(gallery).getNextStartedActivity();

        // Neither a denied answer nor an empty result array may start anything. Only a granted
        // answer goes on to the copy and the chooser.
        gallery.onRequestPermissionsResult(2, PERM, new int[] { PackageManager.PERMISSION_DENIED });
        gallery.onRequestPermissionsResult(2, PERM, new int[0]);
        assertNull(shadowOf(gallery).getNextStartedActivity());

        gallery.onRequestPermissionsResult(2, PERM, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());

        ShadowContentResolver resolver = shadowOf(gallery.getContentResolver());
        // The first recorded insert is the one the granted path made, and its DATA column holds
        // the path of the copy on disk.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        File copy = new File(insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        assertEquals("wallpaper.png", copy.getName());
        assertTrue(copy.getParent().contains("Pictures"));
        // The copy is byte-for-byte photo_2.png, the asset at menu position 1.
        assertArrayEquals(bytes(gallery.getAssets().open(DIR + "photo_2.png")),
                bytes(new FileInputStream(copy)));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7),
                setAs.getData());

        // The picked app changes the wallpaper: the screen confirms it.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast appears because this screen started the set-as flow before the broadcast
        // arrived.
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rationaleDialogAsksBeforeRequestAndOtherWallpaperChangesShowNoToast() throws Exception {
        // With the rationale flag set, the wallpaper action shows a dialog first instead of
        // requesting permission at once.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(PERM[0], true);
        gallery.onContextItemSelected(contextMenu(0).getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must leave no permission request behind; the positive button then
        // requests it under code 2.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // A wallpaper change this screen did not start shows no toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // No set-as flow ran in this test, so the broadcast must not produce a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareItemSendsAssetUriTheProviderServes() throws Exception {
        ContextMenu menu = contextMenu(0);
        assertEquals(3, menu.getItem(1).getGroupId());
        gallery.onContextItemSelected(menu.getItem(1));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The uri is the FileAssetProvider authority followed by the asset path, so the provider
        // maps the path straight to an asset.
        assertEquals("content://com.ixlerel.dev636428.app798604.provider.FileAssetProvider/"
                + DIR + "photo_1.png", uri.toString());

        ContentResolver resolver = gallery.getContentResolver();
        // Reading through the resolver must give the asset's exact bytes, and the provider reports
        // the type image/png.
        assertArrayEquals(bytes(gallery.getAssets().open(DIR + "photo_1.png")),
                bytes(resolver.openInputStream(uri)));
        assertEquals("image/png", resolver.getType(uri));
        try {
            // A path with no matching asset must throw FileNotFoundException; fail() is reached
            // only if the open succeeds.
            resolver.openInputStream(Uri.parse(uri + ".missing"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
