/*
 * Every posted event goes through one shared PublishSubject to the subscribers of that moment;
 * late subscribers get nothing earlier, and the typed observable filters events by class.
 */
package com.jalberix.mobile.office.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide event bus; the app component holds the one instance.
 */
public class RxBus {

    /**
     * The serialized wrapper keeps onNext calls from different threads from overlapping.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public void post(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObservable() {
        return bus;
    }

    public <T> Observable<T> toObservable(Class<T> eventClass) {
        return bus.ofType(eventClass);
    }
}
