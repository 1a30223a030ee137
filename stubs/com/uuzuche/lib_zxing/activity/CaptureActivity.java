// Stand-in for com.uuzuche.lib_zxing.activity.CaptureActivity (lib_zxing's camera QR scanner screen): the camera is a device, so the "scanned" text is handed in.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Scans the text it is given instead of reading a camera: the intent extra "scan_text", or else the
 * text last put in {@link #scanText} (by a test or run). It finishes at once with RESULT_OK and
 * extras "result_type" (1 scanned, 2 failed: no text to scan) and "result_string" (the text, "" on
 * failure), the shape lib_zxing's callers read.
 */
public class CaptureActivity extends Activity {

    /** What the camera "sees" when the starting intent has no "scan_text" extra. */
    public static volatile String scanText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("scan_text");
        if (text == null) {
            text = scanText;
        }
        Bundle bundle = new Bundle();
        if (text != null) {
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", text);
        } else {
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
        }
        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }
}
