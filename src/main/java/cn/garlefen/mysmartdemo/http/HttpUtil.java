/*
 * One shared OkHttp client for the doorbell server. GET requests put the parameters in the query
 * string and POST requests put them in a form body. Both go through execute, which enqueues the
 * call and reports success(body) or failure() on the main thread through mHandler. A bad URL, a
 * network error, a non-2xx code or a missing body each end in failure(). Cookies the server sets
 * are kept in memory per host by SessionCookieJar and sent with later requests, so a login session
 * lasts while the process lives.
 */
package cn.garlefen.mysmartdemo.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * 门铃服务器的HTTP请求：表单参数的GET/POST，结果回调在主线程。
 * 保存服务器下发的Cookie(登录会话)，之后的请求都带上。
 */
public class HttpUtil {
    /**
     * Created lazily by getInstance; the one instance shares its client and its cookie store with
     * every caller.
     */
    private static HttpUtil sHttpUtil;
    private OkHttpClient mClient;
    private Handler mHandler;

    private HttpUtil() {
        // Uses the main looper so listener callbacks run on the UI thread, although OkHttp calls
        // back on its own worker threads.
        mHandler = new Handler(Looper.getMainLooper());
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .cookieJar(new SessionCookieJar())
                .build();
    }

    public static HttpUtil getInstance(Context context) {
        if (sHttpUtil == null) {
            synchronized (HttpUtil.class) {
                if (sHttpUtil == null) {
                    sHttpUtil = new HttpUtil();
                }
            }
        }
        return sHttpUtil;
    }

    public void sendGetRequest(String url, Map<String, Object> params, OnRequestListener listener) {
        // HttpUrl.parse returns null for anything that is not an http or https URL; the listener
        // then gets failure() posted, the same way as for other errors.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Timber.e("bad url:" + url);
            postFailure(listener);
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as the text "null";
                // the builder percent-encodes keys and values.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        execute(new Request.Builder().url(builder.build()).get().build(), listener);
    }

    public void sendPostRequest(String url, Map<String, Object> params, OnRequestListener listener) {
        if (HttpUrl.parse(url) == null) {
            Timber.e("bad url:" + url);
            postFailure(listener);
            return;
        }
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Request.Builder.url(String) would throw on an invalid URL; the parse check above returns
        // before that.
        execute(new Request.Builder().url(url).post(builder.build()).build(), listener);
    }

    private void execute(Request request, final OnRequestListener listener) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e, "request failure:" + call.request().url());
                postFailure(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any non-2xx status counts as failure, and the body is not read in that case.
                    if (!response.isSuccessful() || response.body() == null) {
                        Timber.e("response code:" + response.code() + " " + call.request().url());
                        postFailure(listener);
                        return;
                    }
                    // The body is read here on the OkHttp thread, before posting, because it can
                    // no longer be read once the finally block closes the response.
                    final String body = response.body().string();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.success(body);
                            }
                        }
                    });
                } finally {
                    // Runs on every path, including the early failure return, to release the
                    // connection.
                    response.close();
                }
            }
        });
    }

    private void postFailure(final OnRequestListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.failure();
                }
            }
        });
    }

    /**
     * 按主机保存Cookie，新的同名Cookie替换旧的
     */
    private static class SessionCookieJar implements CookieJar {
        /**
         * Maps a host name to its cookies; the synchronized methods guard it because OkHttp calls
         * them from worker threads.
         */
        private final Map<String, List<Cookie>> mCookies = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<Cookie> stored = mCookies.get(url.host());
            if (stored == null) {
                stored = new ArrayList<>();
                mCookies.put(url.host(), stored);
            }
            for (Cookie cookie : cookies) {
                // The loop walks backwards so that removing an index does not skip the next
                // element. For example, stored [a, b, a] with an incoming a removes indexes 2 and
                // 0, leaves [b], and then appends the new a.
                for (int i = stored.size() - 1; i >= 0; i--) {
                    if (stored.get(i).name().equals(cookie.name())) {
                        stored.remove(i);
                    }
                }
                stored.add(cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            List<Cookie> stored = mCookies.get(url.host());
            if (stored != null) {
                long now = System.currentTimeMillis();
                for (Cookie cookie : stored) {
                    // Expired cookies are skipped but stay in the list; matches compares the
                    // cookie's domain, path and secure flag with the URL.
                    if (cookie.expiresAt() > now && cookie.matches(url)) {
                        result.add(cookie);
                    }
                }
            }
            return result;
        }
    }

    /**
     * A null listener is allowed and receives nothing.
     */
    public interface OnRequestListener {
        void success(String result);

        void failure();
    }
}
