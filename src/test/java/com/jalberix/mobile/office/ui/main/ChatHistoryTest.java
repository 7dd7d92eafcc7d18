/*
 * Checks the chat history's paging and persistence: messages appear oldest first, pull-to-refresh
 * loads the older page and then reports there are no more, and the same history shows after an
 * ended session, after the activity is recreated, and from the database when the server is
 * unreachable.
 */
package com.jalberix.mobile.office.ui.main;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.jalberix.mobile.office.data.remote.WialonService;
import com.jalberix.wiachat.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ChatHistoryTest extends ChatTestCase {

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, read by reflection
        // so the refresh runs as a swipe would trigger it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first so that waitForHistory waits until the load switches it
        // off again.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitForHistory();
    }

    @Test
    public void historyShowsOldestFirstAndRefreshLoadsTheOlderPage() throws Exception {
        // Posts 31 messages one second apart; the first page holds 30, so "Message 1" stays out
        // until the refresh.
        for (int i = 1; i <= 31; i++) {
            server.postDispatcherMessage(DRIVER_ID, NOW - 100 + i, "Message " + i, null, null);
        }
        login();

        startChat();
        assertEquals(30, rows().size());
        assertEquals("Message 2", rows().get(0));
        assertEquals("Message 31", rows().get(29));

        pullToRefresh();
        assertEquals(31, rows().size());
        assertEquals("Message 1", rows().get(0));

        // A second refresh finds nothing older and shows the snack bar text instead.
        pullToRefresh();
        assertEquals("No more messages", ((TextView) activity.findViewById(R.id.snackBar)).getText().toString());
    }

    @Test
    public void historyLogsInAgainForAnEndedSessionSurvivesRecreationAndComesFromTheDatabaseOffline() throws Exception {
        server.postDispatcherMessage(DRIVER_ID, NOW - 60, "Load at the depot", null, null);
        login();
        // Logs the app's current session out on the server, so the chat's first request meets an
        // ended session and must log in again.
        WialonService.Creator.newWialonService().logout("{}", dataManager().getSid()).toBlocking().first();

        startChat();
        assertEquals(Arrays.asList("Load at the depot"), rows());
        activity = controller.recreate().get();
        assertEquals(Arrays.asList("Load at the depot"), rows());

        // The activity is destroyed and the server made unreachable before a new chat starts, so
        // its rows can come only from the local database.
        controller.pause().stop().destroy();
        server.setReachable(false);
        startChat();
        assertEquals(Arrays.asList("Load at the depot"), rows());
    }
}
