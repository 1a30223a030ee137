package com.BRIRARO.jishismart.view.Fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.BRIRARO.jishismart.R;

/**
 * 商城 tab of the main screen: the store's web page from the cloud, opened in a WebView that
 * keeps the links it follows; a spinner shows while a page loads.
 */
public class StoreFragment extends Fragment {

    private WebView wvStore;

    /** the store page lives on the cloud server (setting "jishismart.api") */
    private static String storeUrl() {
        return System.getProperty("jishismart.api", "http://smarthome.example/") + "store";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        wvStore = (WebView) view.findViewById(R.id.wvStore);
        final ProgressBar pbStore = (ProgressBar) view.findViewById(R.id.pbStore);
        wvStore.getSettings().setJavaScriptEnabled(true);
        wvStore.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbStore.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbStore.setVisibility(View.GONE);
            }
        });
        wvStore.loadUrl(storeUrl());
        return view;
    }

    @Override
    public void onDestroyView() {
        wvStore.destroy();
        super.onDestroyView();
    }
}
