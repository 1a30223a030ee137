/*
 * Builds a title-only list dialog of gateway Wi-Fi networks. The Builder stores the title,
 * adapter, outside-touch setting and item listener. create() makes a new dialog from the shared
 * dialog_m_list layout, hides its button row and forwards row taps to whatever listener the
 * builder holds when the tap happens.
 */
package com.BRIRARO.jishismart.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.GatewayWifiAdapter;

/**
 * The list of Wi-Fi networks a gateway sees; tapping one hands it to the builder's item listener,
 * which may be set after create().
 */
public class GatewayWifiListDialog extends Dialog {

    public GatewayWifiListDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before content is set, which create() does
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private Context context;
        private String title;
        private GatewayWifiAdapter adapter;
        /**
         * Taps outside close the list unless the caller turns that off.
         */
        private boolean canceledOnTouchOutside = true;
        private OnItemClickListener onItemClickListener;

        public interface OnItemClickListener {
            void onItemClick(AdapterView<?> parent, View view, int position, long id);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAdapter(GatewayWifiAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.onItemClickListener = listener;
            return this;
        }

        /**
         * Each call makes a separate dialog; all of them share the builder's adapter and its
         * current listener.
         */
        public GatewayWifiListDialog create() {
            GatewayWifiListDialog dialog = new GatewayWifiListDialog(context);
            dialog.setContentView(R.layout.dialog_m_list);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            ((TextView) dialog.findViewById(R.id.tvMListTitle)).setText(title);
            // The layout's button row is hidden, so a choice is made only by tapping a row.
            dialog.findViewById(R.id.layoutMListButtons).setVisibility(View.GONE);
            ListView lvList = (ListView) dialog.findViewById(R.id.lvMList);
            // A null adapter leaves the list empty.
            lvList.setAdapter(adapter);
            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // read at click time: the caller sets the listener after create()
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            });
            return dialog;
        }
    }
}
