/*
 * Shows scenes in a grid and changes what a tap on a scene picture does according to a mode value.
 * Mode 0 asks for confirmation and then sends each of the scene's parts over MQTT. Modes 1 and 3
 * show a checkbox per scene and record the choice in the scene's ready2Delete flag. Mode 2 opens
 * the scene editor for the tapped scene and then returns to mode 0. setMode clears the matching
 * flags before the grid rebinds, and addShortcut asks the launcher for a home-screen shortcut that
 * runs the scene through ShortcutActivity.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.ShortcutUtil;
import com.BRIRARO.jishismart.view.Activity.AddSceneActivity;
import com.BRIRARO.jishismart.view.Activity.ShortcutActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SceneAdapter extends BaseAdapter{
    private Context context;
    private List<SceneModel> mList;
    /**
     * 0 is normal, 1 and 3 select scenes for deletion, and 2 picks a scene to edit. getView reads
     * it on each bind, and within the adapter only setMode writes it.
     */
    private int mode = 0x00;
    /**
     * Broadcast action the launcher listens for to install a home-screen shortcut.
     */
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    public SceneAdapter(Context context, List<SceneModel> mList){
        this.context = context;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based positions.
        return position+1;
    }

    @Override
    public SceneModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_scene_item,null);
            viewHolder = new ViewHolder();
            viewHolder.ivImg = (ImageView) convertView.findViewById(R.id.ivPic);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.cbDeleting = (CheckBox) convertView.findViewById(R.id.cbDeleteScene);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final SceneModel sceneModel = getItem(position);
        // SceneManager maps the scene's stored picture value to a drawable resource.
        viewHolder.ivImg.setImageResource(SceneManager.getSceneManager().getPicId(sceneModel.pic));
        viewHolder.tvName.setText(sceneModel.name);
        switch (mode){
            case 0:
                viewHolder.ivImg.setAlpha(1.0f);
                viewHolder.cbDeleting.setVisibility(View.GONE);
                // A new listener is set on every bind so a recycled view acts on the scene now at
                // this position.
                viewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(context)
                                .setTitle(R.string.execute_scene)
                                .setMessage(R.string.ensure_execute_scene)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each base scene is one part of the scene, addressed by
                                        // gateway uuid and scene id. The inner loop looks up the
                                        // gateway with the same uuid to warn when it is offline.
                                        for(BaseSceneModel baseScene : sceneModel.listBase){
                                            for(GatewayModel gateWay : FamilyManager.getFamilyManager().getCurrentFamily().gateways){
                                                if(baseScene.uuid.equals(gateWay.uuid)){
                                                    if(gateWay.online == 0){
                                                        Toast.makeText(context, R.string.gateway_offline, Toast.LENGTH_SHORT).show();
                                                        break;
                                                    }
                                                }
                                            }
                                            // The execute command is sent per part, with that
                                            // part's uuid and id.
                                            MqttManager.getMqttManager()
                                                    .executeScene(baseScene.uuid,baseScene.id);
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel,null);
                        builder.create().show();
                    }
                });
                break;
            case 1:
                viewHolder.ivImg.setAlpha(0.5f);
                viewHolder.cbDeleting.setVisibility(View.VISIBLE);
                // Clearing the listener before setChecked stops a recycled view from firing the
                // listener of the scene it showed before, which would overwrite that scene's flag.
                viewHolder.cbDeleting.setOnCheckedChangeListener(null);
                viewHolder.cbDeleting.setChecked(sceneModel.ready2Delete);
                final ViewHolder holder = viewHolder;
                    viewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the picture toggles the checkbox, which then updates
                        // ready2Delete through the listener set below.
                        if (holder.cbDeleting.isChecked()) {
                            holder.cbDeleting.setChecked(false);
                        } else {
                            holder.cbDeleting.setChecked(true);
                        }
                    }
                });
                viewHolder.cbDeleting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The flag lives on the model, so the selection survives scrolling and
                        // rebinding until setMode clears it.
                        sceneModel.ready2Delete = isChecked;
                    }
                });


                break;
            case 2:
                viewHolder.ivImg.setAlpha(0.5f);
                viewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped scene is handed to the editor through SceneManager, and the
                        // isupdate extra set to true is passed to AddSceneActivity.
                        SceneManager.getSceneManager().setCurrentSceneModel(mList.get(position));
                        Intent sceneIntent = new Intent(context, AddSceneActivity.class);
                        sceneIntent.putExtra("isupdate", true);
                        context.startActivity(sceneIntent);
                        // Leaving edit mode right after the tap means one tap edits one scene.
                        setMode(0);
                    }
                });
                break;
            case 3:
                // Same selection behaviour as mode 1, including clearing the listener before
                // setChecked.
                viewHolder.ivImg.setAlpha(0.5f);
                viewHolder.cbDeleting.setVisibility(View.VISIBLE);
                viewHolder.cbDeleting.setOnCheckedChangeListener(null);
                viewHolder.cbDeleting.setChecked(sceneModel.ready2Delete);
                final ViewHolder holder3 = viewHolder;
                    viewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder3.cbDeleting.isChecked()) {
                            holder3.cbDeleting.setChecked(false);
                        } else {
                            holder3.cbDeleting.setChecked(true);
                        }
                    }
                });
                viewHolder.cbDeleting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        sceneModel.ready2Delete = isChecked;
                    }
                });

                break;
        }
        return convertView;
    }

    public void setMode(int mode){
        // Entering a selection mode starts with nothing selected, and entering edit mode clears
        // every ready2Update flag; mode 0 clears nothing.
        switch (mode){
            case 1:
                for(SceneModel sceneModel : mList){
                    sceneModel.ready2Delete = false;
                }
                break;
            case 2:
                for(SceneModel sceneModel : mList){
                    sceneModel.ready2Update = false;
                }
                break;
            case 3:
                for(SceneModel sceneModel : mList){
                    sceneModel.ready2Delete = false;
                }
                break;
        }
        this.mode = mode;
        // Rebinds every visible cell so the new mode's alpha, checkbox and click behaviour take
        // effect.
        notifyDataSetChanged();
    }

    public int getMode(){
        return mode;
    }

    public void setData(List<SceneModel> mList){
        this.mList = mList;
        notifyDataSetChanged();
    }

    public void addShortcut(SceneModel sceneModel) {
        // Existence is checked by shortcut name only, so a scene whose name matches an existing
        // shortcut gets no new one.
        if (ShortcutUtil.isShortCutExist(context,sceneModel.name)){
            // Tells the user the shortcut already exists.
            Toast.makeText(context,"快捷方式已经存在",Toast.LENGTH_LONG).show();
        }else {
            ArrayList<String> scence_uuid = new ArrayList<String>();
            ArrayList<Integer> scence_id = new ArrayList<Integer>();
            // The two lists stay in step: index i of each holds the uuid and id of the same part,
            // and ShortcutActivity receives both as extras.
            for(BaseSceneModel baseScene : sceneModel.listBase){
                scence_uuid.add(baseScene.uuid);
                scence_id.add(baseScene.id);
            }

            Intent addShortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sceneModel.name);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context,
                            SceneManager.getSceneManager().getPicId(sceneModel.pic)));
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.setComponent(new ComponentName(context.getPackageName(),
                    ShortcutActivity.class.getName()));
            // The shortcut starts ShortcutActivity in a new task and keeps it out of the recent
            // apps list.
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            launcherIntent.putStringArrayListExtra("scence_uuid", scence_uuid);
            launcherIntent.putIntegerArrayListExtra("scence_id",scence_id);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
            // The launcher handles this broadcast; the adapter gets no result back.
            context.sendBroadcast(addShortcutIntent);
        }
    }

    private class ViewHolder{
        ImageView ivImg;
        TextView tvName;
        CheckBox cbDeleting;
    }
}
