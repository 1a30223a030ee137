// Stand-in for com.cydara.subscribers.SubscriberListener, the camera cloud client's answer callback.
package com.cydara.subscribers;

/**
 * onStart when the request goes out, then onNext with the answer or onError with the cloud's error
 * code; all on the main thread.
 */
public interface SubscriberListener<T> {

    void onStart();

    void onNext(T t);

    void onError(String errorCode, Throwable throwable);
}
