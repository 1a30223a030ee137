/*
 * Life-mode tab that turns button taps into navigation. Most buttons open an activity directly,
 * the doorbell button first logs in to the doorbell service with saved credentials, and the
 * background-music button first fetches the user's bound OTT boxes. intoMain acts only when a
 * saved account and password exist; on success it sets ControlCenter.sIsLogin and passes the
 * DoorBellUser to DoorBellHomeActivity. CheckOTTTask queries NetManager.getBindOTT on a background
 * thread, appends the returned boxes to the current user's ott list, and lets the user pick one in
 * a spinner dialog before opening BGMActivity with its mac.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.ControlCenter;
import cn.garlefen.mysmartdemo.doorbell.DoorBellHomeActivity;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import cn.garlefen.mysmartdemo.util.ToastUtil;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.OTTModel;
import com.BRIRARO.jishismart.model.UserModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.BGMActivity;
import com.BRIRARO.jishismart.view.Activity.DailyControlActivity;
import com.BRIRARO.jishismart.view.Activity.HealthActivity;
import com.BRIRARO.jishismart.view.Activity.LinkageActivity;
import com.BRIRARO.jishismart.view.Activity.OpenDetailActivity;
import com.BRIRARO.jishismart.view.Activity.TimerActivity;
import com.BRIRARO.jishismart.view.MainActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生活模式
 */
