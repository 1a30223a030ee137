/*
 * Runs a home-screen widget whose single layout has a speak button, previous/next family buttons
 * and an image that opens MainActivity; the three buttons send custom broadcast actions that come
 * back into onReceive. Each broadcast first makes sure widgetservice has been started by this
 * instance and calls initData. When no widget user is set, initData reads a cached JSON file,
 * turns its uid into an int and starts getFamily. That task loads the family list, sets the
 * current user and chains into GetGatewayDevicesTask for the first family. Family switches post
 * EventBus messages and reload gateway devices, while speech objects are built lazily on the first
 * speak click. showLoading swaps the layout between a progress bar and the normal controls on the
 * shared remoteView.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.WidgetDeviceManager;
import com.BRIRARO.jishismart.model.manager.WidgetFamilyManager;
import com.BRIRARO.jishismart.model.manager.WidgetUserManager;
import com.BRIRARO.jishismart.service.widgetservice;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.EnUtils;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.WidgetMqttManager;
import com.BRIRARO.jishismart.util.MySynthesizerListener;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.WidgetSpeakRecognizer;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.T;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider is the Chatter handed to the speech listeners; only chat does work, and the other
 * callbacks are empty or return null or false.
 */
public class JSWidget extends AppWidgetProvider implements Chatter {

    /**
     * Set in onUpdate or in showLoading, and used by showLoading to push the loading state.
     */
    private AppWidgetManager appWidgetManager;

