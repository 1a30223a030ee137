/*
 * Loads the page once in onCreate and exposes a JavaScriptObject to it under the name jsObject, so
 * page script can call back into the activity. onDestroy detaches that bridge and destroys the
 * WebView before the activity itself is torn down.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.JavaScriptObject;

/**
 * 使用说明: shows the help page shipped in assets (help.html) in a WebView. The page's own back
 * link calls jsObject.closeActivity(), which finishes this screen; the back key first goes back
 * within the page's history.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private static final String HELP_PAGE = "file:///android_asset/help.html";

    private WebView wvHelp;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        wvHelp = (WebView) findViewById(R.id.wvHelp);
        WebSettings settings = wvHelp.getSettings();
        // Needed for the page's own script, including its calls to jsObject.
        settings.setJavaScriptEnabled(true);
        // With a plain WebViewClient, links open inside this WebView rather than in an external
        // browser, which gives the back key a history to walk.
        wvHelp.setWebViewClient(new WebViewClient());
        wvHelp.addJavascriptInterface(new JavaScriptObject(this), "jsObject");
        wvHelp.loadUrl(HELP_PAGE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when no page history is left does the back key reach the default handling and close
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && wvHelp.canGoBack()) {
            wvHelp.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        wvHelp.removeJavascriptInterface("jsObject");
        wvHelp.destroy();
        super.onDestroy();
    }
}