public class DailyFragment extends Fragment implements View.OnClickListener {
    private View v;
    /**
     * All seven buttons use this fragment as their click listener, and onClick tells them apart by
     * view id.
     */
    private Button bluetooth_light,daily_fingerprint,daily_timing,daily_linkage,daily_health,daily_doorbell,dailyBGM;
    /**
     * Spinner index chosen in the OTT dialog. It starts at 0 and is written only by the spinner's
     * selection listener.
     */
    private int ottPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_daily, container, false);
        initView();
        return v;
    }

    public void initView() {
        bluetooth_light = (Button) v.findViewById(R.id.bluetooth_light);
        daily_fingerprint = (Button) v.findViewById(R.id.daily_fingerprint);
        daily_timing = (Button) v.findViewById(R.id.daily_timing);
        daily_linkage = (Button) v.findViewById(R.id.daily_linkage);
        daily_health = (Button) v.findViewById(R.id.daily_health);
        daily_doorbell = (Button) v.findViewById(R.id.daily_doorbell);
        dailyBGM = (Button) v.findViewById(R.id.btnBGM);


        bluetooth_light.setOnClickListener(this);
        daily_fingerprint.setOnClickListener(this);
        daily_timing.setOnClickListener(this);
        daily_linkage.setOnClickListener(this);
        daily_health.setOnClickListener(this);
        daily_doorbell.setOnClickListener(this);
        dailyBGM.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ivMenuScene:
                ((MainActivity) getActivity()).openDrawerlayout();
                break;
            case R.id.bluetooth_light:
                intent = new Intent(getActivity(), DailyControlActivity.class);
                startActivity(intent);
                break;
            case R.id.daily_timing:
                intent = new Intent(getActivity(), TimerActivity.class);
                // TimerActivity receives the daily-timing string under "tip_name".
                intent.putExtra("tip_name", getResources().getString(R.string.daily_timing));
                startActivity(intent);
                break;
            case R.id.daily_linkage:
                intent = new Intent(getActivity(), LinkageActivity.class);
                startActivity(intent);
                break;
            case R.id.daily_fingerprint:
                intent = new Intent(getActivity(), OpenDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.daily_health:
                intent = new Intent(getActivity(), HealthActivity.class);
                startActivity(intent);
                break;
            case R.id.daily_doorbell:
                intoMain();
                break;
            case R.id.btnBGM:
                checkBindOTT();
                break;
        }
    }

    /**
     * 登录门铃并进入门铃主页
     */
    private void intoMain() {
        SharePreUtil mSharePreUtil = SharePreUtil.getInstance(getActivity());
        String account = mSharePreUtil.getString("account", "");
        String pwd = mSharePreUtil.getString("pwd", "");
        Log.d("intoMaindoor", "intoMain:" + "account: " + account);
        // getString falls back to "", so a missing key counts the same as never having logged in,
        // and then the tap does nothing.
        if (!"".equals(account)
                && !"".equals(pwd)) { //如果上次登录过
            ((MainActivity) getActivity()).showLoading();
            DoorBellAction.getInstance(getActivity()).loginDoorBell(account, pwd, new HttpCallBackListener<DoorBellUser>() {
                @Override
                public void onSuccess(DoorBellUser doorBellUser) {
                    // The login reply can arrive after the fragment has left its activity, so both
                    // callbacks return early when getActivity() is null.
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity) getActivity()).hideLoading();
                    // The logged-in flag is set before DoorBellHomeActivity starts.
                    ControlCenter.sIsLogin = true;
                    Intent intent = new Intent(getActivity(), DoorBellHomeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doorbellUser", doorBellUser);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }

                @Override
                public void onFailure(String errorCode) {
                    if (getActivity() == null) {
                        return;
                    }
                    ((MainActivity) getActivity()).hideLoading();
                    Log.d("intoMaindoor", "onFailure: " + errorCode);
                    ToastUtil.showToast(getActivity(), getString(R.string.login_error) + errorCode);
                }
            });
        }

    }

    private void checkBindOTT() {
        // The current user must already be set, because its uid is read right away to build the
        // task.
        new CheckOTTTask(UserManager.getUserManager().getCurrentUser().uid).execute();
    }

    private class CheckOTTTask extends AsyncTask {
        private int uid;

        public CheckOTTTask(int uid) {
            this.uid = uid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The network query runs off the main thread, and its result is later read as JSON
            // text through toString.
            return NetManager.getNetManager().getBindOTT(uid);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A null view means the fragment's view was destroyed while the query ran, so the
            // result is dropped.
            if (getView() != null) {
                try {
                    // The response is expected to be an object whose "ott" array holds objects
                    // with "name" and "mac". A missing key throws JSONException, and the catch
                    // below handles it after any earlier entries were already appended.
                    JSONArray ottArray = new JSONObject(o.toString()).getJSONArray("ott");
                    final String[] names = new String[ottArray.length()];
                    final UserModel userModel = UserManager.getUserManager().getCurrentUser();
                    // Each run appends to the user's list again, so the list size is recorded
                    // first. For example, if the list holds 2 entries and the response has 3,
                    // these go to indexes 2, 3 and 4, and spinner index i maps to 2 + i.
                    final int ottBase = userModel.ott.size();
                    for (int i = 0; i < ottArray.length(); i++) {
                        JSONObject ottJSON = ottArray.getJSONObject(i);
                        OTTModel ottModel = new OTTModel();
                        ottModel.name = ottJSON.getString("name");
                        ottModel.mac = ottJSON.getString("mac");
                        userModel.ott.add(ottModel);
                        // names[i] lines up with the list entry at ottBase + i, so the spinner
                        // order matches the appended entries.
                        names[i] = ottJSON.getString("name");
                    }
                    if (ottArray.length() > 0) { //选择OTT
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getActivity());
                        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_choose_ott, null);
                        Spinner spOTT = (Spinner) v.findViewById(R.id.spOTT);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spOTT.setAdapter(arrayAdapter);
                        spOTT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ottPosition = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        builder.setTitle(R.string.choose_ott)
                                .setContentView(v)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The mac is read from the user's ott list at the chosen
                                        // spinner position, counted from the entries appended by
                                        // this response, and passed to BGMActivity as "mac".
                                        String mac = userModel.ott.get(ottBase + ottPosition).mac;
                                        Intent intent = new Intent(getActivity(), BGMActivity.class);
                                        intent.putExtra("mac",mac);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, null);
                        builder.create().show();
                    } else {
                        // An empty "ott" array means no box is bound, and a toast asks the user to
                        // bind one first.
                        Toast.makeText(getActivity(), R.string.bind_ott_first, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Parse or dialog failures are only printed, so the user sees no message.
                    e.printStackTrace();
                }
            }
        }
    }
}
