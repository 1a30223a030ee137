/*
 * Covers a health screen with a role list, a grid and line charts. The presenter takes the
 * HealthyModel list, switches grid display on or off and sets up roles from LineChart objects. The
 * view takes a RoleAdapter, a HealthGrideAdapter, an item click listener and a touch listener, and
 * toggles two empty states.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;

import com.BRIRARO.jishismart.adapter.HealthGrideAdapter;
import com.BRIRARO.jishismart.adapter.RoleAdapter;
import com.BRIRARO.jishismart.model.HealthyModel;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;

public interface HealthContract {

    interface View {
        void hideEmptyRoles();

        void showEmptyRoles();

        void showLineChart(int pid);

        void setGridAdapter(HealthGrideAdapter adapter);

        void setItemListern(AdapterView.OnItemClickListener itemListern);

        /**
         * The listener type is fully qualified because the nested interface named View hides
         * android.view.View inside this contract.
         */
        void setOntouchListern(android.view.View.OnTouchListener itemListern);

        void setAdapter(RoleAdapter adapter);

        void hideEmpty();

        void showEmpty();
    }


    interface Presenter {

        void setData(ArrayList<HealthyModel> healthyList);

        void changShowGrid(boolean noGrid);

        void initRoles(ArrayList<LineChart> lineCharData);
    }
}
