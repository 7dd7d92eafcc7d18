/*
 * Keeps a sticky service that sends queued unsent messages whenever connectivity changes. A
 * broadcast receiver turns system connectivity broadcasts into ConnectivityChangedEvents on the
 * app event bus, and the service's bus subscription reacts by calling sendUnsentMessagesIfNeeded.
 * mSubscription works as a gate: a send starts only when the network is connected and the field is
 * null, and messageSentCompleted clears it. An invalid-session error leads to a login followed by
 * a new send; other errors wait 10 s in sendUnsentMessagesLater, which keeps the gate shut until
 * the timer fires. Each sent message is posted on the bus as a MessageAddedEvent.
 */
package com.jalberix.mobile.office.data;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.jalberix.mobile.office.OfficeApp;
import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.remote.WialonService;
import com.jalberix.mobile.office.util.AppEvents;
import com.jalberix.mobile.office.util.RxUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class ConnectivityService extends Service {

    DataManager mDataManager;

    /**
     * Holds whichever send, login-and-send or retry timer is active; null means idle.
     */
    private Subscription mSubscription;
    private Subscription mConnectivitySubscription;

    private BroadcastReceiver receiver = new ConnectivityBroadcastReceiver();

    /**
     * Serves as onCompleted for both send paths and is also called after errors and when the timer
     * fires, reopening the gate.
     */
    private Action0 messageSentCompleted = new Action0() {
        @Override
        public void call() {
            RxUtils.unsubscribe(mSubscription);
            mSubscription = null;
        }
    };

    /**
     * Runs on the main thread once per message the send stream emits.
     */
    private Action1<Message> messageSentAction = new Action1<Message>() {
        @Override
        public void call(Message message) {
            // notify Bus - message was sent
            OfficeApp.get(ConnectivityService.this).getComponent().eventBus()
                    .post(new AppEvents.MessageAddedEvent(message));

            timber.log.Timber.d("Message with id %d was sent at connectivity service", message._id);
        }
    };

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ConnectivityService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then sets up the bus subscription and the receiver again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OfficeApp.get(this).getComponent().inject(this);

        // Events posted by the receiver registered below arrive here.
        mConnectivitySubscription = OfficeApp.get(this).getComponent().eventBus().toObservable(AppEvents.ConnectivityChangedEvent.class)
                .subscribe(new Action1<AppEvents.ConnectivityChangedEvent>() {
                    @Override
                    public void call(AppEvents.ConnectivityChangedEvent event) {
                        sendUnsentMessagesIfNeeded();
                    }
                });

        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends both the current send or timer and the bus subscription before the receiver is
        // removed.
        RxUtils.unsubscribe(mSubscription, mConnectivitySubscription);

        unregisterReceiver(receiver);
    }

    /**
     * Logs in with a null token argument; error 0 means success and leads to the send, while any
     * other value gives an empty stream that just completes, so the gate reopens with no retry.
     */
    private void sendUnsentMessagesWithLogin() {
        mSubscription = mDataManager
                .loginToken(null)
                .flatMap(new Func1<WialonService.LoginResult, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(WialonService.LoginResult loginResult) {
                        if (loginResult.error == 0) {
                            return mDataManager.sendUnsentMessagesIfNeeded();
                        } else {
                            return Observable.empty();
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(messageSentAction, new Action1<Throwable>() {
                    // A failed login or send reopens the gate and then schedules a retry.
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        messageSentCompleted.call();
                        // get another unsent message (if any more) after a pause
                        sendUnsentMessagesLater();
                    }
                }, messageSentCompleted);
    }

    private void sendUnsentMessagesIfNeeded() {
        // If two connectivity events arrive close together, the second finds mSubscription set and
        // does nothing.
        if (com.jalberix.mobile.office.util.NetworkUtils.isNetworkConnected(ConnectivityService.this) && mSubscription == null) {
            mSubscription = mDataManager
                    .sendUnsentMessagesIfNeeded()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(messageSentAction, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();

                            // session is invalid - need to invalidate subscription and login now
                            if (throwable instanceof DataManager.InvalidSessionException) {
                                // The old subscription is ended here, and
                                // sendUnsentMessagesWithLogin overwrites mSubscription with the
                                // login stream, so the gate stays shut across the login.
                                RxUtils.unsubscribe(mSubscription);
                                sendUnsentMessagesWithLogin();
                            } else {
                                // Any other error clears the gate, and the unsent messages are
                                // tried again after a pause.
                                messageSentCompleted.call();
                                // get another unsent message (if any more)
                                sendUnsentMessagesLater();
                            }
                        }
                    }, messageSentCompleted);
        }
    }

    /**
     * Tries again after 10 s, so a send that keeps failing does not loop at once; the wait holds
     * the gate shut and is released with mSubscription.
     */
    private void sendUnsentMessagesLater() {
        // Replaces mSubscription with the timer, so connectivity events that arrive during the
        // wait are ignored.
        mSubscription = Observable.timer(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        // The gate must be cleared first, or the call below would see
                        // mSubscription set and skip the send.
                        messageSentCompleted.call();
                        sendUnsentMessagesIfNeeded();
                    }
                });
    }

    /**
     * Receives a Context and reaches the app component through it, so it does not need the service
     * instance.
     */
    public static class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                OfficeApp.get(context).getComponent().eventBus()
                        .post(new AppEvents.ConnectivityChangedEvent());
            }
        }
    }
}
