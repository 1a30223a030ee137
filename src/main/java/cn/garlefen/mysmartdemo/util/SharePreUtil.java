/*
 * Wraps one private preferences file in a lazily created, process-wide instance, so callers can
 * read and write string and boolean settings by key.
 */
package cn.garlefen.mysmartdemo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 门铃模块的SharedPreferences存取
 */
public class SharePreUtil {
    private static final String PREF_NAME = "doorbell_config";
    private static SharePreUtil sInstance;
    private SharedPreferences mPreferences;

    private SharePreUtil(Context context) {
        // Only the application context is kept, so the long-lived instance holds no activity.
        // Whichever context reaches getInstance first creates it, and later contexts are ignored.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SharePreUtil getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SharePreUtil.class) {
                if (sInstance == null) {
                    sInstance = new SharePreUtil(context);
                }
            }
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
