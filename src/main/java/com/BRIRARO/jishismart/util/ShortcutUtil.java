/*
 * Checks whether the home screen already holds a shortcut with a given title by querying the
 * launcher's settings content provider. isShortCutExist asks getUriFromLauncher for a provider
 * Uri. That method finds the default home app's package, then looks for a provider whose read or
 * write permission is that launcher's READ_SETTINGS permission and whose authority looks like a
 * launcher settings authority. If none is found, it falls back to common launcher permission names
 * and to fixed Uris for particular launchers or devices. The query matches rows by title and
 * counts a row only if its intent column is non-empty.
 */
package com.BRIRARO.jishismart.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;

public class ShortcutUtil {
    /**
     * Resolves the activity for the MAIN/HOME intent. Returns an empty string when nothing
     * resolves or when the match is the platform package "android" rather than a launcher.
     */
    public static String getLauncherPackageName(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return  info != null && info.activityInfo != null ?
                (("android".equals(info.activityInfo.packageName)) ? "" : info.activityInfo.packageName) : "";
    }

    /**
     * Tries the generic launcher permission first, then the launcher2 name below API level 19 or
     * the launcher3 name from 19 upward; the result can still be an empty string.
     */
    public static String getAuthorityFromPermissionDefault(Context context) {
        String authority = getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
        if (TextUtils.isEmpty(authority)) {
            if (Build.VERSION.SDK_INT < 19) {
                authority = getAuthorityFromPermission(context, "com.android.launcher2.permission.READ_SETTINGS");
            } else {
                authority = getAuthorityFromPermission(context, "com.android.launcher3.permission.READ_SETTINGS");
            }
        }
        return authority;
    }

    /**
     * Scans the providers of every installed package and returns the first authority that has the
     * given permission as its read or write permission and matches the settings pattern. An empty
     * permission, no match, or any exception gives an empty string.
     */
    public static String getAuthorityFromPermission(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return "";
        } else {
            try {
                List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
                if (packageInfos == null) {
                    return "";
                }
                for (PackageInfo packageInfo : packageInfos) {
                    ProviderInfo[] providers = packageInfo.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                                String auth = provider.authority;
                                // Pattern.matches needs the whole authority to match:
                                // "com.android.launcher3.settings" passes because one optional
                                // character may follow "launcher", while
                                // "com.android.launcher.favorites" fails.
                                String patternStr = "(.)*\\.launcher(.)?\\.settings";
                                boolean matches = Pattern.matches(patternStr, auth);
                                if (matches) {
                                    return auth;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Returns true only when a row titled sAppname has a non-empty intent column; a null Uri, no
     * rows, or any query error all give false.
     */
    public static boolean isShortCutExist(Context context, String sAppname) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = getUriFromLauncher(context);
        Log.d("shortcututil", "requestShortCut: uri===" + uri );
        if (uri != null ) {
            try {
                // sAppname is bound as a selection argument, so its text is compared as a literal
                // title value.
                Cursor c = cr.query(uri, new String[] {"title", "intent"}, "title=? ",
                        new String[] {sAppname}, null);
                if (c != null && c.getCount() > 0) {
                    Log.e("shortcututil", "c != null && c.getCount() > 0");
                    while (c.moveToNext()) {
                        String intent = c.getString(c.getColumnIndex("intent"));
                        if (!TextUtils.isEmpty(intent)) {
                            // Closed here because the early return skips the close step below.
                            c.close();
                            return true;
                        }
                    }
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                String message = e.getMessage();
                // A message mentioning READ_SETTINGS is logged as a missing permission and
                // anything else as unknown; both paths fall through to return false.
                if (message != null && message.contains("READ_SETTINGS")) {
                    Log.d("shortcututil", "NOPERMISSIONS");
                } else {
                    Log.d("shortcututil", "UNKNOWN");
                }
                e.printStackTrace();
            }
        }else{
            Log.d("shortcututil", "UNKNOWN");
        }
        return false;
    }

    /**
     * 获取桌面应用的Uri
     *
     * @param context 上下文
     * @return 返回Uri
     */
    private static Uri getUriFromLauncher(Context context) {
        Uri uri;
        StringBuilder uriStr = new StringBuilder();
        // The launcher package decides the Uri. One specific launcher package gets a fixed Uri.
        // For any other package, the authority is looked up from that package's own READ_SETTINGS
        // permission, then from the default permission names.
        String packageName = getLauncherPackageName(context);
        if ("com.nd.android.pandahome2".equals(packageName)) {
            uri = Uri.parse("content://com.nd.android.launcher2.settings/com.nd.hilauncherdev/favorites?notify=true");
        } else {
            String authority = getAuthorityFromPermission(context, packageName + ".permission.READ_SETTINGS");
            if (TextUtils.isEmpty(authority)) {
                authority = getAuthorityFromPermissionDefault(context);
            }
            if (!TextUtils.isEmpty(authority)) {
                uriStr.append("content://");
                uriStr.append(authority);
                if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
                    uriStr.append("/singledesktopitems?notify=true");
                } else {
                    uriStr.append("/favorites?notify=true");
                }
                uri = Uri.parse(uriStr.toString());
            } else if ("qiku".equalsIgnoreCase(Build.MANUFACTURER)) {
                uri = Uri.parse("content://com.yulong.android.launcher3.compound/compoundworkspace?notify=false");
            } else {
                uri = null;
            }
        }
        return uri;
    }
}
