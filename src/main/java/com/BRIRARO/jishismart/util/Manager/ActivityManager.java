/*
 * Keeps one shared registry of the app's open activities: a main list that admits at most one
 * activity per class, a separate linkage list that admits each instance once, and a reference to
 * the current activity. clear() sends a logout broadcast and finishes every main-list activity,
 * while clearLinkageAct() finishes only the linkage list. showGatewayNoNetDialog uses the current
 * activity to host a no-network dialog, with at most one open dialog per gateway uuid.
 * getActivityManager creates the instance lazily, using double-checked locking on a volatile
 * field.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

    /**
     * Main list; addActivity keeps at most one entry per activity class, so a second instance of a
     * class is never stored.
     */
    private List<Activity> activityList = new ArrayList<>();
    /**
     * Kept apart from activityList, so clear() leaves these activities running and only
     * clearLinkageAct() finishes them.
     */
    private List<Activity> LinkageActivityList = new ArrayList<>();

    private static volatile ActivityManager activityManager = null;

    public static ActivityManager getActivityManager() {
        if (activityManager == null) {
            synchronized (ActivityManager.class) {
                if (activityManager == null) {
                    activityManager = new com.BRIRARO.jishismart.util.Manager.ActivityManager();
                }
            }
        }
        return activityManager;
    }

    /**
     * Not updated by this class itself; callers set it, and the dialog code reads it as the host
     * activity and string source.
     */
    private Activity currentActivity;

    /**
     * Uuids whose dialog is currently showing; an entry is added after show() and removed when
     * that dialog is dismissed.
     */
    private List<String> noNetGatewayUuids = new ArrayList<>();

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * A copy of the registered activities, so callers can finish them while looping.
     */
    public List<Activity> getActivityList() {
        return new ArrayList<>(activityList);
    }

    public void addLinkageActivity(Activity activity){
        // Duplicates are judged by List.contains, that is by instance, unlike addActivity which
        // compares classes.
        if (!LinkageActivityList.contains(activity)){
            LinkageActivityList.add(activity);
        }
    }

    public void addActivity(Activity activity) {
        // If an activity of the same class is already registered, this call does nothing.
        if (!containActivity(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        // Removes by instance; nothing happens if the activity is absent.
        activityList.remove(activity);
    }

    public boolean containActivity(Activity activity) {
        if (activityList.size() != 0) {
            for (Activity act : activityList) {
                // Compares class names, so two instances of the same activity class count as the
                // same entry.
                if (act.getClass().toString().equals(activity.getClass().toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clear() {
        Intent intent = new Intent();
        intent.setAction("cn.garlefen.eagleking_logo_out");
        // The logout broadcast goes out through the first registered activity, so at least one
        // must be registered or get(0) throws IndexOutOfBoundsException.
        activityList.get(0).sendBroadcast(intent);
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    public void clearLinkageAct(){
        for (Activity activity : LinkageActivityList){
            activity.finish();
        }
        LinkageActivityList.clear();
    }

    public void showGatewayNoNetDialog(final String uuid) {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the current activity may have been set to
                // null after the runnable was posted.
                if (getCurrentActivity() == null) {
                    return;
                }
                // A dialog for this uuid is already open, so a repeated report is dropped until
                // that dialog is dismissed.
                if (noNetGatewayUuids.contains(uuid)) {
                    return;
                }
                String name = FamilyManager.getFamilyManager().getGatewayName(uuid);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getCurrentActivity())
                        .setTitle(R.string.gw_no_net).setMessage("[" + name + "]" +
                                currentActivity.getString(R.string.not_bind_router))
                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.btn_cancel, null).setCanceledOnTouchOutside(false);
                MAlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal frees the uuid, so a later report for the same gateway can
                        // show a new dialog.
                        noNetGatewayUuids.remove(uuid);
                    }
                });
                dialog.show();
                // Recorded only after show(); the check above and this add run in the same
                // UI-thread runnable, so two reports cannot interleave between them.
                noNetGatewayUuids.add(uuid);
            }
        });
    }
}
