/*
 * Bridge object for a WebView page: script code can call closeActivity, which finishes the
 * HelpActivity passed to the constructor.
 */
package com.BRIRARO.jishismart.util;

import android.webkit.JavascriptInterface;

import com.BRIRARO.jishismart.view.Activity.HelpActivity;

public class JavaScriptObject {
    private HelpActivity mContxt;

    public JavaScriptObject(HelpActivity context) {
        this.mContxt = context;
    }

    @JavascriptInterface
    public void closeActivity(){
        mContxt.finish();
    }
}
