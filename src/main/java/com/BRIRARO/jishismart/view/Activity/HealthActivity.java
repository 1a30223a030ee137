/*
 * Shows health data for members: the presenter fills a member list, four line charts and a grid,
 * and this activity only switches which containers and charts are visible when the presenter or
 * the user asks. onCreate installs the presenter first, then inflates the layout, collects the
 * chart views and hands the chart list to the presenter, which later calls back through the
 * HealthContract.View methods. A text toggle swaps between the chart and grid containers and
 * records the choice in the presenter's isGridShow. hideEmpty reads that flag to restore the right
 * container after an empty state.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.HealthGrideAdapter;
import com.BRIRARO.jishismart.adapter.RoleAdapter;
import com.BRIRARO.jishismart.contract.HealthContract;
import com.BRIRARO.jishismart.presenter.HealthPresenter;
import com.BRIRARO.jishismart.widget.MHealthGridView;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;

/**
 *
 *  健康界面
 *
 */
public class HealthActivity extends BaseActivity implements HealthContract.View, View.OnClickListener {
    private ListView lvRoles;
    private LineChart lineChart;
    private LineChart lineChart1;
    private LineChart lineChart2;
    private LineChart lineChart3;//折线图
    private RelativeLayout layoutEmpty;
    private RelativeLayout layoutEmpty_noroles;
    private RadioButton rb_weight,rb_eart,rb_blood,rb_bsuper,rb_fat;
    private Spinner spType;
    private TextView tvTimeRange,health_tv;
    private LinearLayout line_chart_ll,no_roles_ll,health_grid_ll;
    public MHealthGridView health_grid;

