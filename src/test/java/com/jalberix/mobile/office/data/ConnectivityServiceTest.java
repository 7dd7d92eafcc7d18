/*
 * Checks how the app follows CONNECTIVITY_ACTION broadcasts once ConnectivityService is running.
 * In the first test, a locally stored unsent message is resent after a new login replaces an ended
 * session. In the second, the chat's banner and send button follow the connection state. Each
 * change pairs setConnected with a broadcast, and the main looper is run until the view or event
 * list catches up.
 */
package com.jalberix.mobile.office.data;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.jalberix.mobile.office.AppTestCase;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.remote.WialonService;
import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.mobile.office.util.AppEvents;
import com.jalberix.wiachat.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.functions.Action1;

import static org.junit.Assert.assertEquals;

public class ConnectivityServiceTest extends AppTestCase {

    @Test
    public void unsentMessagesGoOutOnConnectivityChangeAfterLoggingInAgain() throws Exception {
        login();
        final Message message = new Message();
        message.t = System.currentTimeMillis() / 1000;
        message.p.text = "Stuck in traffic";
        message.p.flags = 1;
        // A _flags value of 1 marks the stored message as not yet delivered; the last assertion
        // expects it cleared to 0.
        message._flags = 1;
        dataManager().addMessage(message);
        // the session ends on the server, so the first send fails with an invalid session
        WialonService.Creator.newWialonService().logout("{}", dataManager().getSid()).toBlocking().first();
        final List<Message> added = new ArrayList<>();
        // The subscription is made before the service starts, because the bus does not replay
        // events posted earlier.
        app().getComponent().eventBus().toObservable(AppEvents.MessageAddedEvent.class)
                .subscribe(new Action1<AppEvents.MessageAddedEvent>() {
                    @Override
                    public void call(AppEvents.MessageAddedEvent event) {
                        added.add(event.message);
                    }
                });
        // The service is started before the broadcast, so a running service is there to receive
        // the connectivity change.
        startConnectivityService();

        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return added.size() == 1;
            }
        });
        // The text reaches the server even though the first send met the ended session.
        assertEquals("Stuck in traffic", server.messages(DRIVER_ID).get(0).getAsJsonObject("p").get("text").getAsString());
        // The stored copy is marked delivered once the server has accepted it.
        assertEquals(0, dataManager().getMessageById(message._id)._flags);
    }

    @Test
    public void connectionBannerFollowsConnectivity() throws Exception {
        login();
        startConnectivityService();
        // setup runs create, start and resume, so the activity is live when the broadcasts arrive.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View banner = activity.findViewById(R.id.connectionNotAvailable);
        View sendButton = activity.findViewById(R.id.sendButton);
        assertEquals(View.GONE, banner.getVisibility());

        // Changing the shadow network alone notifies nothing, so each change is followed by a
        // broadcast.
        setConnected(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
        // While offline, the send button is tinted with the not_connected color; once connected
        // again, it returns to primary.
        assertEquals(activity.getResources().getColor(R.color.not_connected),
                sendButton.getBackgroundTintList().getDefaultColor());

        setConnected(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.getVisibility() == View.GONE;
            }
        });
        assertEquals(activity.getResources().getColor(R.color.primary),
                sendButton.getBackgroundTintList().getDefaultColor());
    }
}
