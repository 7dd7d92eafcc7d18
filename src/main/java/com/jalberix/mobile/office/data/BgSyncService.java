/*
 * Polls the server for the newest message in the background, shows a notification for it when the
 * main screen is not resumed, and then re-arms an alarm so that the service runs again. onCreate
 * takes a partial wake lock for up to 30 s, injects mDataManager, and subscribes to the
 * latest-message stream only when authorization data exists; otherwise it stops at once.
 * Completion, error and the no-authorization path all end in stopSelf. onDestroy then schedules
 * the next start 15 minutes ahead, ends the subscription and releases the wake lock, so each run
 * arms the one after it.
 */
package com.jalberix.mobile.office.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.remote.FirebaseService;
import com.jalberix.mobile.office.ui.main.MainActivity;
import com.jalberix.mobile.office.util.RxUtils;

import rx.Subscription;
import rx.Subscriber;

public class BgSyncService extends Service {

    PowerManager.WakeLock mWakeLock;

    /**
     * 1000 * 60 * 15 = 900,000 ms, added to the current wall-clock time for each alarm.
     */
    private static final int ALARM_MANAGER_TIMEOUT = 1000 * 60 * 15; // 15 minutes

    DataManager mDataManager;
    Subscription mSubscription;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, BgSyncService.class);
    }

    public static void scheduleServiceStartStop(Context context, boolean start) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Request code 33 and an intent with the same target produce a PendingIntent matching any
        // earlier one, so the cancel removes an already pending alarm before a new one is set;
        // with start false the method only cancels.
        PendingIntent pendingIntent = PendingIntent.getService(context, 33, BgSyncService.getStartIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);
        if (start) {
            // On API 23 and later setExactAndAllowWhileIdle lets the alarm fire during Doze, API
            // 19 to 22 uses setExact, and older releases use set; all three use RTC_WAKEUP so the
            // device is woken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_MANAGER_TIMEOUT, pendingIntent );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_MANAGER_TIMEOUT, pendingIntent );
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_MANAGER_TIMEOUT, pendingIntent );
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BgSyncService.class.getName());
        // To have some time to process the message in BG
        mWakeLock.acquire(30 * 1000);

        // Must run before the check below, since mDataManager stays null until injection.
        OfficeApp.get(this).getComponent().inject(this);

        if (mDataManager.hasAuthorizationData()) {
            mSubscription = mDataManager.getLatestNewMessageFromServer()
                    .compose(RxUtils.applySchedulers())
                    .subscribe(new Subscriber<Message>() {
                        @Override
                        public void onCompleted() {
                            stopSelf();
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            stopSelf();
                        }

                        @Override
                        public void onNext(Message message) {
                            // A null message or one without text is skipped, and nothing is shown
                            // while MainActivity.resumed is true.
                            if (message != null && message.p.text != null && !MainActivity.resumed) {
                                FirebaseService.sendNotification(message.p.text, BgSyncService.this);
                            }
                        }
                    });
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Set alarm to start this service after some time
        scheduleServiceStartStop(this, true);

        // mSubscription is null when onCreate found no authorization data.
        if (mSubscription != null) {
            RxUtils.unsubscribe(mSubscription);
        }

        // Any exception from the wake lock is printed so that super.onDestroy is still reached.
        try {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
