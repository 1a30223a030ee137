/*
 * Keeps the home-screen widget whose provider is JSWidget in step with app events. onCreate starts
 * the widget MQTT setup on a background thread, builds one RemoteViews for the widget layout and
 * registers with EventBus; onStartCommand wires the three buttons to broadcast PendingIntents;
 * onEventMainThread changes texts and icons for speaking, family and scene messages. The same
 * remoteView is edited each time and pushed in full with updateAppWidget, so earlier changes stay
 * in it until something overwrites them.
 */
package com.BRIRARO.jishismart.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.WidgetFamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.WidgetMqttManager;
import com.BRIRARO.jishismart.view.Activity.JSWidget;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class widgetservice extends Service {
    private Context mContext;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shared by every handler; because each update sends the whole object, it carries every text,
     * image and click intent set so far.
     */
    RemoteViews remoteView;
    ComponentName provider;
    private AppWidgetManager appWidgetManager;

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        // initWidgetMqtt runs off the main thread, so onCreate returns without waiting for it.
        new Thread() {
            @Override
            public void run() {
                WidgetMqttManager.getWidgetMqttManager().initWidgetMqtt(mContext);
            }
        }.start();
        appWidgetManager = AppWidgetManager.getInstance(this);
        provider = new ComponentName(this, JSWidget.class);
        remoteView = new RemoteViews(getPackageName(), R.layout.layout_js_app_widget);
        // Registered here and unregistered in onDestroy, so EventBus stops delivering to a
        // destroyed service.
        EventBus.getDefault().register(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Click intents are attached on each start command and pushed to the widget together with
        // any earlier text changes.
        remoteView.setOnClickPendingIntent(R.id.btn_speak, this.generatePending(R.id.btn_speak));
        remoteView.setOnClickPendingIntent(R.id.before_family, this.generatePending(R.id.before_family));
        remoteView.setOnClickPendingIntent(R.id.next_family, this.generatePending(R.id.next_family));
        appWidgetManager.updateAppWidget(provider, remoteView);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the main thread. Speak_Over restores the idle prompt and normal icon, and Speaking
     * shows the speak prompt and pressed icon; an unmatched action still triggers an update with
     * the unchanged view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage msg) {
        String action = msg.getAction();
        if (action.equals("JSWidget_Speak_Over")) {
            remoteView.setTextViewText(R.id.textView_speak, "试试语音按钮");
            remoteView.setImageViewResource(R.id.btn_speak, R.mipmap.icon_widget_speak);
        } else if (action.equals("JSWidget_Speaking")) {
            remoteView.setTextViewText(R.id.textView_speak, "请您说话...");
            remoteView.setImageViewResource(R.id.btn_speak, R.mipmap.icon_widget_speak_press);
        } else if (action.equals("JSWidget_Current_family")) {
            if (WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily() != null) {
                remoteView.setTextViewText(R.id.widget_family_name, "当前家庭:" + WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().getFamilyName());
            }
        } else if (action.equals("Scene")) {
            // Shows the first scene's name in the family-name label, and only when the current
            // family has a non-empty scene list; otherwise the label keeps its text.
            if (WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily() != null
                    && WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().scenes != null
                    && !WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().scenes.isEmpty()) {
                remoteView.setTextViewText(R.id.widget_family_name, "当前家庭情景:" + WidgetFamilyManager.getWidgetFamilyManager().getWidgetCurrentFamily().scenes.get(0).getName().toString());
            }
        }
        appWidgetManager.updateAppWidget(provider, remoteView);
    }

    /**
     * Maps a view id to a broadcast with a matching action, or returns null for any other id. All
     * three use request code 0, yet they stay separate PendingIntents because their actions
     * differ; FLAG_UPDATE_CURRENT reuses an existing one instead of creating another.
     */
    private PendingIntent generatePending(long Id) {
        Intent intent = new Intent();
        PendingIntent pendingIntent = null;
        if (Id == R.id.btn_speak) {
            intent.setAction("btn_speak");
            pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Id == R.id.before_family) {
            intent.setAction("btn_before_family");
            pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Id == R.id.next_family) {
            intent.setAction("btn_next_family");
            pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
