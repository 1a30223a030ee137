/*
 * Drives the screen for a single family: it finds the family whose id came in the launching
 * intent, fills the header and member list, and runs network actions for listing members,
 * renaming, removing a member, leaving and transferring ownership. getFamily must run first
 * because every other method reads the familyModel it sets. initFamilyMember then binds the
 * adapter directly to familyModel.childList, so GetMemberTask only has to refill that list and
 * notify the adapter. Each action runs in an AsyncTask that shows loading, calls NetManager off
 * the UI thread, then interprets the returned string or JSON. Successful changes are announced
 * through EventBus so the family list screen can reload.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.FamilyInfoContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.FamilyInfoActivity;
import com.BRIRARO.jishismart.view.Activity.InviteActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyInfoPresenter extends BasePresenter implements FamilyInfoContract.Presenter {

    /**
     * Same object as the matching entry in FamilyManager's familyList, so changes made here to
     * name or childList are visible wherever that list is read.
     */
    private FamilyModel familyModel;
    /**
     * Single category whose list is familyModel.childList itself, set in initFamilyMember.
     */
    private Category<UserModel> member;
    private ListAdapter memberAdapter;

    @Override
    public FamilyInfoActivity getView() {
        return (FamilyInfoActivity) super.getView();
    }

    @Override
    public void getFamily() {
        // -1 is the default when the extra is absent, so no family matches then unless one has id
        // -1.
        int familyId=getView().getIntent().getIntExtra("familyId",-1);
        // Scans every family without breaking, so if ids repeat the last match wins.
        for(FamilyModel fm: FamilyManager.getFamilyManager().familyList){
            if(familyId==fm.id){
                familyModel=fm;
            }
        }
        getView().setFamilyName(familyModel.name);
        getView().setName(familyModel.parent.name);
        getView().setUsername(familyModel.parent.username);
        // A head string of 20 characters or fewer, an empty one for example, counts as no picture
        // and the bundled avatar_1 is shown; longer values go to setHead.
        if(familyModel.parent.head.length()>20) {
            getView().setHead(familyModel.parent.head);
        }else {
            getView().sethead(R.mipmap.avatar_1);
        }
        getView().setIsMyFamily(familyModel.isMyFamily);
    }
    @Override
    public  void  initFamilyMember(){
        // The category's list is then replaced by familyModel.childList itself rather than a copy,
        // which is why clearing and refilling childList in GetMemberTask is enough before
        // notifyDataSetChanged.
        member=new Category<>(getView().getString(R.string.tv_family_member));
        member.mList=familyModel.childList;
        List<Category> list=new ArrayList<>();
        list.add(member);
        memberAdapter=new ListAdapter(getView(),list,R.layout.item_lv_member) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                UserModel member= (UserModel) item;
                CircleImageView ivHead= (CircleImageView) helper.getView(R.id.ivHead);
                // Same 20-character rule as the owner's avatar; Glide skips both memory and disk
                // caches so a changed picture at the same address is fetched again, and avatar_1
                // appears if loading fails.
                if(member.head.length()>20) {
                    Glide.with(FamilyInfoPresenter.this.getView())
                            .load(member.head)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .dontAnimate()
                            .error(R.mipmap.avatar_1)
                            .into(ivHead);
                }
                TextView tvUsername= (TextView) helper.getView(R.id.tvUsername);
                tvUsername.setText(member.username);
                TextView tvName= (TextView) helper.getView(R.id.tvName);
                tvName.setText((member.name));
                RelativeLayout layoutMe= (RelativeLayout) helper.getView(R.id.layoutMe);
                // Only the row whose uid equals the signed-in user's uid shows layoutMe; every
                // other row uses GONE so the marker takes no space.
                if(member.uid== UserManager.getUserManager().getCurrentUser().uid){
                    layoutMe.setVisibility(View.VISIBLE);
                }else {
                    layoutMe.setVisibility(View.GONE);
                }
            }
        };
        getView().lvChild.setAdapter(memberAdapter);
    }

    @Override
    public void getFamilyMember() {
        // Reads familyModel, so getFamily must have run; it also runs again after a member is
        // removed.
        new GetMemberTask(familyModel.id).execute();
    }

    @Override
    public void editFamilyName(String name) {
        new EditNameTask(name).execute();
    }

    @Override
    public void notifyEmpty() {
       // Reflects childList at the moment of the call, which is why GetMemberTask calls it after
       // refilling the list.
       if(familyModel.childList.size()>0){
           getView().hideEmpty();
       }else {
           getView().showEmpty();
       }
    }
    @Override
    public String getFamilyName() {
        return familyModel.name;
    }

    @Override
    public void invite() {
        Intent i=new Intent(getView(),InviteActivity.class);
        // Same familyId extra name that getFamily reads on this screen.
        i.putExtra("familyId",familyModel.id);
        getView().startActivity(i);
    }

    @Override
    public void exit(){
        new ExitTask().execute();
    }

    @Override
    public void initOnItemClickListener() {
      AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Clicks do nothing unless the family belongs to the current user; the tapped item comes from
    // memberAdapter.getItem and is cast to UserModel.
    if(familyModel.isMyFamily){
        final UserModel userModel= (UserModel) memberAdapter.getItem(position);
        MAlertDialog.Builder builder=new MAlertDialog.Builder(getView())
                .setTitle(R.string.remove_children)
                .setMessage("确定移除成员"+userModel.name+"("+userModel.username+")吗？")
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Without a network connection the dialog just closes and no request is
                        // sent.
                        if(NetManager.getNetManager().isNetworkAvailable(getView())) {
                            new RemoveChildrenTask(userModel.uid).execute();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel,null);
        builder.create().show();
    }
          }
      };
        getView().lvChild.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void transferFamily(String phone){
        if(NetManager.getNetManager().isNetworkAvailable(getView())) {
            // The current user's username goes in as the old phone and the entered phone as the
            // new owner's phone.
            new TransferTask(familyModel.id, UserManager.getUserManager().getCurrentUser().username, phone).execute();
        }
    }

    /**
     * Sends the ownership transfer; the reply is parsed as JSON with info and success keys.
     */
    private class TransferTask extends AsyncTask{
        private int familyId;
        private String phone;
        private String newPhone;

        public TransferTask(int familyId, String phone, String newPhone) {
            this.familyId = familyId;
            this.phone = phone;
            this.newPhone = newPhone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().transferFamily(familyId,phone,newPhone);
        }
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // All UI work is skipped when getView() returns null.
            if(getView()!=null) {
                getView().hideLoading();
                String result=o.toString();
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    // The server's info text is shown whether or not the transfer succeeded; a
                    // missing key or unparsable body lands in the catch and shows the generic
                    // exception toast.
                    String info=jsonObject.getString("info");
                    getView().showToast(info);
                    boolean success=jsonObject.getBoolean("success");
                    if(success){
                        // Success tells listeners to reload families before this screen closes.
                        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));
                        getView().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().showToast(R.string.exception);
                }
            }
        }
    }

    private class RemoveChildrenTask extends AsyncTask{
        private int childrenId;

        public RemoveChildrenTask(int childrenId) {
            this.childrenId = childrenId;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads familyModel.id when the task runs, so the member is removed from the family
            // currently shown.
            return NetManager.getNetManager().removeChildren(familyModel.id,childrenId);
        }
          @Override
        protected void onPostExecute(Object o) {
            if(getView()!=null) {
                getView().hideLoading();
                String result=o.toString();
                // Any reply other than these two only hides the loading indicator.
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(R.string.internet_exception);
                }else if(result.equals("success")){
                    getView().showToast(R.string.edit_success);
                    // Success reloads the member list from the server instead of dropping the row
                    // locally.
                    getFamilyMember();
                }
            }
        }
    }

    private class ExitTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // Leaves the family as the signed-in user.
            return NetManager.getNetManager().exit(UserManager.getUserManager().getCurrentUser().uid,familyModel.id);
        }
        @Override
        protected void onPostExecute(Object o) {
            if(getView()!=null) {
                getView().hideLoading();
                String result=o.toString();
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(R.string.internet_exception);
                }else if("fail".equals(result)){
                    getView().showToast(R.string.fail);
                }else if(result.equals("success")){
                    // On success the family list is told to refresh and this screen closes, with
                    // the toast requested after finish().
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));
                    getView().finish();
                    getView().showToast(R.string.edit_success);
                }else {
                    getView().showToast(result);
                }

            }
        }
    }



    private class EditNameTask extends AsyncTask{
        private String name;

        public EditNameTask(String name) {
            this.name = name;
        }
        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editFamilyName(familyModel.id,name);
        }
        @Override
        protected void onPostExecute(Object o) {
            if(getView()!=null) {
                getView().hideLoading();
                String result=o.toString();
                if(result.equals("SERVER_EXCEPTION")){
                    getView().showToast(R.string.internet_exception);
                }else if(result.equals("success")){
                    getView().showToast(R.string.edit_success);
                    // The local name changes only after the server confirms; because familyModel
                    // is the shared entry in FamilyManager's list, FamilyPresenter picks up the
                    // new name when it rebuilds on GET_FAMILY_COMPLETE.
                    familyModel.name=name;
                    getView().setFamilyName(familyModel.name);
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartGET_FAMILY_COMPLETE"));
                }

            }
        }
    }



    private class GetMemberTask extends AsyncTask {
        private int familyId;
        public GetMemberTask(int familyId) {
            this.familyId = familyId;
        }
        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getFamilyMember(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            if(getView()!=null) {
                getView().hideLoading();
                String result = o.toString();
                // Only the literal SERVER_EXCEPTION counts as a network error; anything else is
                // parsed as JSON.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else  {
                    familyModel.childList.clear();//防止记录重复
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        JSONArray members=jsonObject.getJSONArray("children_list");
                        for(int i=0;i<members.length();i++){
                            // Each children_list entry maps id to uid, phone to username, name and
                            // sex directly, and head_id into an avatar address.
                            JSONObject member=members.getJSONObject(i);
                            UserModel userModel=new UserModel();
                            userModel.uid=member.getInt("id");
                            userModel.username=member.getString("phone");
                            // The image base comes from the jishismart.img system property, with a
                            // built-in default when unset, followed by the header folder and the
                            // head id.
                            userModel.head=System.getProperty("jishismart.img", "http://www.vendor.example/")+"Public/img/header/"+member.getString("head_id");
                            userModel.name=member.getString("name");
                            userModel.sex=member.getString("sex");
                            familyModel.childList.add(userModel);
                        }
                        memberAdapter.notifyDataSetChanged();
                        notifyEmpty();
                    } catch (Exception e) {
                        e.printStackTrace();
                        memberAdapter.notifyDataSetChanged();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }
}