    /**
     * Stays null until this instance calls startService, so onUpdate, onEnabled and onReceive
     * start widgetservice at most once per instance. onDisabled stops it only when this instance
     * holds the intent.
     */
    Intent service;
    /**
     * Recognizer and synthesizer are null until the first btn_speak broadcast reaches this
     * instance, and chat depends on speechSynthesizer being set by then.
     */
    SpeechRecognizer speechRecognizer;
    SpeechSynthesizer speechSynthesizer;
    WidgetSpeakRecognizer myRecognizerListener;
    MySynthesizerListener mySynthesizerListener;
    /**
     * Identifies every widget of this provider, so showLoading updates them all at once rather
     * than going by id.
     */
    private ComponentName provider;
    /**
     * Shared layout that is built once with its click intents and then reused, so later visibility
     * changes keep the button wiring.
     */
    private RemoteViews remoteView;
    /**
     * Widget ids seen by this instance's onUpdate or listed by AppWidgetManager for an update-all
     * broadcast; updateAllWidget redraws only these.
     */
    private Set idsSet = new HashSet();
    /**
     * onReceive matches broadcasts carrying this action and redraws the widgets from scratch.
     */
    private final String ACTION_UPDATE_ALL = "com.BRIRARO.jishismart.widget.UPDATE_ALL";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The click intents are attached only when the view is first built; later updates reuse
        // the same view.
        if (remoteView == null) {
            remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.layout_js_app_widget);
            remoteView.setOnClickPendingIntent(R.id.btn_speak, generatePending(context, R.id.btn_speak));
            remoteView.setOnClickPendingIntent(R.id.before_family, generatePending(context, R.id.before_family));
            remoteView.setOnClickPendingIntent(R.id.next_family, generatePending(context, R.id.next_family));
            remoteView.setOnClickPendingIntent(R.id.widget_img, generatePending(context, R.id.widget_img));
            this.appWidgetManager = appWidgetManager;
            provider = new ComponentName(context, JSWidget.class);
        }

        // The ids are recorded so that updateAllWidget redraws them later, and the set drops
        // repeats.
        for (int appWidgetId : appWidgetIds) {
            idsSet.add(appWidgetId);
        }
        //通过AppWidgetManager更新
        appWidgetManager.updateAppWidget(appWidgetIds, remoteView);

        if (service == null) {
            service = new Intent();
            service.setClass(context, widgetservice.class);
            context.startService(service);
        }

    }

    /**
     * Maps a view id to its click target. The three buttons become broadcasts whose actions
     * ("btn_speak", "btn_before_family", "btn_next_family") are the strings onReceive checks. All
     * of them share request code 0, and the differing actions keep them as separate
     * PendingIntents. The image opens MainActivity, and an unmatched id returns null.
     */
    private PendingIntent generatePending(Context context, long Id) {
        // 每次创建一个新的Intent对象传递各个按钮
        Intent intent = new Intent();
        PendingIntent pendingIntent = null;
        if (Id == R.id.btn_speak) {
            intent.setAction("btn_speak");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Id == R.id.before_family) {
            intent.setAction("btn_before_family");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Id == R.id.next_family) {
            intent.setAction("btn_next_family");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Id == R.id.widget_img) {
            // Registers a MainActivity object with ActivityManager, removing it first when the
            // manager reports it is already there, and then adding it again.
            ActivityManager activityManager = ActivityManager.getActivityManager();
            MainActivity activity = new MainActivity();
            if (activityManager.containActivity(activity)) {
                activityManager.removeActivity(activity);
                activityManager.addActivity(activity);
            } else {
                activityManager.addActivity(activity);
            }
            intent.setClass(context, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Deleted widgets leave the set so updateAllWidget stops redrawing them.
            idsSet.remove(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        if (service == null) {
            service = new Intent();
            service.setClass(context, widgetservice.class);
            context.startService(service);
        }
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Listening stops as well, so the recognizer does not stay active after the last widget is
        // removed.
        if (service != null) {
            context.stopService(service);
        }
        if (speechRecognizer != null)
            speechRecognizer.stopListening();
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service == null) {
            service = new Intent();
            service.setClass(context, widgetservice.class);
            context.startService(service);
        }
        // Runs on every broadcast, system updates included, so a missing user is reloaded before
        // any click is handled.
        initData(context);
        String action = intent.getAction();
        if (ACTION_UPDATE_ALL.equals(action)) {
            // Asks the system for every widget id of this provider and merges them into idsSet, so
            // widgets this instance never saw in onUpdate are redrawn too.
            for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, JSWidget.class))) {
                idsSet.add(appWidgetId);
            }
            updateAllWidget(context, AppWidgetManager.getInstance(context), idsSet);
        } else if (action.equals("btn_speak")) {
            if (NetManager.getNetManager().isNetworkAvailable(context)) {
                // The synthesizer is configured once, with a voice chosen by Tools from the device
                // locale's language, speed 65, volume 80 and the cloud engine.
                if (speechSynthesizer == null) {
                    speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
                    String language = context.getResources().getConfiguration().locale.getLanguage();//语言
                    String xunfeiVoiceName = new Tools().getXunfeiVoiceName(language);
                    speechSynthesizer.setParameter("voice_name", xunfeiVoiceName);
                    speechSynthesizer.setParameter("speed", "65");
                    speechSynthesizer.setParameter("volume", "80");
                    speechSynthesizer.setParameter("engine_type", "cloud");
                    mySynthesizerListener = new MySynthesizerListener(this);
                }
                if (speechRecognizer == null) {
                    // Dictation mode ("iat") is used, with the recognition language taken from the
                    // locale, a mandarin accent and plain-text results.
                    speechRecognizer = SpeechRecognizer.createRecognizer(context, null);
                    // 设置为听写模式
                    speechRecognizer.setParameter("domain", "iat");
                    String language = context.getResources().getConfiguration().locale.getLanguage();
                    String xunfeiLanguage = new Tools().getXunfeiLanguage(language);
                    speechRecognizer.setParameter("language", xunfeiLanguage); // 设置识别语言
                    speechRecognizer.setParameter("accent", "mandarin"); // 设置语言区域
                    speechRecognizer.setParameter("result_type", "plain"); // 设置结果返回格式
                    myRecognizerListener = new WidgetSpeakRecognizer(this);
                }


                // Both branches start listening and post "JSWidget_Speaking". The else branch
                // first retries initData, which only starts an asynchronous task, so the user may
                // still be unset when listening begins.
                if (WidgetUserManager.getWidgetUserManager().getCurrentUserModel() != null) {
                    speechRecognizer.startListening(myRecognizerListener);
                    EventBus.getDefault().post(new EventMessage("JSWidget_Speaking"));
                } else {
                    initData(context);
                    speechRecognizer.startListening(myRecognizerListener);
                    EventBus.getDefault().post(new EventMessage("JSWidget_Speaking"));
                }

            } else {
                Toast.makeText(context, "网络异常,请检查网络状态!", Toast.LENGTH_SHORT).show();
            }

        } else if (action.equals("btn_before_family")) {
            // A family is switched only after a user is loaded; without one, the click triggers
            // initData to load the user instead.
            if (WidgetUserManager.getWidgetUserManager().getCurrentUserModel() != null) {
                if (NetManager.getNetManager().isNetworkAvailable(context)) {
                    // Moves the current family back, then fetches that family's gateway devices
                    // and tells subscribers that the current family changed.
                    WidgetFamilyManager.getWidgetFamilyManager().beforeFamily();
                    new GetGatewayDevicesTask(WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().getFamilyId(), context).execute();
                    EventBus.getDefault().post(new EventMessage("JSWidget_Current_family"));
                } else {
                    Toast.makeText(context, "网络异常,请检查网络状态!", Toast.LENGTH_SHORT).show();
                }


            } else {
                initData(context);
            }


        } else if (action.equals("btn_next_family")) {
            if (WidgetUserManager.getWidgetUserManager().getCurrentUserModel() != null) {
                if (NetManager.getNetManager().isNetworkAvailable(context)) {
                    // Same flow as the previous-family branch, but it moves forward through the
                    // family list.
                    WidgetFamilyManager.getWidgetFamilyManager().nextFamily();
                    new GetGatewayDevicesTask(WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().getFamilyId(), context).execute();
                    EventBus.getDefault().post(new EventMessage("JSWidget_Current_family"));
                } else {
                    Toast.makeText(context, "网络异常,请检查网络状态!", Toast.LENGTH_SHORT).show();
                }

            } else {
                initData(context);
            }


        }
        super.onReceive(context, intent);
    }

    public void initData(Context context) {


        // Does work only when the network is available and no widget user is set, so repeated
        // broadcasts do not reload an existing user.
        if (NetManager.getNetManager().isNetworkAvailable(context)) {


            if (WidgetUserManager.getWidgetUserManager().getCurrentUserModel() == null) {
                // Initialises the speech SDK before any recognizer or synthesizer is created on a
                // later click.
                SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID");
                String path = context.getCacheDir().getAbsolutePath() + "/JSHouse";
                String filePath = path + "/cache.txt";
                File file = new File(filePath);

                // A missing cache file means no login data exists, so the user is told to log in
                // to the app.
                if (file.exists()) {
                    String content = getFileContent(file);

                    String IatTimestamp = null;
                    String IatUid = null;

                    // "count" is read before "uid". If either key is missing, IatUid stays null
                    // and no family load starts.
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        IatTimestamp = jsonObject.getString("count");
                        IatUid = jsonObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();                       }

                    if (IatUid != null) {
                        EnUtils enUtils = new EnUtils();
                        // EnUtils decodes the uid string using the count value as a long, and the
                        // result is parsed as an int uid.
                        int uid = Integer.valueOf(enUtils.DeCodeData(IatUid, Long.valueOf(IatTimestamp)));
                        getUSerFaimily(context, uid);
                    }
                } else {
                    Toast.makeText(context, "请登录示例APP,验证您的身份", Toast.LENGTH_LONG).show();
                }


            }
        } else {
            Toast.makeText(context, "网络异常,请检查网络状态!", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * With isshow true, the family name, arrows, speak button and its label are hidden and the
     * progress bar is shown; false does the reverse. If onUpdate has not built remoteView yet,
     * this builds it, attaches the button intents, and fetches the manager and provider itself.
     */
    private void showLoading(Context context, boolean isshow) {
        if (remoteView != null) {
            remoteView.setViewVisibility(R.id.widget_family_name, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_progressBar, isshow ? View.VISIBLE : View.GONE);
            remoteView.setViewVisibility(R.id.next_family, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.before_family, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.btn_speak, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.textView_speak, isshow ? View.GONE : View.VISIBLE);
            remoteView.setOnClickPendingIntent(R.id.widget_img, generatePending(context, R.id.widget_img));
        } else {
            remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.layout_js_app_widget);
            appWidgetManager = AppWidgetManager.getInstance(context);
            provider = new ComponentName(context, JSWidget.class);
            remoteView.setOnClickPendingIntent(R.id.btn_speak, generatePending(context, R.id.btn_speak));
            remoteView.setOnClickPendingIntent(R.id.before_family, generatePending(context, R.id.before_family));
            remoteView.setOnClickPendingIntent(R.id.next_family, generatePending(context, R.id.next_family));
            remoteView.setViewVisibility(R.id.widget_family_name, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_progressBar, isshow ? View.VISIBLE : View.GONE);
            remoteView.setViewVisibility(R.id.next_family, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.before_family, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.btn_speak, isshow ? View.GONE : View.VISIBLE);
            remoteView.setViewVisibility(R.id.textView_speak, isshow ? View.GONE : View.VISIBLE);
            remoteView.setOnClickPendingIntent(R.id.widget_img, generatePending(context, R.id.widget_img));
        }
        // Updating by ComponentName applies the view to every widget of this provider, not only
        // the ids in idsSet.
        appWidgetManager.updateAppWidget(provider, remoteView);
    }

    /**
     * 读取文本内容
     *
     */

    private String getFileContent(File file) {
        // Reads the file as UTF-8 line by line and adds "\n" after each line, so "a" and "b" come
        // back as "a\nb\n". On any exception it returns what was read so far, which is empty if
        // opening fails.
        String content = "";
        try {
            InputStream instream = new FileInputStream(file);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                while ((line = buffreader.readLine()) != null) {
                    content += line + "\n";
                }
                instream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    private void getUSerFaimily(Context context, int uid) {
        // The uid travels in getFamily's familyId field and later becomes the UserModel uid.
        new getFamily(uid, context).execute();
    }

    // 更新所有的widget
    private void updateAllWidget(Context context,
                                 AppWidgetManager appWidgetManager, Set ids) {
        // A fresh RemoteViews is built for each id with only the click intents, so the redraw
        // shows the layout's default visibility rather than any loading state.
        for (Object id1 : ids) {
            // ids holds the Integer values boxed by onUpdate or the update-all broadcast, so the
            // cast holds.
            int appId = (Integer) id1;

            RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.layout_js_app_widget);
            remoteView.setOnClickPendingIntent(R.id.btn_speak, generatePending(context, R.id.btn_speak));
            remoteView.setOnClickPendingIntent(R.id.before_family, generatePending(context, R.id.before_family));
            remoteView.setOnClickPendingIntent(R.id.next_family, generatePending(context, R.id.next_family));
            remoteView.setOnClickPendingIntent(R.id.widget_img, generatePending(context, R.id.widget_img));
            appWidgetManager.updateAppWidget(appId, remoteView);

        }

    }

    private PendingIntent getPendingIntent(Context context, int btnID) {
        // The "custom:<id>" data makes the intent differ per button, so PendingIntents with the
        // same request code stay distinct.
        Intent intent = new Intent();
        intent.setClass(context, JSWidget.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        Uri data = Uri.parse("custom:" + btnID);
        intent.setData(data);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        return pi;
    }

    /**
     * Shows loading, fetches the gateway for familyId in the background, and on the main thread
     * hands the JSON to WidgetDeviceManager together with familyId.
     */
    private class GetGatewayDevicesTask extends AsyncTask {
        private int familyId;
        private Context context;

        public GetGatewayDevicesTask(int familyId, Context context) {
            this.familyId = familyId;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showLoading(context, true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getGateway(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (context != null) {
                String result = o.toString();
                // On SERVER_EXCEPTION the loading state is cleared and an error is shown.
                if (result.equals("SERVER_EXCEPTION")) {
                    showLoading(context, false);
                    T.showLong(context, R.string.exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        WidgetDeviceManager.getWidgetDeviceManager().resolveGetGWDevResult(jsonObject, familyId);
                        // onPostExecute runs on the main thread, so the MQTT gateway request moves
                        // to a plain background thread.
                        new Thread() {
                            @Override
                            public void run() {
                                // 运行在子线程中;
                                WidgetMqttManager.getWidgetMqttManager().getWidgetGateWayInfo();

                            }
                        }.start();

                        showLoading(context, false);
                    } catch (Exception e) {
                        showLoading(context, false);
                        Toast.makeText(context, "请登录示例APP,验证您的身份", Toast.LENGTH_LONG).show();
                        T.showLong(context, R.string.fail);
                    }


                }
            }

        }


    }


    private class getFamily extends AsyncTask {

        /**
         * Despite its name, this holds the user's uid passed from initData.
         */
        private int familyId;

        private Context context;

        public getFamily(int familyId, Context context) {
            this.familyId = familyId;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showLoading(context, true);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            Object returnValueObj = NetManager.getNetManager().getFamily(familyId);
            return returnValueObj;


        }

        @Override
        protected void onPostExecute(Object returnValueObj) {
            String result = returnValueObj.toString();
            if (result.equals("SERVER_EXCEPTION")) {
                showLoading(context, false);
                T.showLong(context, R.string.exception);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Family list parsing must succeed before the user is marked as loaded; if it
                    // throws, the catch block hides loading and no user is set.
                    WidgetFamilyManager.getWidgetFamilyManager().resolveGetFamilyResult(jsonObject);

                    UserModel userModel = new UserModel();
                    userModel.uid = familyId;
                    // Once set, initData stops reloading and the family buttons become active.
                    WidgetUserManager.getWidgetUserManager().setCurrentUserModel(userModel);
                    // MQTT setup needs the context and is kept off the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            // 运行在子线程中;
                            WidgetMqttManager.getWidgetMqttManager().initWidgetMqtt(context);

                        }
                    }.start();
                    showLoading(context, false);
                    // With an empty family list nothing is selected and no devices are loaded.
                    // Otherwise the first family becomes current and its gateway devices are
                    // fetched.
                    if (WidgetFamilyManager.getWidgetFamilyManager().widgetFamilyList.size() != 0) {
                        WidgetFamilyManager.getWidgetFamilyManager().setWidgetCurrentFamily(WidgetFamilyManager.getWidgetFamilyManager().widgetFamilyList.get(0).getFamilyId());
                        EventBus.getDefault().post(new EventMessage("JSWidget_Current_family"));
                        new GetGatewayDevicesTask(WidgetFamilyManager.getWidgetFamilyManager().widgetFamilyList.get(0).getFamilyId(), context).execute();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showLoading(context, false);
                    Toast.makeText(context, "请登录示例APP,验证您的身份", Toast.LENGTH_LONG).show();

                }
            }


        }
    }

    @Override
    public void instruct(String instruction) {

    }

    @Override
    public void chat(String[] value, int type) {
        // Only SEND_FROM_OP text is spoken, one string after another, with the listener created if
        // a speak click has not already done so.
        for (String aValue : value) {
            // Only the assistant's own words are spoken; other types are ignored by the widget.
            if (type == SEND_FROM_OP) {
                if (mySynthesizerListener == null) {
                    mySynthesizerListener = new MySynthesizerListener(this);
                }
                speechSynthesizer.startSpeaking(aValue, mySynthesizerListener);
            }
        }
    }

    @Override
    public void toggleChatButton(boolean show) {

    }

    @Override
    public void toggleChatLong(boolean show) {

    }

    @Override
    public void toggleChatIndicator(int code) {

    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
