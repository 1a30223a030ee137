/*
 * Lets the user find the infrared remote that matches a chosen brand and device type, step through
 * the candidate remotes, and save the chosen one under a name and room. Each onResume with a
 * working network starts a background thread that fetches the candidates through the presenter's
 * interface. It posts messages 0 and 1 to a main-thread Handler, which shows and hides loading
 * around the fetch. current_type is the shared index into remoteControls: the up and down buttons
 * set it with wrap-around, or picking a search row sets it, and each change is followed by the
 * presenter's operate(). The done button opens a naming dialog whose OK button passes the name and
 * room id to the presenter.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.MatchListAdapter;
import com.BRIRARO.jishismart.contract.MatchContract;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.presenter.MatchPresenter;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.model.MatchRemoteControl;
import com.BRIRARO.jishismart.util.YKCenter.model.MatchRemoteControlResult;
import com.BRIRARO.jishismart.util.YKCenter.model.RcDevice;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MatchActivity extends BaseActivity implements MatchContract.View,View.OnClickListener {
    /**
     * Both ids come from intent extras in onCreate, where -1 marks a missing extra.
     */
    public int bid = 0;
    public int tid = 0;
    public int current_type = 0;
    /**
     * Last fetched match result; its getRs() list replaces remoteControls.
     */
    private MatchRemoteControlResult controlResult = null;
    /**
     * Reassigned by initType's worker thread, so any reference to the old list becomes stale after
     * a fetch.
     */
    public List<MatchRemoteControl> remoteControls = new ArrayList<>();

    public ImageView ivBack;
    public ImageView ivOnline;
    public TextView tvBrand;
    public TextView tvType;
    public TextView tvTypeNum;

    public TextView tvMatch;
    public ListView listView;
    /**
     * Backs the search adapter and is rebuilt in place with clear and add, never reassigned, so
     * the adapter keeps seeing the same list instance.
     */
    public List<RcDevice> findList = new ArrayList<>();
    public SearchView searchView;

    private Button btnUp;
    private Button btnDown;
    private Button btnDone;

    /**
     * Gate for the dialog's OK button: true only when the latest duplicate check of the name in
     * the selected room found no clash.
     */
    private boolean doAdd = false;
    /**
     * Spinner position of the chosen room; it is converted to a room id only when OK is pressed.
     */
    private int roomIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_match);
        this.setPresenter(new MatchPresenter());

        // initType fetches nothing unless both tid and bid are present, i.e. not -1.
        tid = getIntent().getIntExtra("tid",-1);
        bid = getIntent().getIntExtra("bid",-1);
        getPresenter().init();
        initUI();
    }

    @Override
    public MatchPresenter getPresenter() {
        return (MatchPresenter) super.getPresenter();
    }

    private void initUI(){
        ivBack = (ImageView) findViewById(R.id.ivBack);
        btnUp = (Button) findViewById(R.id.btnUp);
        btnDown = (Button) findViewById(R.id.btnDown);
        btnDone = (Button) findViewById(R.id.btnDone);
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        tvType = (TextView) findViewById(R.id.tvType);
        tvBrand = (TextView) findViewById(R.id.tvBrand);
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvTypeNum = (TextView) findViewById(R.id.tvTypeNum);

        // Provisional label: onResume always overwrites tvBrand with the device name or the
        // offline text.
        tvBrand.setText(getIntent().getStringExtra("bname") + " " + YKManager.getykManager().getTypeByTid(tid));
        searchView = (SearchView) findViewById(R.id.match_search);
        listView = (ListView) findViewById(R.id.match_list);
        // Final so that the query listener below can notify it after rebuilding findList.
        final MatchListAdapter arrayAdapter = new MatchListAdapter(MatchActivity.this,findList);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the filtered row back to its position in the full list, so later up and
                // down presses step on from the picked remote.
                current_type = remoteControls.indexOf(findList.get(position));
                getPresenter().operate();
                // Hides the results and collapses the search box once a remote is picked, the same
                // steps the back key takes.
                listView.setVisibility(View.GONE);
                searchView.clearFocus();
                searchView.onActionViewCollapsed();
            }
        });

        ivBack.setOnClickListener(this);
        btnUp.setOnClickListener(this);
        btnDown.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result list is visible only while the search box is open.
                listView.setVisibility(View.VISIBLE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                listView.setVisibility(View.GONE);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query shows no results rather than the whole list.
                if(TextUtils.isEmpty(s)){
                    findList.clear();
                }else{
                    findList.clear();
                    for (RcDevice rcDevice : remoteControls) {
                        // Case-sensitive substring test on name and model joined with no
                        // separator, so a match can span both: name "A" with model "10" gives
                        // "A10", which contains the query "A1".
                        if((rcDevice.getName() + rcDevice.getBeRmodel()).contains(s)) {
                            findList.add(rcDevice);
                        }
                    }
                }
                arrayAdapter.notifyDataSetChanged();
                // Returning true marks the query change as handled here.
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open search list and finishes the activity only when the list is
        // already hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(listView.getVisibility() == View.VISIBLE){
                listView.setVisibility(View.GONE);
                searchView.clearFocus();
                searchView.onActionViewCollapsed();
            }else{
                finish();
            }
            return false;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current device's online flag chooses both the title text and the status dot.
        if(YKManager.getykManager().getCurrentDevice().getOnline()){
            tvBrand.setText(YKManager.getykManager().getCurrentDevice().getName());
            ivOnline.setImageResource(R.drawable.shape_online);
        }else{
            tvBrand.setText("遥控中心离线");
            ivOnline.setImageResource(R.drawable.shape_offline);
        }

        // The candidate list is fetched again on every resume, but only when a network is
        // available.
        if(NetManager.getNetManager().isNetworkAvailable(this)){
            initType();
        }else{
            showToast("网络异常");
        }

    }

    /**
     * False until the first up or down press, which jumps to one end of the list instead of
     * stepping from current_type.
     */
    private boolean started = false;


    private void initType() {
        // Loading is shown before the thread starts, and message 1 hides it after the result has
        // been stored.
        sendMsg(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (tid != -1 && bid != -1) {
                    // Blocking network call, kept off the UI thread; the 4 is passed as is.
                    controlResult = getPresenter().ykanInterface.getRemoteMatched(bid, tid, 4);
                    remoteControls = controlResult.getRs();
                    sendMsg(1);
                }
            }
        }).start();
    }

    /**
     * Created while the activity is built on the main thread, so the worker's messages run
     * showLoading and hideLoading on the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:showLoading();break;
                case 1:hideLoading(); break;

                default:break;
            }
        }
    };

    /**
     * Only what codes 0 and 1 have an effect in the handler; any other code is ignored.
     */
    public void sendMsg(int what){
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                // Same close-search-or-finish rule as the back key.
                if(listView.getVisibility() == View.VISIBLE){
                    listView.setVisibility(View.GONE);
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();
                }else{
                    finish();
                }
                break;
            case R.id.btnUp:
                if (remoteControls != null) {
                    // With 5 remotes, the first press picks 4, later presses give 3, 2, 1, 0, and
                    // the next press wraps back to 4.
                    if(!started){
                        //第一次，红外遥控器，data[]是上一个，那么直接匹配最后一个
                        started = true;
                        current_type = remoteControls.size() - 1;
                    }else{
                        current_type--;
                        if(current_type < 0){
                            current_type = remoteControls.size() - 1;
                        }
                    }

                    getPresenter().operate();
                }
                break;
            case R.id.btnDown:
                if (remoteControls != null) {
                    // With 5 remotes, the first press picks 0, later presses give 1 to 4, and the
                    // next press after 4 wraps to 0.
                    if(!started){
                        //第一次，红外遥控器，data[]是下一个，那么直接匹配第一个
                        started = true;
                        current_type = 0;
                    }else{
                        current_type++;
                        if(current_type > remoteControls.size() - 1){
                            current_type = 0;
                        }
                    }

                    getPresenter().operate();
                }
                break;
            case R.id.btnDone:
                // The naming dialog opens only while tvTypeNum shows some text.
                if(!"".equals(tvTypeNum.getText().toString())) {
                    // Reset so that a result from an earlier dialog cannot carry over; the prefill
                    // below runs the watcher, which sets it again.
                    doAdd = false;
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(this);
                    builder.setTitle("为设备命名");
                    @SuppressLint("InflateParams") LinearLayout views = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_yk_name, null);
                    String[] options = FamilyManager.getFamilyManager().getRoomNames();
                    // A null list of room names becomes an empty array, so the spinner adapter
                    // still gets an array.
                    if (options == null) {
                        options = new String[0];
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);

                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spDeviceRoom = (Spinner) views.findViewById(R.id.spDeviceRoom);
                    spDeviceRoom.setAdapter(arrayAdapter);
                    final EditText etYKName = (EditText) views.findViewById(R.id.etYKName);
                    etYKName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Re-checked on every edit; a name that already exists in the room
                            // leaves doAdd false.
                            doAdd = !FamilyManager.getFamilyManager().haveSameYKInRoom(MatchActivity.this, s.toString(), roomIndex, etYKName);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // The watcher is attached before this prefill, so the default type name is
                    // checked too.
                    etYKName.setText(YKManager.getykManager().getTypeByTid(tid));

                    spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Changing the room re-runs the duplicate check for the current name
                            // against the new room.
                            roomIndex = position;
                            doAdd = !FamilyManager.getFamilyManager().haveSameYKInRoom(MatchActivity.this, etYKName.getText().toString(), roomIndex, etYKName);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    builder.setContentView(views);
                    final Tools tools = new Tools();
                    // The same Tools instance is used later in the OK handler to hide the
                    // keyboard.
                    tools.setEditTextInhibitInputSpeChat(this, etYKName);
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When doAdd is false, this handler does nothing and does not dismiss
                            // the dialog itself.
                            if (doAdd) {
                                dialog.dismiss();
                                String name = etYKName.getText().toString().trim();
                                // The name is trimmed first, so a name made only of spaces gets
                                // the prompt toast.
                                if (!"".equals(name)) {
                                    if(NetManager.getNetManager().isNetworkAvailable(MatchActivity.this)){
                                        tools.hideInput(MatchActivity.this, etYKName);
                                        // The spinner index becomes a room id of the current
                                        // family before it goes to the presenter.
                                        int roomId = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                        getPresenter().getRemoteControl(name, roomId);
                                    }else{
                                        showToast("网络异常");
                                    }

                                } else {
                                    showToast("请为遥控中心命名");
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.btn_cancel, null);
                    builder.create().show();
                }
                break;
            default:break;
        }
    }
}
