/*
 * Loads the current family's roles and the selected role's health readings over the network, then
 * shows the readings on the activity as a grid of values or as line charts. initRoles stores the
 * chart views, installs the role-click and type-touch listeners, creates the grid adapter and
 * starts GetRoleTask; that task selects the first role, sets type 1 and starts getHealthData.
 * getHealthData parses the readings for the current type into GridDatas and HealthyModel entries
 * and passes them to setData, which draws them in grid or chart mode depending on isGridShow. The
 * fields type, roleid, GridDatas and hmodelList are shared by the tasks, the listeners and
 * setData, so initRoles must run before any fetch.
 */
package com.BRIRARO.jishismart.presenter;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.HealthGrideAdapter;
import com.BRIRARO.jishismart.adapter.RoleAdapter;
import com.BRIRARO.jishismart.contract.HealthContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.HealthyModel;
import com.BRIRARO.jishismart.model.RoleModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.HealthActivity;
import com.BRIRARO.jishismart.widget.MyXFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the health screen; the AsyncTasks and listeners are inner classes so they can read
 * and write this presenter's fields directly.
 */
public class HealthPresenter extends BasePresenter implements HealthContract.Presenter {
    @Override
    public HealthActivity getView() {
        return (HealthActivity) super.getView();
    }

    /**
     * Roles of the current family, refilled by GetRoleTask; the item with its check flag set is
     * the selected role, and its id is mirrored in roleid.
     */
    private List<RoleModel> listRoles = new ArrayList<>();
    private RoleAdapter roleAdapter;
    /**
     * Reads GridDatas; it is created only in initRoles, and only when the network is available, so
     * it can still be null in setData.
     */
    private HealthGrideAdapter gridAdapter;
    /**
     * Models from the last successful parse, one per chart; kept so that changShowGrid can redraw
     * without fetching again.
     */
    private ArrayList<HealthyModel> hmodelList = new ArrayList<>();
    /**
     * Chart views supplied by the activity; types 1, 2 and 4 use index 0, type 3 uses indexes 0 to
     * 2 and type 5 uses 0 to 3, so type 5 needs at least four charts.
     */
    private ArrayList<LineChart> mlineChart = new ArrayList<>();
    /**
     * Flat cell list for the grid: the header labels first, then one group of cells per reading,
     * so the group size must match the column count set in setData (2, 4 or 5).
     */
    private ArrayList<String> GridDatas = new ArrayList<>();
    /**
     * Position of the last tapped role, -1 until the first tap.
     */
    private int lastPosition = -1;
    /**
     * Kind of reading to fetch: 1 weight, 2 ear temperature, 3 blood pressure and pulse, 4 blood
     * sugar, 5 body composition, as the JSON keys in getHealthData show.
     */
    public int type;
    private int roleid;
    /**
     * True shows the value grid and false shows the line charts; toggled through changShowGrid.
     */
    public boolean isGridShow = true;