    /**
     * Holds the four charts in the fixed order lineChart, lineChart1, lineChart2, lineChart3; this
     * list goes to the presenter, so index 0 to 3 maps to those views in that order.
     */
    ArrayList<LineChart> mlineChart = new ArrayList<LineChart>();//折线图集合

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPresenter(new HealthPresenter());
        setContentView(R.layout.activity_health);
        // initUI must run before initRoles because it fills mlineChart; called in the other order,
        // the presenter would get an empty list.
        initUI();
        getPresenter().initRoles(mlineChart);
    }

    private void initUI() {
        this.layoutEmpty = (RelativeLayout)findViewById(R.id.layoutEmpty);
        this.lineChart = (LineChart)findViewById(R.id.lineChart);
        this.lineChart1 = (LineChart)findViewById(R.id.lineChart1);
        this.lineChart2 = (LineChart)findViewById(R.id.lineChart2);
        this.lineChart3 = (LineChart)findViewById(R.id.lineChart3);

        mlineChart.add(lineChart);
        mlineChart.add(lineChart1);
        mlineChart.add(lineChart2);
        mlineChart.add(lineChart3);

        this.rb_weight = (RadioButton)findViewById(R.id.rb_weight);
        this.rb_eart = (RadioButton)findViewById(R.id.rb_eart);
        this.rb_blood = (RadioButton)findViewById(R.id.rb_blood);
        this.rb_bsuper = (RadioButton)findViewById(R.id.rb_bsuper);
        this.rb_fat = (RadioButton)findViewById(R.id.rb_fat);
        this.spType = (Spinner)findViewById(R.id.spType);
        this.tvTimeRange = (TextView)findViewById(R.id.tvTimeRange);
        this.lvRoles = (ListView)findViewById(R.id.lvRoles);

        this.line_chart_ll = (LinearLayout)findViewById(R.id.line_chart_ll);
        this.no_roles_ll= (LinearLayout)findViewById(R.id.no_roles_ll);

        this.health_grid_ll= (LinearLayout)findViewById(R.id.health_grid_ll);
        this.layoutEmpty_noroles =(RelativeLayout)findViewById(R.id.layoutEmpty_noroles);

        this.health_grid= (MHealthGridView) findViewById(R.id.health_grid);
        this.health_tv =(TextView)findViewById(R.id.health_tv);
        this.health_tv.setOnClickListener(this);

    }

    @Override
    public HealthPresenter getPresenter() {
        // The cast holds only because onCreate installs a HealthPresenter before anything asks for
        // the presenter.
        return (HealthPresenter) super.getPresenter();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.health_tv:
                // The label names the mode a click switches to. While it reads 表格 the charts are
                // showing, so the click shows the grid, relabels to 图表 and sets grid mode in the
                // presenter; any other label takes the reverse path.
                if("表格".equals(health_tv.getText().toString())){
                    health_tv.setText("图表");
                    getPresenter().changShowGrid(true);//改变界面显示
                    line_chart_ll.setVisibility(View.GONE);
                    health_grid_ll.setVisibility(View.VISIBLE);


                }else{
                    health_tv.setText("表格");
                    getPresenter().changShowGrid(false);//改变界面显示
                    line_chart_ll.setVisibility(View.VISIBLE);
                    health_grid_ll.setVisibility(View.GONE);

                }
                break;

        }
    }

    @Override
    public void showEmpty() {
        // Hides both data containers and the toggle so only layoutEmpty is visible; the grid or
        // chart mode kept in the presenter is not touched.
        line_chart_ll.setVisibility(View.GONE);
        health_tv.setVisibility(View.GONE);
        health_grid_ll.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        // Restores only the container that matches the presenter's current mode, so a toggle made
        // before the empty state is kept; the other container stays hidden.
        if(getPresenter().isGridShow){
            health_grid_ll.setVisibility(View.VISIBLE);
        }else{
            line_chart_ll.setVisibility(View.VISIBLE);
        }
        layoutEmpty.setVisibility(View.GONE);
        health_tv.setVisibility(View.VISIBLE);
    }


    //无成员界面
    @Override
    public void showEmptyRoles() {
        // Swaps no_roles_ll for the layoutEmpty_noroles placeholder and hides the toggle;
        // hideEmptyRoles swaps the two back but leaves health_tv as it is, so only hideEmpty shows
        // the toggle again.
        no_roles_ll.setVisibility(View.GONE);
        health_tv.setVisibility(View.GONE);
        layoutEmpty_noroles.setVisibility(View.VISIBLE);

    }

    @Override
    public void hideEmptyRoles() {
        no_roles_ll.setVisibility(View.VISIBLE);
        layoutEmpty_noroles.setVisibility(View.GONE);
    }
    //显示折线图
    @Override
    public void showLineChart(int type) {
        // Types 1, 2 and 4 show only lineChart, 3 shows the first three charts and 5 shows all
        // four; any other value matches no case and leaves every chart as it was. For example,
        // showLineChart(3) hides only lineChart3.
        switch (type) {
            case 1:
                lineChart.setVisibility(View.VISIBLE);
                lineChart1.setVisibility(View.GONE);
                lineChart2.setVisibility(View.GONE);
                lineChart3.setVisibility(View.GONE);
                break;
            case 2:
                lineChart.setVisibility(View.VISIBLE);
                lineChart1.setVisibility(View.GONE);
                lineChart2.setVisibility(View.GONE);
                lineChart3.setVisibility(View.GONE);
                break;
            case 3:
                lineChart.setVisibility(View.VISIBLE);
                lineChart1.setVisibility(View.VISIBLE);
                lineChart2.setVisibility(View.VISIBLE);
                lineChart3.setVisibility(View.GONE);
                break;
            case 4:
                lineChart.setVisibility(View.VISIBLE);
                lineChart1.setVisibility(View.GONE);
                lineChart2.setVisibility(View.GONE);
                lineChart3.setVisibility(View.GONE);
                break;
            case 5:
                lineChart.setVisibility(View.VISIBLE);
                lineChart1.setVisibility(View.VISIBLE);
                lineChart2.setVisibility(View.VISIBLE);
                lineChart3.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void setAdapter(RoleAdapter roleAdapter) {
        lvRoles.setAdapter(roleAdapter);
    }


    @Override
    public void setGridAdapter(HealthGrideAdapter healthAdapter) {
        health_grid.setAdapter(healthAdapter);
    }


    @Override
    public void setItemListern(AdapterView.OnItemClickListener onItemClickListener) {
        lvRoles.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setOntouchListern(View.OnTouchListener ontouchListern) {
        // One listener serves all five radio buttons, so it has to tell them apart by the view
        // passed to onTouch.
        rb_weight.setOnTouchListener(ontouchListern);
        rb_eart.setOnTouchListener(ontouchListern);
        rb_blood.setOnTouchListener(ontouchListern);
        rb_bsuper.setOnTouchListener(ontouchListern);
        rb_fat.setOnTouchListener(ontouchListern);
    }

}
