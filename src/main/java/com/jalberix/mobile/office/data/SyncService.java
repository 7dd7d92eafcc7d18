/*
 * Runs the profile sync from DataManager on an io thread each time the service is started, and
 * stops the service once that run ends or fails. Each new start cancels the run left from an
 * earlier start, and onDestroy cancels the current one.
 */
package com.jalberix.mobile.office.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.Ribot;
import com.jalberix.mobile.office.util.RxUtils;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Fetches the profile list once through DataManager.syncRibots, then stops.
 */
public class SyncService extends Service {

    /**
     * Set by the app component in onCreate, which runs before any onStartCommand.
     */
    DataManager mDataManager;
    private Subscription mSubscription;

    @Override
    public void onCreate() {
        super.onCreate();
        OfficeApp.get(this).getComponent().inject(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Only one sync runs at a time, because a new start drops the one still going.
        RxUtils.unsubscribe(mSubscription);
        mSubscription = mDataManager.syncRibots()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Ribot>() {
                    @Override
                    public void onCompleted() {
                        // stopSelf with this startId stops the service only if no later start has
                        // arrived, so a newer run is not cut short.
                        stopSelf(startId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        timber.log.Timber.e(e, "Error syncing profiles");
                        stopSelf(startId);
                    }

                    // The profiles themselves are not used here; only the end of the stream
                    // matters.
                    @Override
                    public void onNext(Ribot ribot) {
                    }
                });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        RxUtils.unsubscribe(mSubscription);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
