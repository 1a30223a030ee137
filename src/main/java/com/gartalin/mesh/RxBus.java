/*
 * Process-wide event bus: post pushes any object into one publish subject, and toObserverable
 * hands each subscriber a stream of only one class, so a subscriber sees events posted after it
 * subscribes.
 */
package com.gartalin.mesh;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event bus over RxJava: events posted from any thread reach the subscribers of their type.
 */
public class RxBus {
    private static volatile RxBus instance;
    /**
     * Serialized so that posts from several threads at once reach subscribers one at a time.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    // Double-checked creation; the volatile field makes the finished instance
                    // visible to other threads.
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObserverable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
