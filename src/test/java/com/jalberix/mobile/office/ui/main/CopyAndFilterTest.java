package com.jalberix.mobile.office.ui.main;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wiachat.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CopyAndFilterTest extends ChatTestCase {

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
        assertEquals("All", list.getAdapter().getItem(0));
        list.performItemClick(null, item, item);
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app()).getLatestPopupWindow().isShowing();
            }
        });
        idleFor(100);
    }

    @Test
    public void longPressCopiesTheText() throws Exception {
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Dock 7, gate B", null, null);
        login();
        startChat();

        row(0).findViewById(R.id.messageContainer).performLongClick();

        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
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

        filter(1);
        assertEquals(Arrays.asList("The waybill"), rows());
        filter(2);
        assertEquals(Arrays.asList("Plain words"), rows());
        filter(0);
        assertEquals(Arrays.asList("Plain words", "The waybill"), rows());
    }
}
