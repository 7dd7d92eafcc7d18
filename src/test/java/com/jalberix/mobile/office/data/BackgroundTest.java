/*
 * Covers the background entry points against the shared server: an alarm-started check service,
 * the push and token services, and the profile sync service. Services are built as the system
 * would build them, and the main looper is run until each one stops itself. Results are read from
 * the notification manager's shadow, the server and the data manager.
 */
package com.jalberix.mobile.office.data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jalberix.mobile.office.AppTestCase;
import com.jalberix.mobile.office.data.model.Ribot;
import com.jalberix.mobile.office.data.remote.FirebaseIdService;
import com.jalberix.mobile.office.data.remote.FirebaseService;
import com.jalberix.mobile.office.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestCase {

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void alarmStartsTheCheckThatNotifiesOfTheNewestMessageAndLogsOut() throws Exception {
        // The first message is fetched into the app before the second is posted, so only the later
        // one is new when the check runs.
        server.postDispatcherMessage(DRIVER_ID, NOW - 100, "Morning briefing", null, null);
        login();
        dataManager().getSeveralMessages(0).toBlocking().first();
        server.postDispatcherMessage(DRIVER_ID, NOW - 10, "Call the office", null, null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The alarm must be scheduled at least fourteen minutes ahead.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 14 * 60 * 1000);
        // The intent saved in the alarm's PendingIntent starts the service exactly as the alarm
        // would.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();

        final ServiceController<BgSyncService> service = Robolectric.buildService(BgSyncService.class, intent).create();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        assertEquals("Call the office", shadowOf(notifications().get(0)).getContentText().toString());
        // Afterwards exactly one session is counted on the server.
        assertEquals(1, server.sessionCount());
    }

    @Test
    public void pushNotifiesOnlyWhenTheChatIsNotInFrontAndNewTokensAreStored() {
        FirebaseService service = Robolectric.setupService(FirebaseService.class);
        // The push carries its text in the t field of the JSON stored under the message key.
        RemoteMessage push = new RemoteMessage(Collections.singletonMap("message", "{\"t\":\"Unload at bay 3\"}"));

        // While the resumed flag is set, a push makes no notification; clearing it lets the same
        // push notify.
        MainActivity.resumed = true;
        service.onMessageReceived(push);
        assertTrue(notifications().isEmpty());
        MainActivity.resumed = false;
        service.onMessageReceived(push);
        assertEquals("Unload at bay 3", shadowOf(notifications().get(0)).getContentText().toString());

        // A token refresh stores the current instance token in the data manager.
        Robolectric.setupService(FirebaseIdService.class).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), dataManager().getFirebaseToken());
    }

    @Test
    public void profileSyncStoresTheProfilesAndReadsThemBack() throws Exception {
        // startCommand with start id 1 follows creation, as the system would deliver it.
        final ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        List<Ribot> ribots = dataManager().getRibots().toBlocking().first();
        // The server's account data is expected to hold two profiles, with Dana first.
        assertEquals(2, ribots.size());
        assertEquals("Dana", ribots.get(0).profile.name.first);
        assertEquals("Day shift", ribots.get(0).profile.bio);
    }
}
