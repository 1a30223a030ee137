// Stand-in for com.cydara.http.HttpSender, the camera cloud client's sender: it hands answers to the listener on the main thread.
package com.cydara.http;

import android.content.Context;
import android.os.Handler;

import com.cydara.subscribers.SubscriberListener;

public class HttpSender {

    private static HttpSender instance;

    private Handler handler;

    public static synchronized HttpSender getInstance() {
        if (instance == null) {
            instance = new HttpSender();
        }
        return instance;
    }

    public void initContext(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * onStart now, then onNext(answer), or onError(errorCode, error) when error is not null, later
     * on the main thread. Without initContext there is no thread to answer on: onError at once.
     */
    <T> void send(final SubscriberListener<T> listener, final T answer, final String errorCode, final Throwable error) {
        if (handler == null) {
            listener.onError("-1", new IllegalStateException("HttpSender.initContext was not called"));
            return;
        }
        listener.onStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(errorCode, error);
                } else {
                    listener.onNext(answer);
                }
            }
        });
    }
}
