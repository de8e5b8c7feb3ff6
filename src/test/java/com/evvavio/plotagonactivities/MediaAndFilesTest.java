/*
 * Robolectric tests for the app's media sharing, its saves into the media store, the save-dialog
 * activity and the file browser. A ContentProvider registered under the MediaStore authority takes
 * the saves: it numbers each inserted row, keeps the row values in insertion order and backs each
 * row with a cache file, so tests can read back what was written. setUp clears FileProvider's
 * static cache, calls NativeOutput.start, builds the main activity and then registers the
 * provider. Each test drives one entry point and checks the started intents, the JSON passed to
 * OnResolvedCallback, the dialog results or the provider's rows.
 */
package com.evvavio.plotagonactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;

import com.evvavio.NativeOutput;
import com.evvavio.androifilebrowser.FileBrowser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaAndFilesTest {
    /**
     * The activity built in setUp. Every save and share runs against it, and its files dir holds
     * the source files.
     */
    private EvvavioMainActivityWrapper main;
    /**
     * The provider instance registered in setUp, whose rows and files the assertions read.
     */
    private MediaStoreProvider mediaStore;

    /** The host's media store: rows with a name and a file each. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by row Uri in insertion order, so a test can take the first or second saved row by
         * position.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri collection, ContentValues values) {
            // Numbering is shared across collections. An image saved first gets id 1 under its
            // images Uri, and a video saved next gets id 2 under the video Uri.
            Uri row = Uri.withAppendedPath(collection, String.valueOf(rows.size() + 1));
            // Copies the values, so later changes the caller makes to its own ContentValues don't
            // reach the stored row.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Refusing empty updates makes any save that calls update with nothing to change fail
            // loudly in these tests.
            if (values.isEmpty()) {
                throw new IllegalArgumentException("Empty values");
            }
            // Merges the values into the stored row. An unknown Uri makes get return null, so
            // putAll throws a NullPointerException.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Returns the count a ContentResolver delete reports: 1 if the row existed, else 0.
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A mode such as "w" parses to write, create and truncate, so the saver's first write
            // creates the row's file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        File file(Uri uri) {
            // Flattens the Uri path into one file name, e.g. /external_primary/images/media/1
            // becomes media-_external_primary_images_media_1 in the cache dir.
            return new File(getContext().getCacheDir(), "media-" + uri.getPath().replace('/', '_'));
        }

        /**
         * Reads back the bytes the saver wrote. It throws if no file was ever written for that
         * row.
         */
        byte[] bytes(Uri uri) throws Exception {
            return Files.readAllBytes(file(uri).toPath());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Empties FileProvider's static cache of path strategies by reflection before the activity
        // is built; otherwise a strategy cached in an earlier test would map paths against that
        // test's directories.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        NativeOutput.start();
        // setup takes the activity through create, start and resume, so it can start activities
        // and show dialogs at once.
        main = Robolectric.buildActivity(EvvavioMainActivityWrapper.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Registered under MediaStore.AUTHORITY so the saver's resolver calls on media Uris reach
        // this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a source file into the activity's files dir and returns it, overwriting any file of
     * that name.
     */
    private File appFile(String name, String text) throws Exception {
        File file = new File(main.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void saveTextAssetSharesTheTextThroughTheChooser() {
        MediaShareIntents.SaveTextAsset("hello", "subject", "text/plain", main);
        // Expects a chooser started for result with request code 1 that wraps an ACTION_SEND
        // carrying the text and subject; the mime type is not checked.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void saveImageAndVideoCopyIntoTheMediaStoreOrReportFailure() throws Exception {
        MediaShareIntents.SaveImageAsset(appFile("a.png", "png-bytes").getPath(), "image/png", main);
        // Compared as exact text, so the spacing of the success JSON matters.
        assertEquals("{ \"status\": \"success\" }", NativeOutput.lastCall("OnResolvedCallback"));
        Uri image = mediaStore.rows.keySet().iterator().next();
        // The only row so far is the image, saved under the external_primary images collection.
        assertTrue(image.toString().startsWith(MediaStore.Images.Media.getContentUri("external_primary").toString()));
        assertEquals("png-bytes", new String(mediaStore.bytes(image)));
        // getAsInteger gives null for an absent column, so the unboxing cast fails unless the save
        // set IS_PENDING.
        assertEquals(0, (int) mediaStore.rows.get(image).getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        MediaShareIntents.SaveVideoAsset(appFile("b.mp4", "mp4-bytes").getPath(), "video/mp4", "b.mp4", main);
        // Second row in insertion order; with shared numbering its Uri ends in 2.
        Uri video = mediaStore.rows.keySet().toArray(new Uri[0])[1];
        // Only the collection segment is checked, not the volume name.
        assertTrue(video.toString().contains("/video/"));
        assertEquals("mp4-bytes", new String(mediaStore.bytes(video)));
        assertEquals("b.mp4", mediaStore.rows.get(video).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", mediaStore.rows.get(video).getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // Before Q there is no pending flag to clear after the copy.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to P for one save and restored in finally, so a failing save can't
        // leave later tests on the wrong SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            MediaShareIntents.SaveImageAsset(appFile("old.png", "old-bytes").getPath(), "image/png", main);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("{ \"status\": \"success\" }", NativeOutput.lastCall("OnResolvedCallback"));
        // A third row shows that the pre-Q path still inserts one.
        assertEquals(3, mediaStore.rows.size());

        NativeOutput.start();
        // A source that doesn't exist must report failure and leave no row behind, so the count
        // stays at 3.
        MediaShareIntents.SaveImageAsset(new File(main.getFilesDir(), "missing.png").getPath(), "image/png", main);
        assertEquals("{ \"status\": \"failure\" }", NativeOutput.lastCall("OnResolvedCallback"));
        assertEquals(3, mediaStore.rows.size());
    }

    @Test
    public void shareImageAndVideoHandOnTheFileProviderUri() throws Exception {
        MediaShareIntents.ShareImageAsset(appFile("c.png", "x").getPath(), "image/png", main);
        MediaShareIntents.ShareVideoAsset(appFile("d.mp4", "x").getPath(), "video/mp4", main);
        // Robolectric hands back started activities newest first, so the video, started second, is
        // read before the image.
        for (String name : new String[]{"d.mp4", "c.png"}) {
            Intent send = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The stream must be a Uri of the com.evvavio.evvavio.fileprovider authority, under a
            // files root followed by the bare file name.
            assertEquals("content://com.evvavio.evvavio.fileprovider/files/" + name,
                    send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            // Without the read grant, the receiving app could not open the content Uri.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    /**
     * Launches SaveMediaFilesActivity on its own with the given data and type, either of which may
     * be null. After setup, any dialog it shows is the latest AlertDialog.
     */
    private Activity saveMedia(String type, Uri data) {
        Intent intent = new Intent(main, SaveMediaFilesActivity.class).setDataAndType(data, type);
        return Robolectric.buildActivity(SaveMediaFilesActivity.class, intent).setup().get();
    }

    @Test
    public void saveMediaFilesActivitySavesUnderTheTypedOrDefaultName() throws Exception {
        Uri source = Uri.fromFile(appFile("e.png", "image-data"));
        // Runs once with a typed name and once with an empty one, which must fall back to
        // EvvavioExport.
        for (String typed : new String[]{"My scene", ""}) {
            Activity activity = saveMedia("image/png", source);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Save Image", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click runs first and finishes with its result; the dismissal after it comes too late to change it.
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // Runs the remaining queued work, the dismissal included, before the next round builds
            // a new activity.
            ShadowLooper.idleMainLooper();
        }
        Uri[] rows = mediaStore.rows.keySet().toArray(new Uri[0]);
        assertEquals("My scene", mediaStore.rows.get(rows[0]).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("EvvavioExport", mediaStore.rows.get(rows[1]).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // rows[1] is the save with the empty name; its bytes match the source, so the copy ran as
        // well as the naming.
        assertEquals("image-data", new String(mediaStore.bytes(rows[1])));
    }

    @Test
    public void saveMediaFilesActivityCancels() throws Exception {
        Uri source = Uri.fromFile(appFile("f.png", "x"));
        Activity noType = saveMedia(null, source);
        // With no type the activity cancels and finishes at once, with no click.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noType).getResultCode());
        assertTrue(noType.isFinishing());
        // With no data, the positive click must still end in a cancel, which the loop below
        // checks.
        Activity noData = saveMedia("image/png", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A copy that fails is no save: the click's own result is read before the dismissal's.
        Activity missing = saveMedia("image/png", Uri.fromFile(new File(main.getFilesDir(), "missing.png")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
        // Cancelling by the negative button and by plain dismissal must each give RESULT_CANCELED.
        Activity cancel = saveMedia("video/mp4", source);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity dismissed = saveMedia("video/mp4", source);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Idling runs the pending dismissals, so all three activities have set their results and
        // finished before the loop checks them.
        ShadowLooper.idleMainLooper();
        for (Activity activity : new Activity[]{noData, cancel, dismissed}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
        // No case may leave a row, not even the save of a missing file that got past the dialog.
        assertEquals(0, mediaStore.rows.size());
    }

    @Test
    public void fileBrowserListsDownloadsWithTheSuffixesAndReportsThePickOrCancel() throws Exception {
        // Two .plot files and one .txt in the public Downloads dir, so the suffix filter must list
        // exactly two.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        for (String name : new String[]{"a.plot", "b.plot", "c.txt"}) {
            new File(downloads, name).createNewFile();
        }
        FileBrowser.showFileBrowser(main, "Open", new String[]{".plot"});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Takes whatever name is listed second, since the listing order is not asserted.
        String picked = (String) dialog.getListView().getAdapter().getItem(1);
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        JSONObject result = new JSONObject(NativeOutput.lastCall("OnResolvedCallback"));
        // The pick is reported as the absolute path within Downloads, with status Success.
        assertEquals(new File(downloads, picked).getAbsolutePath(), result.getString("path"));
        assertEquals("Success", result.getString("status"));

        FileBrowser.showFileBrowser(main, "Open", new String[]{".plot"});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The cancel is compared as exact JSON text, so key order and the lack of spaces matter:
        // an empty path and Failure.
        assertEquals("{\"path\":\"\",\"status\":\"Failure\"}", NativeOutput.lastCall("OnResolvedCallback"));

        // Reports the path that scene.plot would have in Downloads, joining name and extension
        // with a dot; the file need not exist and no dialog is shown.
        FileBrowser.getFilePathForFile("scene", "plot");
        result = new JSONObject(NativeOutput.lastCall("OnResolvedCallback"));
        assertEquals(downloads.getAbsolutePath() + "/scene.plot", result.getString("path"));
        assertEquals("Success", result.getString("status"));
    }
}
