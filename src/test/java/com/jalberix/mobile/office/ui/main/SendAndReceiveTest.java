/*
 * Covers sending and receiving: an incoming message is appended, counted on the unread badge and
 * marked read; a failed read request crashes nothing; polling resumes after the background check
 * ended the session; a sent message shows at once and then takes the server's time; an unreachable
 * send shows as not delivered and is delivered on reconnect. Tests needing control over when the
 * activity resumes build MainActivity stage by stage instead of using startChat.
 */
package com.jalberix.mobile.office.ui.main;

import android.view.View;
import android.widget.TextView;

import com.jalberix.mobile.office.data.BgSyncService;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendAndReceiveTest extends ChatTestCase {

    @Test
    public void newMessagesAreAppendedCountedAndMarkedReadWhenSeen() throws Exception {
        login();
        // Stops after start so the message can be posted after the first history load but before
        // resume.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        waitForHistory();
        server.postDispatcherMessage(DRIVER_ID, 0, "Go to gate 4", null, null);

        controller.postCreate(null).resume().visible();
        waitForRows(1);
        final View badge = activity.findViewById(R.id.unreadMessagesContainer);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts the one new message.
        assertEquals("1", ((TextView) activity.findViewById(R.id.messagesCountTextView)).getText().toString());
        click(R.id.unreadMessagesContainer);

        idleFor(1000);
        rows();
        // After clicking the badge, idling and laying out the rows, the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
        Message stored = dataManager().getMessageById(1);
        assertEquals("Go to gate 4", stored.p.text);
        // The stored message's _flags must have the bit of value 8 clear.
        assertEquals(0, stored._flags & 8);
    }

    @Test
    public void newMessageStaysWhenTheNetworkGoesBeforeItIsMarkedRead() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Uncaught exceptions on the test thread are collected instead of ending the test; the old
        // handler is restored in finally.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                crashes.add(throwable);
            }
        });
        try {
            login();
            controller = Robolectric.buildActivity(MainActivity.class).create().start();
            activity = controller.get();
            waitForHistory();
            server.postDispatcherMessage(DRIVER_ID, 0, "Go to gate 4", null, null);
            // From here the server drops requests after the events poll, so the read request that
            // follows fails.
            server.dropAfterEvents();

            controller.postCreate(null).resume().visible();
            waitForRows(1);
            // the read request fails at once, and its failure reaches the main thread
            Thread.sleep(1000);
            idleFor(1000);
            // No crash reached the handler, and the message still shows.
            assertEquals(new ArrayList<Throwable>(), crashes);
            assertEquals(Arrays.asList("Go to gate 4"), rows());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void newMessagesKeepComingAfterTheBackgroundCheckEndedTheSession() throws Exception {
        TestScheduler clock = holdTheClock();
        try {
            login();
            startChat();
            controller.pause();
            // The background check is created while the chat is paused and must stop itself before
            // the chat resumes.
            final ServiceController<BgSyncService> check = Robolectric.buildService(BgSyncService.class).create();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(check.get()).isStoppedBySelf();
                }
            });

            controller.resume();
            // the chat's session and the new one after logging in again
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Two sessions: the chat's own and the one opened by logging in again after
                    // the check.
                    return server.sessionCount() == 2;
                }
            });
            server.postDispatcherMessage(DRIVER_ID, 0, "Go to gate 4", null, null);

            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Each poll moves the held clock ten seconds, one polling interval, until the
                    // single row shows.
                    clock.advanceTimeBy(10, TimeUnit.SECONDS);
                    return rows().equals(Collections.singletonList("Go to gate 4"));
                }
            });
        } finally {
            // Resetting in finally keeps the held clock from reaching later tests.
            RxJavaHooks.setOnComputationScheduler(null);
        }
    }

    @Test
    public void sentMessageIsShownAtOnceThenAsSentWithTheServersTime() throws Exception {
        login();
        startChat();

        type("On my way");
        click(R.id.sendButton);
        // The row shows right after the click, before the server confirms anything.
        assertEquals(Arrays.asList("On my way"), rows());
        // Read right after the click, so the last assertion checks this early record was local.
        final Message stored = dataManager().getMessageById(1);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // _flags drops to 0 once the server has accepted the message.
                return dataManager().getMessageById(1)._flags == 0;
            }
        });
        // The stored time becomes the server's "t" for that message.
        assertEquals(server.messages(DRIVER_ID).get(0).get("t").getAsLong(), dataManager().getMessageById(1).t);
        assertEquals("On my way", server.messages(DRIVER_ID).get(0).getAsJsonObject("p").get("text").getAsString());
        assertEquals(View.GONE, row(0).findViewById(R.id.notDeliveredContainer).getVisibility());
        assertTrue(stored.isLocal());
    }

    @Test
    public void failedSendShowsNotDeliveredAndEmptyInputSendsNothing() throws Exception {
        login();
        startChat();

        click(R.id.sendButton);
        // An empty input adds no row.
        assertEquals(Collections.emptyList(), rows());

        sendWhileUnreachable("Flat tyre");
        // The message stays unsent in the database, and the server received nothing.
        assertFalse(dataManager().getMessageById(1).isSent());
        assertTrue(server.messages(DRIVER_ID).isEmpty());
    }

    @Test
    public void messageSentOnReconnectShowsAsDelivered() throws Exception {
        login();
        // The connectivity service starts before the chat so the reconnect broadcast can trigger
        // the resend.
        startConnectivityService();
        startChat();
        sendWhileUnreachable("Flat tyre");
        reconnectUntilDelivered();
    }
}
