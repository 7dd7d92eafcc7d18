package com.jalberix.mobile.office.util;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public final class RxUtils {

    /**
     * Work runs on the io scheduler, results arrive on the main thread.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public static void unsubscribe(Subscription... subscriptions) {
        for (Subscription subscription : subscriptions) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }

    /**
     * Drops only the result subscription, so the source goes on and its subject keeps the result
     * for a view that attaches later.
     */
    public static void unsubscribeRequest(PendingRequest<?> request) {
        if (request != null) {
            unsubscribe(request.resultSubscription);
        }
    }

    public static class PendingRequest<T> {
        public AsyncSubject<T> subject;
        public Subscription sourceSubscription;
        public Subscription resultSubscription;
    }
}
