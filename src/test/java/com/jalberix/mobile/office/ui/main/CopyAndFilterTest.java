/*
 * Covers copying a message by long press and the message filter in the main menu, whose positions
 * 0, 1 and 2 show all messages, those with files, and text only. The filter helper opens the menu
 * popup, clicks an item by position and waits for the popup to close. Two tests check that a
 * filter holds while new messages arrive, by polling under a held clock or by resending on
 * reconnect, and one checks that image rows rebind with fresh bitmaps when filtered.
 */
package com.jalberix.mobile.office.ui.main;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wiachat.R;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CopyAndFilterTest extends ChatTestCase {

    /**
     * Searches the view tree depth first and returns the first ListView found, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private void filter(int item) throws Exception {
        click(R.id.mainMenu);
        ListView list = findList(shadowOf(app()).getLatestPopupWindow().getContentView());
        // Position 0 must read "All", which ties the positions used below to the menu's order.
        assertEquals("All", list.getAdapter().getItem(0));
        // Clicking with a null view passes the position as both position and id.
        list.performItemClick(null, item, item);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app()).getLatestPopupWindow().isShowing();
            }
        });
        // Idling 100 ms lets the list settle after the popup has closed.
        idleFor(100);
    }

    @Test
    public void longPressCopiesTheText() throws Exception {
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Dock 7, gate B", null, null);
        login();
        startChat();

        row(0).findViewById(R.id.messageContainer).performLongClick();

        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets exactly the message text, and the snack bar confirms the copy.
        assertEquals("Dock 7, gate B", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied", ((TextView) activity.findViewById(R.id.snackBar)).getText().toString());
    }

    @Test
    public void filterShowsAllFilesOrTextOnly() throws Exception {
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Plain words", null, null);
        server.postDispatcherMessage(DRIVER_ID, NOW - 50, "The waybill", "waybill.pdf", new byte[]{1, 2, 3});
        login();
        startChat();
        assertEquals(Arrays.asList("Plain words", "The waybill"), rows());

        // The files filter keeps only the message with the PDF, and the text filter only the plain
        // one.
        filter(1);
        assertEquals(Arrays.asList("The waybill"), rows());
        filter(2);
        assertEquals(Arrays.asList("Plain words"), rows());
        filter(0);
        assertEquals(Arrays.asList("Plain words", "The waybill"), rows());
    }

    @Test
    public void filteredViewKeepsToItsFilterAsMessagesArrive() throws Exception {
        // Holds the computation clock, so the app polls for events only when the test advances it.
        TestScheduler clock = holdTheClock();
        try {
            server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Photo of the load", "load.png", AttachmentsTest.png());
            server.postDispatcherMessage(DRIVER_ID, NOW - 50, "Plain words", null, null);
            login();
            startChat();
            // Keeps the bitmap shown before filtering, to check afterwards that it was recycled.
            final Bitmap shown = loadedImage(0);

            filter(1);
            waitForRows(1);
            assertEquals(Arrays.asList("Photo of the load"), rows());
            // Filtering rebinds the row: the old bitmap is recycled and a fresh one is loaded.
            assertTrue(shown.isRecycled());
            assertFalse(loadedImage(0).isRecycled());

            // A message dated an hour before NOW, older than both others, so the All view sorts it
            // to the top.
            server.postDispatcherMessage(DRIVER_ID, NOW - 3600, "Gate closed", null, null);
            // Ten seconds is the polling interval, so one advance triggers one poll.
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Message id 3 exists in the database only once the poll has fetched and
                    // stored the third message.
                    return dataManager().getMessageById(3) != null;
                }
            });
            // The text-only message must not enter the files view, though it is stored.
            assertEquals(Arrays.asList("Photo of the load"), rows());
            filter(0);
            assertEquals(Arrays.asList("Gate closed", "Photo of the load", "Plain words"), rows());
        } finally {
            // Resetting in finally keeps a failed test from leaving the held clock for later
            // tests.
            RxJavaHooks.setOnComputationScheduler(null);
        }
    }

    @Test
    public void fileSentOnReconnectStaysInTheFilteredView() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Plain words", null, null);
        login();
        startConnectivityService();
        startChat();
        filter(1);
        // With the files filter on and only a text message, no rows show.
        waitForRows(0);
        choose(writeFile(new File(app().getCacheDir(), "route.txt"), new byte[]{42}));
        sendWhileUnreachable("Route attached");
        reconnectUntilDelivered();
        // The file message, sent on reconnect, shows alone in the filtered view.
        assertEquals(Arrays.asList("Route attached"), rows());
    }

    /** The bitmap of the row's first attachment, once it has loaded. */
    private Bitmap loadedImage(int row) throws Exception {
        // The row's image view, waited on until its drawable becomes a bitmap.
        final ImageView image = row(row).findViewById(R.id.image);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }
}
