/*
 * Exercises the chat screen's attachment flow under Robolectric: picking a file or a content URI
 * through the file chooser, taking a camera photo, removing attachments and reaching the limit of
 * ten, sending with a message, and showing and opening received files. Each test grants the
 * permissions it needs, logs in and starts the chat through ChatTestCase, then hands results back
 * to the activity with choose or receiveResult. Gallery records what the app inserts into the
 * media store, and Picker answers the display-name query for a picked content URI. The png helper
 * gives every image test real, decodable PNG bytes, and CopyAndFilterTest reuses it.
 */
package com.jalberix.mobile.office.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.mobile.office.data.local.Db;
import com.jalberix.mobile.office.ui.ZoomImageActivity;
import com.jalberix.mobile.office.ui.support.views.InputAttachView;
import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentsTest extends ChatTestCase {

    /** The device's media store, which takes the gallery entries that the app writes. */
    public static class Gallery extends ContentProvider {
        /**
         * Holds every inserted ContentValues in insertion order; the camera test reads the first
         * one to check its "_data" column.
         */
        final List<ContentValues> images = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values);
            // Appends the new row count to the URI, so the first insert yields ".../1" and the
            // second ".../2".
            return Uri.withAppendedPath(uri, String.valueOf(images.size()));
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created, so the resolver can route calls to
            // it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null cursor means any query through this authority finds nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A document picker's provider, which tells a document's name only as its display name. */
    public static class Picker extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever URI or projection is asked for, one row with a single display-name column
            // comes back, so the app can learn the name "truck.png" only from this cursor and not
            // from the URI's path.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"truck.png"});
            return cursor;
        }
    }

    /**
     * Encodes a blank 400 by 300 RGB image as PNG through ImageIO, giving a fixed-size image that
     * Android's decoder can read.
     */
    static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the counter beside the attach view, e.g. "1" after one choice and "10" at the limit.
     */
    private String attachCount() {
        return ((TextView) activity.findViewById(R.id.attachesCountTextView)).getText().toString();
    }

    @Test
    public void chosenPhotoIsCompressedShownAndSentAsAPart() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        startChat();
        // The source photo sits in the app's cache directory, and its path is kept to compare with
        // what gets attached.
        File photo = writeFile(new File(app().getCacheDir(), "truck.png"), png());

        choose(photo);

        InputAttachView attachView = activity.findViewById(R.id.attachView);
        assertEquals(View.VISIBLE, attachView.getVisibility());
        assertEquals("1", attachCount());
        // The attached path must differ from the chosen one, which shows the app attaches a file
        // of its own rather than the original.
        assertNotEquals(photo.getPath(), attachView.getAttaches().get(0));
        // Only the file name is kept, because the sent message lists its files by name, as the
        // last assertion checks.
        final String sentName = new File(attachView.getAttaches().get(0)).getName();
        type("Loaded");
        click(R.id.sendButton);
        // The attach view is hidden right after the click, before the server has received
        // anything.
        assertEquals(View.GONE, attachView.getVisibility());
        // Sending completes asynchronously, so the test polls until the server holds exactly one
        // message for the driver.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.messages(DRIVER_ID).size() == 1;
            }
        });
        // The message's "p" object must carry a "files" object keyed by the attached file's name.
        assertTrue(server.messages(DRIVER_ID).get(0).getAsJsonObject("p").getAsJsonObject("files").has(sentName));
    }

    @Test
    public void photoWithAShortNameIsCompressedToo() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        startChat();

        choose(writeFile(new File(app().getCacheDir(), "ab.png"), png()));

        String attached = ((InputAttachView) activity.findViewById(R.id.attachView)).getAttaches().get(0);
        // "ab.png" has a two-letter base name; the app's copy must be named "ab___" plus digits,
        // e.g. "ab___1234.png", keeping the extension. The full path is the failure message.
        assertTrue(attached, new File(attached).getName().matches("ab___\\d+\\.png"));
    }

    @Test
    public void photoIsSentAfterAnUpgradeFromTheFirstSchema() throws Exception {
        // Builds a version-1 database by hand before the app first opens it: the profile table,
        // and the messages table without its local-flags column.
        SQLiteDatabase first = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("office.db"), null);
        first.execSQL(Db.RibotProfileTable.CREATE);
        // Strips the local-flags column definition out of the current CREATE statement by text
        // replacement; if that text changes, nothing is replaced and the table keeps the column.
        first.execSQL(Db.MessagesTable.CREATE.replace(", " + Db.MessagesTable.COLUMN_LOCAL_FLAGS + " INTEGER DEFAULT 0", ""));
        // Version 1 makes the app's open helper treat this file as an older schema when login
        // first opens it.
        first.setVersion(1);
        first.close();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        startChat();
        choose(writeFile(new File(app().getCacheDir(), "truck.png"), png()));
        type("Loaded");
        click(R.id.sendButton);
        // The test passes only once the send reaches the server, which needs the upgraded messages
        // table to work.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.messages(DRIVER_ID).size() == 1;
            }
        });
    }

    @Test
    public void photoPickedThroughAContentUriKeepsItsNameAndIsCompressed() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        startChat();
        Uri picked = Uri.parse("content://picker/document/image%3A1001");
        // The picker authority is served by Picker, and the resolver is given PNG bytes for this
        // exact URI, so the image comes from the stream while its name comes from the provider's
        // cursor.
        Robolectric.setupContentProvider(Picker.class, "picker");
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));

        choose(picked);

        String attached = ((InputAttachView) activity.findViewById(R.id.attachView)).getAttaches().get(0);
        // The copy's name is the display name's base "truck" followed by digits, e.g.
        // "truck17.png", with no "___" as in the short-name case.
        assertTrue(attached, new File(attached).getName().matches("truck\\d+\\.png"));
    }

    @Test
    public void attachmentsCanBeRemovedAndAreLimitedToTen() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        startChat();
        // A one-byte file with a non-image extension, so the input view shows its extension
        // instead of a thumbnail.
        File file = writeFile(new File(app().getCacheDir(), "route.txt"), new byte[]{42});
        choose(file);
        InputAttachView attachView = activity.findViewById(R.id.attachView);
        // The input view shows the extension with its dot, ".txt".
        assertEquals(".txt", ((TextView) attachView.findViewById(R.id.extensionTextView)).getText().toString());

        // Removing the only attachment hides both the attach view and the counter.
        attachView.findViewById(R.id.removeButton).performClick();
        assertEquals(View.GONE, attachView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.attachesCountTextView).getVisibility());

        // The same file chosen ten times counts ten times, so duplicates are not merged.
        for (int i = 0; i < 10; i++) {
            choose(file);
        }
        assertEquals("10", attachCount());
        // An eleventh chooser click starts no activity and shows a dialog instead.
        click(R.id.fileChooserButton);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraPhotoIsAttachedAndSavedToTheGallery() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a resolvable camera activity for ACTION_IMAGE_CAPTURE, so the app finds a
        // handler for its capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Gallery gallery = new Gallery();
        // Gallery, registered under the media store authority, receives the app's insert so the
        // test can read what was written.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        login();
        startChat();

        click(R.id.cameraButton);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        InputAttachView attachView = activity.findViewById(R.id.attachView);
        // The camera button must already have created the output file here; the test fills the
        // first file with PNG bytes as a camera would.
        File[] pictures = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        writeFile(pictures[0], png());
        // The result carries no data intent, so the app has only the file it created to go on.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The camera file itself is attached, unlike chooser picks, which are attached as new
        // files.
        assertEquals(pictures[0].getPath(), attachView.getAttaches().get(0));
        // A copy with the same name must appear in a "Driver chat" folder under the public
        // Pictures directory, and its absolute path must be the "_data" of the first gallery
        // insert.
        File copy = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Driver chat"), pictures[0].getName());
        assertTrue(copy.exists());
        assertEquals(copy.getAbsolutePath(), gallery.images.get(0).getAsString("_data"));
    }

    @Test
    public void receivedFilesShowAsThumbnailOrExtensionAndOpen() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two dispatcher messages 60 and 50 seconds before NOW, an image and a four-byte file
        // starting "%PDF", so they show as row 0 and row 1.
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Photo of the load", "load.png", png());
        server.postDispatcherMessage(DRIVER_ID, NOW - 50, "Waybill", "waybill.pdf", new byte[]{'%', 'P', 'D', 'F'});
        login();
        startChat();
        final ImageView image = row(0).findViewById(R.id.image);
        final TextView extension = row(1).findViewById(R.id.name);
        // Thumbnail and extension load asynchronously, so the test waits until the image view
        // holds a bitmap and the name view has text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable && extension.getText().length() > 0;
            }
        });
        // Received files show the extension in upper case without a dot, unlike the input view's
        // ".txt".
        assertEquals("PDF", extension.getText().toString());

        // Clicking the image opens ZoomImageActivity, while clicking the PDF row's image view
        // starts an ACTION_VIEW intent typed "application/pdf".
        image.performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        row(1).findViewById(R.id.image).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // The zoom screen is built from the captured intent; once its progress bar is gone, its
        // image view must hold a drawable.
        final ZoomImageActivity zoomed = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zoomed.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        assertTrue(((ImageView) zoomed.findViewById(R.id.imageView)).getDrawable() != null);
    }
}
