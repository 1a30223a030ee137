// Stand-in for com.lsemtmf.genersdk.tools.commen.ToastTools (a vendor SDK's toast helper): only what the app calls.
package com.lsemtmf.genersdk.tools.commen;

import android.content.Context;
import android.widget.Toast;

public class ToastTools {

    /**
     * Shows text in a short toast.
     */
    public static void short_Toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