    @Override
    public void initRoles(ArrayList<LineChart> LineChartList) {
        this.mlineChart = LineChartList;
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
            // With no current family, the empty view is shown, but the listeners and grid adapter
            // below are still installed.
            if (familyModel != null) {
                GetRoleTask getRoleTask = new GetRoleTask(familyModel.id);
                getRoleTask.execute();
            } else {
                getView().showEmpty();
            }
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The first tap always selects and fetches; later taps fetch only when the
                    // position differs from the last one, so tapping the selected role again does
                    // nothing. Because lastPosition starts at -1 while GetRoleTask already checks
                    // item 0, the very first tap refetches even on item 0.
                    if (lastPosition != -1) {
                        if (lastPosition != position) {
                            // Clearing every flag before setting one keeps exactly one role
                            // checked.
                            for (RoleModel rm : listRoles) {
                                rm.setIscheck(false);
                            }
                            roleid = listRoles.get(position).id;
                            listRoles.get(position).setIscheck(true);
                            roleAdapter.notifyDataSetChanged();
                            new getHealthData().execute();
                        }
                    } else {
                        for (RoleModel rm : listRoles) {
                            rm.setIscheck(false);
                        }
                        roleid = listRoles.get(position).id;
                        listRoles.get(position).setIscheck(true);
                        roleAdapter.notifyDataSetChanged();
                        new getHealthData().execute();
                    }
                    // Recorded on every tap, whether or not a fetch was started.
                    lastPosition = position;
                }
            };
            getView().setItemListern(listener);
            View.OnTouchListener ontouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on the press, not on the move or release events of the same
                    // gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // An id not listed leaves type unchanged, but a fetch is still posted
                        // below.
                        switch (v.getId()) {
                            case R.id.rb_weight:
                                type = 1;
                                break;
                            case R.id.rb_eart:
                                type = 2;
                                break;
                            case R.id.rb_blood:
                                type = 3;
                                break;
                            case R.id.rb_bsuper:
                                type = 4;
                                break;
                            case R.id.rb_fat:
                                type = 5;
                                break;
                            default:
                                break;
                        }
                        // The 200 ms delay lets the button finish its own touch handling first;
                        // the fetch reads type only when it runs, so a quick second tap decides
                        // what is fetched.
                        mHandler.postDelayed(fetchHealthData, 200);
                    }
                    // Returning false leaves the event unconsumed, so the button still handles the
                    // touch and changes its checked state.
                    return false;
                }
            };
            getView().setOntouchListern(ontouch);

            // The adapter holds the same GridDatas list instance, so getHealthData clearing and
            // refilling it, followed by notifyDataSetChanged in setData, updates the grid.
            gridAdapter = new HealthGrideAdapter(getView(), GridDatas);
            getView().setGridAdapter(gridAdapter);
        }
    }

    @Override
    public void setData(ArrayList<HealthyModel> model) {
        if (isGridShow) {
            // Columns match the cells per reading: type 3 gives systolic, diastolic, pulse and
            // time, so 4; type 5 gives four measures plus time, so 5; the rest give value and
            // time, so 2.
            if (type == 3) {
                getView().health_grid.setNumColumns(4);
            } else if (type == 5) {
                getView().health_grid.setNumColumns(5);
            } else {
                getView().health_grid.setNumColumns(2);
            }
            // Null when initRoles returned early without network.
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
            getView().hideLoading();
        } else {
            // The activity is told which type is showing, so it can display the matching charts.
            getView().showLineChart(type);
            for (HealthyModel lc : model) {
                // Taps stay enabled while dragging and scaling are turned off, so the chart stays
                // fixed.
                lc.getMlineChart().setTouchEnabled(true);
                lc.getMlineChart().setDragEnabled(false);
                lc.getMlineChart().setScaleEnabled(false);
                lc.getMlineChart().setPinchZoom(true);
                lc.getMlineChart().getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                lc.getMlineChart().getXAxis().setGridColor(Color.WHITE);
                lc.getMlineChart().getXAxis().setTextColor(Color.WHITE);
                lc.getMlineChart().getAxisLeft().setGridColor(Color.WHITE);
                lc.getMlineChart().getAxisLeft().setTextColor(Color.WHITE);
                lc.getMlineChart().getAxisRight().setEnabled(false);
                lc.getMlineChart().getAxisLeft().setDrawGridLines(false);
                lc.getMlineChart().getXAxis().setDrawGridLines(false);
                Description description = new Description();
                description.setText("单位：日");
                description.setTextColor(Color.WHITE);
                lc.getMlineChart().setDescription(description);
                Legend mLegend = lc.getMlineChart().getLegend();
                mLegend.setForm(Legend.LegendForm.CIRCLE);
                mLegend.setFormSize(6f);
                mLegend.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
                mLegend.setTextColor(Color.WHITE);
                // The formatter maps each x index to its date label from xData.
                MyXFormatter xAxisFormatter = new MyXFormatter(lc.getxData());
                XAxis xAxis = lc.getMlineChart().getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                // One label per reading, so each point gets its own date.
                xAxis.setLabelCount(lc.getxData().size());
                xAxis.setValueFormatter(xAxisFormatter);
                ArrayList<Entry> values = new ArrayList<>();
                // Points are placed at their index, not at their time: three readings give x
                // values 0, 1 and 2, labelled by xData[0..2]; yData must be at least as long as
                // xData, which the parser guarantees by filling both in the same loop.
                for (int i = 0; i < lc.getxData().size(); i++) {
                    values.add(new Entry(i, lc.getyData().get(i)));
                }
                LineDataSet set1 = new LineDataSet(values, lc.getTip());
                set1.setDrawIcons(false);
                set1.enableDashedLine(10f, 5f, 0f);
                set1.enableDashedHighlightLine(10f, 5f, 0f);
                set1.setColor(Color.WHITE);
                set1.setCircleColor(Color.WHITE);
                set1.setLineWidth(2f);
                set1.setCircleRadius(6f);
                set1.setDrawCircleHole(false);
                set1.setValueTextSize(9f);
                set1.setValueTextColor(Color.WHITE);
                set1.setDrawFilled(false);
                set1.setFormLineWidth(1f);
                set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
                set1.setFormSize(15.f);
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                LineData data = new LineData(dataSets);
                lc.getMlineChart().setData(data);
                // The animation lasts 5 s, but hideLoadingTask hides loading after 1 s. One hide is
                // posted per chart.
                lc.getMlineChart().animateXY(5000, 5000);
                hideLoadingHandler.postDelayed(hideLoadingTask, 1000);
            }
        }
    }

    /**
     * Fetches the roles of the given family off the main thread, then fills listRoles and, on the
     * first load, selects a role and starts the health fetch.
     */
    class GetRoleTask extends AsyncTask {
        private int familyId;

        public GetRoleTask(int familyId) {
            this.familyId = familyId;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The result is either the text SERVER_EXCEPTION for a failed request or JSON text, as
            // onPostExecute handles it.
            return NetManager.getNetManager().getFamilyRoles(familyId);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The activity may have been closed while the request ran; with no view, the result is
            // dropped.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                Log.d("health", "onPostExecute: " + result);
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    // Cleared before parsing, so an error part way through leaves only the roles
                    // parsed so far.
                    listRoles.clear();
                    try {
                        JSONObject jsonRoot = new JSONObject(result);
                        // Expects an object with a "role" array whose items carry "id" and
                        // "role_name".
                        JSONArray roles = jsonRoot.getJSONArray("role");
                        for (int i = 0; i < roles.length(); i++) {
                            JSONObject role = roles.getJSONObject(i);
                            RoleModel roleModel = new RoleModel(role.getInt("id"), role.getString("role_name"));
                            listRoles.add(roleModel);
                        }
                        if (listRoles.size() > 0) {
                            // Only the first load builds the adapter, selects role 0 and fetches;
                            // on later loads the adapter exists, so listRoles is refilled in place
                            // without a selection or a fetch.
                            if (roleAdapter == null) {
                                listRoles.get(0).setIscheck(true);
                                roleid = listRoles.get(0).id;
                                // Starts every first load on weight readings.
                                type = 1;
                                roleAdapter = new RoleAdapter(getView(), listRoles);
                                getView().setAdapter(roleAdapter);
                                getView().hideEmptyRoles();
                                new getHealthData().execute();
                            }
                        } else {
                            getView().showEmptyRoles();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    /**
     * Fetches the selected role's readings of the current type and turns them into grid cells and
     * chart models before calling setData.
     */
    class getHealthData extends AsyncTask {
        /**
         * Type this task fetched, kept so a stale result can be told apart in onPostExecute.
         */
        private int fetchType;

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Log.d("health", "onPostExecute: " + type);
            // Captured when the background work starts; if the user switches type before the
            // result arrives, it is dropped: a weight fetch (1) still running when the user taps
            // blood pressure (type becomes 3) finds 1 != 3 and does nothing.
            fetchType = type;
            return NetManager.getNetManager().getHealth(roleid, fetchType);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Since fetchType equals type past this check, the switch on type below uses the type
            // that was actually fetched.
            if (getView() != null && fetchType == type) {
                try {
                    getView().hideLoading();
                    String result = o.toString();
                    Log.d("health", "onPostExecute: " + result);
                    // Both lists are cleared before parsing, so after an error both stay empty and
                    // the grid shows no cells.
                    GridDatas.clear();
                    ArrayList<String> xData = new ArrayList<>();
                    ArrayList<Float> yData = new ArrayList<>();
                    ArrayList<Float> yData1 = new ArrayList<>();
                    ArrayList<Float> yData2 = new ArrayList<>();
                    ArrayList<Float> yData3 = new ArrayList<>();
                    ArrayList<ArrayList<Float>> yDatas = new ArrayList<>();
                    // Short month/day labels are for the chart axis; the full date and time are
                    // for the grid cells.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                    SimpleDateFormat sdf_1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
                    hmodelList.clear();
                    // A body of "SERVER_EXCEPTION" only shows a toast. Anything else must be JSON
                    // with a "healthy" array, or the JSONException ends in the empty view and a
                    // toast.
                    if (result.equals("SERVER_EXCEPTION")) {
                        getView().showToast(R.string.internet_exception);
                    } else {
                        JSONObject json = new JSONObject(result);
                        JSONArray ja = json.getJSONArray("healthy");
                        // An unknown type matches no case, leaving GridDatas and hmodelList empty
                        // and the view unchanged.
                        switch (type) {
                            case 1:
                                HealthyModel healthmodel = new HealthyModel();
                                GridDatas.add("体重(kg)");
                                GridDatas.add("时间(日)");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject js = ja.getJSONObject(i);
                                    // The time is in seconds and is multiplied by 1000 for
                                    // milliseconds. Only a leading zero of the month is dropped,
                                    // e.g. "03/07" becomes "3/07".
                                    String d1 = sdf.format(new Long(js.getString("time")) * 1000);
                                    if (d1.startsWith("0")) {
                                        d1 = d1.substring(1, d1.length());
                                    }
                                    xData.add(d1);
                                    yData.add(Float.valueOf(js.getString("weight")));
                                    // Each reading adds value then time, two cells that match the
                                    // two headers above.
                                    GridDatas.add(js.getString("weight"));
                                    GridDatas.add(sdf_1.format(new Long(js.getString("time")) * 1000));
                                }
                                // With no readings, the empty view is shown and setData is not
                                // called, so the charts keep whatever they last drew.
                                if (ja.length() > 0) {
                                    healthmodel.setxData(xData);
                                    healthmodel.setyData(yData);
                                    healthmodel.setTip("体重变化图(单位：KG)");
                                    // A single-series type draws on the first chart.
                                    healthmodel.setMlineChart(mlineChart.get(0));
                                    hmodelList.add(healthmodel);
                                    setData(hmodelList);
                                    getView().hideEmpty();
                                } else {
                                    getView().hideLoading();
                                    getView().showEmpty();
                                }
                                break;

                            case 2:
                                HealthyModel healthmodel1 = new HealthyModel();
                                GridDatas.add("耳温(℃)");
                                GridDatas.add("时间(日)");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject js = ja.getJSONObject(i);
                                    String d1 = sdf.format(new Long(js.getString("time")) * 1000);
                                    if (d1.startsWith("0")) {
                                        d1 = d1.substring(1, d1.length());
                                    }
                                    xData.add(d1);
                                    yData.add(Float.valueOf(js.getString("ear_temperature")));
                                    GridDatas.add(js.getString("ear_temperature"));
                                    GridDatas.add(sdf_1.format(new Long(js.getString("time")) * 1000));
                                }
                                if (ja.length() > 0) {
                                    healthmodel1.setxData(xData);
                                    healthmodel1.setyData(yData);
                                    healthmodel1.setTip("耳温变化图(单位：℃)");
                                    healthmodel1.setMlineChart(mlineChart.get(0));
                                    hmodelList.add(healthmodel1);
                                    setData(hmodelList);
                                    getView().hideEmpty();
                                } else {
                                    getView().hideLoading();
                                    getView().showEmpty();
                                }

                                break;

                            // Blood pressure yields three series that share the same date labels:
                            // systolic, diastolic and pulse.
                            case 3:
                                GridDatas.add("收缩压(mmHg)");
                                GridDatas.add("舒张压(mmHg)");
                                GridDatas.add("脉搏(min)");
                                GridDatas.add("时间(日)");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject js = ja.getJSONObject(i);
                                    String d1 = sdf.format(new Long(js.getString("time")) * 1000);
                                    if (d1.startsWith("0")) {
                                        d1 = d1.substring(1, d1.length());
                                    }
                                    xData.add(d1);
                                    yData.add(Float.valueOf(js.getString("height_blood_pressure")));
                                    yData1.add(Float.valueOf(js.getString("low_blood_pressure")));
                                    yData2.add(Float.valueOf(js.getString("pulse")));
                                    GridDatas.add(js.getString("height_blood_pressure"));
                                    GridDatas.add(js.getString("low_blood_pressure"));
                                    GridDatas.add(js.getString("pulse"));
                                    GridDatas.add(sdf_1.format(new Long(js.getString("time")) * 1000));
                                }

                                // yDatas order (systolic, diastolic, pulse) must match the order
                                // of the titles in blood.
                                if (ja.length() > 0) {
                                    yDatas.add(yData);
                                    yDatas.add(yData1);
                                    yDatas.add(yData2);
                                    // Index j selects the series, its chart and its title
                                    // together, so chart j always shows series j.
                                    for (int j = 0; j < 3; j++) {
                                        HealthyModel hsy = new HealthyModel();
                                        hsy.setxData(xData);
                                        hsy.setyData(yDatas.get(j));
                                        hsy.setMlineChart(mlineChart.get(j));
                                        hsy.setTip(blood[j]);
                                        hmodelList.add(hsy);
                                    }
                                    setData(hmodelList);
                                    getView().hideEmpty();
                                } else {
                                    getView().hideLoading();
                                    getView().showEmpty();
                                }
                                break;
                            case 4:
                                HealthyModel healthmodel3 = new HealthyModel();
                                GridDatas.add("血糖(mmol/L)");
                                GridDatas.add("时间(日)");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject js = ja.getJSONObject(i);
                                    String d1 = sdf.format(new Long(js.getString("time")) * 1000);
                                    if (d1.startsWith("0")) {
                                        d1 = d1.substring(1, d1.length());
                                    }
                                    xData.add(d1);
                                    yData.add(Float.valueOf(js.getString("blood_sugar")));
                                    GridDatas.add(js.getString("blood_sugar"));
                                    GridDatas.add(sdf_1.format(new Long(js.getString("time")) * 1000));
                                }
                                if (ja.length() > 0) {
                                    healthmodel3.setxData(xData);
                                    healthmodel3.setyData(yData);
                                    healthmodel3.setTip("血糖变化图(单位：mmol/L)");
                                    healthmodel3.setMlineChart(mlineChart.get(0));
                                    hmodelList.add(healthmodel3);
                                    setData(hmodelList);
                                    getView().hideEmpty();
                                } else {
                                    getView().hideLoading();
                                    getView().showEmpty();
                                }
                                break;

                            // Body composition yields four series plus a time cell, giving five
                            // cells per reading.
                            case 5:
                                GridDatas.add("脂肪率(％)");
                                GridDatas.add("水分率(％)");
                                GridDatas.add("肌肉(kg)");
                                GridDatas.add("内脏脂肪等级(％)");
                                GridDatas.add("时间(日)");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject js = ja.getJSONObject(i);
                                    String d1 = sdf.format(new Long(js.getString("time")) * 1000);
                                    if (d1.startsWith("0")) {
                                        d1 = d1.substring(1, d1.length());
                                    }
                                    xData.add(d1);
                                    yData.add(Float.valueOf(js.getString("fat_rate")));
                                    yData1.add(Float.valueOf(js.getString("water")));
                                    yData2.add(Float.valueOf(js.getString("muscle")));
                                    yData3.add(Float.valueOf(js.getString("visceral")));
                                    GridDatas.add(js.getString("fat_rate"));
                                    GridDatas.add(js.getString("water"));
                                    GridDatas.add(js.getString("muscle"));
                                    GridDatas.add(js.getString("visceral"));
                                    GridDatas.add(sdf_1.format(new Long(js.getString("time")) * 1000));
                                }
                                // yDatas order (fat rate, water, muscle, visceral) must match the
                                // order of the titles in fat.
                                if (ja.length() > 0) {
                                    yDatas.add(yData);
                                    yDatas.add(yData1);
                                    yDatas.add(yData2);
                                    yDatas.add(yData3);
                                    // As in the blood pressure case, index j pairs series, chart
                                    // and title; this needs four charts in mlineChart.
                                    for (int j = 0; j < 4; j++) {
                                        HealthyModel hsy = new HealthyModel();
                                        hsy.setxData(xData);
                                        hsy.setyData(yDatas.get(j));
                                        hsy.setMlineChart(mlineChart.get(j));
                                        hsy.setTip(fat[j]);
                                        hmodelList.add(hsy);
                                    }
                                    setData(hmodelList);
                                    getView().hideEmpty();
                                } else {
                                    getView().hideLoading();
                                    getView().showEmpty();
                                }
                                break;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getView().showEmpty();
                    getView().showToast(R.string.exception);
                }
            }
        }
    }

    /**
     * Chart titles for the three blood pressure series, in the same order as yDatas in case 3.
     */
    private String blood[] = new String[]{"收缩压变化图(单位：mmHg)", "舒张压变化图(单位：mmHg)", "脉搏变化图(单位：min)"};
    /**
     * Chart titles for the four body composition series, in the same order as yDatas in case 5.
     */
    private String fat[] = new String[]{"脂肪率变化图(单位：％)", "水分率变化图(单位：％)", "肌肉率变化图(单位：KG)", "内脏脂肪等级变化图(单位：％)"};
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the presenter.
     */
    Handler mHandler = new Handler();
    /**
     * Shared by every type touch; each postDelayed queues another run, so two quick taps start two
     * fetches, and fetchType then decides which result is shown.
     */
    Runnable fetchHealthData = new Runnable() {
        public void run() {
            new getHealthData().execute();
        }
    };
    Handler hideLoadingHandler = new Handler();
    /**
     * Checks for a view because it runs a second after setData, when the activity may already be
     * gone.
     */
    Runnable hideLoadingTask = new Runnable() {
        public void run() {
            if (getView() != null) {
                getView().hideLoading();
            }
        }
    };

    @Override
    public void changShowGrid(boolean isGrid) {
        this.isGridShow = isGrid;
        setData(hmodelList);
    }
}
