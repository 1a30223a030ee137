/*
 * Lists devices in a grid that the user can filter by typing a name, and hands all list work to
 * TimerDevPresenter through the contract's view methods. The "linkage" intent extra is read first
 * because initUI uses it to choose the title, and any nonzero value also registers the activity
 * through addLinkageActivity. Views are bound before initDevices runs so the presenter can show
 * the grid and toggle the empty label.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.TimerDevContract;
import com.BRIRARO.jishismart.presenter.TimerDevPresenter;

public class TimerDevActivity extends BaseActivity implements View.OnClickListener,TimerDevContract.View{

    private TextView tvEmpty;
    /**
     * Public, so code outside the activity can reach the grid directly.
     */
    public GridView gvDev;
    private EditText etDevName;

    private TextView title_timer;

    /**
     * 0 when the extra is absent; 1, 2 and 3 each pick their own title, and any other value keeps
     * the layout's title.
     */
    public int linkage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new TimerDevPresenter());
        setContentView(R.layout.activity_timer_dev);
        // Must be read before initUI, which switches the title on it.
        linkage = getIntent().getIntExtra("linkage",0);
        if (linkage != 0) addLinkageActivity(this);
        initUI();
        getPresenter().initDevices();
    }

    private void initUI(){
        tvEmpty = (TextView)findViewById(R.id.tvEmpty);
        etDevName = (EditText)findViewById(R.id.etDevName);
        title_timer = (TextView)findViewById(R.id.title_timer);
        if (linkage == 1) title_timer.setText("选择需要触发的设备");
        if (linkage == 2) title_timer.setText("选择触发条件");
        if (linkage == 3) title_timer.setText(R.string.key_4_bind_device);

        etDevName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field, which holds the same text as s. An empty box restores the full
                // list, while any other text, including a single space, goes to selectDev; typing
                // "la" then "lam" calls selectDev twice, once per change.
                String name = etDevName.getText().toString();
                if("".equals(name)){
                    getPresenter().resetList();
                }
                else {
                    getPresenter().selectDev(name);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        gvDev = (GridView)findViewById(R.id.gvDevices);
    }

    @Override
    public TimerDevPresenter getPresenter() {
        return (TimerDevPresenter)super.getPresenter();
    }

    /**
     * Only the back id is handled; clicks on any other view fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;

        }
    }

    @Override
    public void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }
}
