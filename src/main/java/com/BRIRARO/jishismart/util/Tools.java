/*
 * Static helpers and `Tools` instance methods for an Android app. They cover input checks, unit
 * and time formatting, pinyin comparison, WiFi queries, file and Bitmap conversion, compression,
 * hex-to-GB2312 decoding and parsing of door-lock records. Most methods are instance methods, and
 * `isEmail` and `isSimplePass` read instance pattern fields, so callers need a `Tools` object.
 * Only `checkNotNull`, `convertByte`, `writeFile` and `readFile` are static. The lock-record
 * parsers `getDoorByRecord` and `getNameByRecord` build on `getProbableTime` and `gb2312ToWord`,
 * and the compression methods come in matching pairs.
 */
package com.BRIRARO.jishismart.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.DoorModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.WifiModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipInputStream;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.compile;

/*
 * 描述相关工具类
 * */
public class Tools {

    String emailRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";


    /**
     * Returns the argument unchanged so the check can be used inline in an assignment or a call
     * chain. A null argument throws a `NullPointerException` with no message.
     */
    public static <T> T checkNotNull(T reference)
            throws NullPointerException {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * 功能:判断输入字符串是否为邮箱格式
     * 参数：String str 输入的相关字符串
     * 返回：boolean 判断结果,true为邮箱，false为非邮箱
     */
    public boolean isEmail(String str) {
        Pattern pattern = compile(emailRegex, CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * 功能:dp转化为px
     * 参数：Context context - 上下文
     * 参数：int dp - dp大小
     * 返回：int - 对应的px大小
     */
    public int dp2px(Context context, int dp) {
        // `applyDimension` multiplies by the display density and the cast truncates: 10 dp at
        // density 2.75 is 27.5, which becomes 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 功能:px转化为dp
     * 参数：Context context - 上下文
     * 参数：float px - px大小
     * 返回：int - 对应的dp大小
     */
    public int px2dp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest integer instead of truncating: 27 px at
        // density 2.75 is 9.818, plus 0.5 is 10.318, which becomes 10.
        return (int) (px / scale + 0.5f);
    }

    /**
     * 功能:判断输入的字符串是否为纯数字
     * 参数：String str 输入的相关字符串
     * 返回：boolean 判断结果,true为纯数字，false为非纯数字
     */
    public boolean isNumeric(String str) {
        // The star lets the empty string match, so "" counts as numeric. Signs, decimal points or
        // spaces make it false, as with "-1" or "1.5".
        Pattern pattern = compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * 功能:获取汉字首个的汉语拼音的首字母
     * 参数：String str 相关汉字字符串
     * 返回：String 输入的汉字首个的汉语拼音的首字母
     */
    public String getPinYinHeadChar(String str) {
        String convert = "";
        // Only the first character is read. An empty string throws
        // `StringIndexOutOfBoundsException`.
        char word = str.charAt(0);
        // pinyin4j returns null for characters that are not Han characters, and that case falls
        // back to the upper-cased character itself. For a character with several readings the
        // first is taken; a reading such as "zhang1" yields "Z".
        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
        if (pinyinArray != null) {
            convert += String.valueOf(pinyinArray[0].charAt(0)).toUpperCase();
        } else {
            convert += String.valueOf(word).toUpperCase();
        }
        return convert;
    }

    /**
     * 功能:判断两个汉字或者字符串每个字的汉语拼音首字母是否相同
     * 参数：String str1 相关汉字字符串1
     * 参数：String str2 相关汉字字符串2
     * 返回：boolean true为各字的首字母相同，false为不同
     */
    public boolean isSamePinYinHeadChar(String str1, String str2) {
        String pinyin1 = "";
        String pinyin2 = "";

        // Each character is converted on its own, so the result holds one capital per character.
        // "北京" and "不急" both give "BJ" and are reported as the same.
        for (int i = 0; i < str1.length(); i++) {
            pinyin1 += getPinYinHeadChar(String.valueOf(str1.charAt(i)));
        }
        for (int i = 0; i < str2.length(); i++) {
            pinyin2 += getPinYinHeadChar(String.valueOf(str2.charAt(i)));
        }

        // An empty input on either side gives false, even when both inputs are empty.
        if (!"".equals(pinyin1) && !"".equals(pinyin2)) {
            return pinyin1.equals(pinyin2);
        } else {
            return false;
        }

    }

    /**
     * 功能:判断两个汉字或者字符串的汉语拼音是否相同
     * 参数：String str1 相关汉字字符串1
     * 参数：String str2 相关汉字字符串2
     * 返回：boolean 返回字符串的汉语拼音是否相同，true为相同，false为不相同
     */
    public boolean isSamePinYin(String str1, String str2) {
        String pinyin1 = getPinYin(str1);
        String pinyin2 = getPinYin(str2);

        // The length check compares the character counts of the inputs, not of the pinyin. So "北京"
        // against "beijing" is false even though both convert to "beijing".
        if (str1.length() == str2.length() && !"".equals(pinyin1) && !"".equals(pinyin2)) {
            return pinyin2.equals(pinyin1);
        } else {
            return false;
        }

    }

    /**
     * Builds the toneless pinyin for each Han character (first reading, tone digits stripped, so
     * "shi4" becomes "shi") and copies other characters as they are. No separator is inserted, so
     * character boundaries are lost in the result.
     */
    private String getPinYin(String str) {
        String convert = "";
        for (int j = 0; j < str.length(); j++) {
            char word = str.charAt(j);

            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
            if (pinyinArray != null) {
                convert += pinyinArray[0].replaceAll("[0123456789]", "");
            } else {
                convert += String.valueOf(word);
            }
        }
        return convert;
    }

    /**
     * 功能:禁止在edittext中输入特殊字符
     * 参数：BaseActivity baseActivity 所在的Activity
     * 参数：EditText editText EditText控件
     * 返回：无
     */
    public void setEditTextInhibitInputSpeChat(final BaseActivity baseActivity, EditText editText) {
        InputFilter filter = new InputFilter() {
            // Allowed characters are ASCII letters, digits, Han characters from U+4E00 to U+9FA5,
            // space and underscore. `find()` flags the text as soon as any other character
            // appears.
            Pattern pattern = compile("[^a-zA-Z0-9\\u4E00-\\u9FA5 _]");

            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Only the incoming source text is tested. A paste with one disallowed character
                // is therefore rejected in full, and a toast is shown.
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) {
                    baseActivity.showToast((R.string.input_not_correct));
                    // Per the `InputFilter` contract, returning "" drops the inserted text and
                    // returning null accepts it unchanged.
                    return "";
                }
                return null;
            }
        };

        // Existing filters, such as a length limit, are copied into an array one slot larger and
        // the new filter goes last, so the earlier ones stay active. Every call appends another
        // filter.
        InputFilter[] sourceInputFilter = editText.getFilters();
        InputFilter[] editTextFilters = new InputFilter[editText.getFilters().length + 1];
        int i = 0;
        while (i < sourceInputFilter.length) {
            editTextFilters[i] = sourceInputFilter[i];
            i++;
        }
        editTextFilters[editTextFilters.length - 1] = filter;
        editText.setFilters(editTextFilters);
    }

    /**
     * 功能:获取时间区间
     * 参数：long time unix时间戳
     * 返回：String 相关显示
     */
    public String getProbableTime(long time) {
        // The argument is in seconds and is scaled to milliseconds for `SimpleDateFormat`. The
        // default locale and time zone decide the calendar fields.
        time *= 1000;
        String probableTime;
        Date now = new Date();
        int nowy, nowM, nowd, timey, timeM, timed;
        // Year, month and day of month are compared as numbers one level at a time, and the hour
        // is not considered. So 23:59 on the previous day is still "昨天".
        SimpleDateFormat formaty = new SimpleDateFormat("yyyy");
        nowy = Integer.parseInt(formaty.format(now));
        timey = Integer.parseInt(formaty.format(time));

        if (nowy == timey) {
            SimpleDateFormat formatM = new SimpleDateFormat("MM");
            nowM = Integer.parseInt(formatM.format(now));
            timeM = Integer.parseInt(formatM.format(time));
            if (nowM == timeM) {
                SimpleDateFormat formatd = new SimpleDateFormat("dd");
                nowd = Integer.parseInt(formatd.format(now));
                timed = Integer.parseInt(formatd.format(time));
                SimpleDateFormat formatH = new SimpleDateFormat("HH:mm");

                // The case is the day-of-month difference within the same month. An event on day 5
                // viewed on day 12 gives 7 and "7天前"; 0, 1 and 2 get a label plus the HH:mm time.
                switch (nowd - timed) {
                    case 0:
                        probableTime = "今天" + formatH.format(time);
                        break;
                    case 1:
                        probableTime = "昨天" + formatH.format(time);
                        break;
                    case 2:
                        probableTime = "前天" + formatH.format(time);
                        break;
                    default:
                        probableTime = Integer.toString(nowd - timed) + "天前";
                        break;
                }
            } else {
                // Within one year only the month difference counts. An event in month 1 viewed in
                // month 3 gives "2个月前" whatever the days are. A later month than now gives "很早之前".
                if (nowM > timeM) {
                    probableTime = Integer.toString(nowM - timeM) + "个月前";
                } else {
                    probableTime = "很早之前";
                }
            }

        } else {
            // Across years only the year difference counts, so an event in the last month of one
            // year viewed in the first month of the next gives "1年前". A year later than now gives
            // "很早之前".
            if (nowy > timey) {
                probableTime = Integer.toString(nowy - timey) + "年前";
            } else {
                probableTime = "很早之前";
            }
        }
        return probableTime;
    }

    /**
     * 功能:得到百分比
     * 参数：int max int - 最大值
     * 参数：int now int - 当前值
     * 返回：String 相关显示
     */
    public String getPercent(int max, int now) {
        // A zero max or zero now returns "0%" before any division happens.
        if (max == 0 || now == 0) return "0%";
        // The percent instance uses the default locale and shows whole percents unless told
        // otherwise. For example, now 1 with max 3 is 0.333, formatted as "33%" in an English
        // locale.
        NumberFormat nt = NumberFormat.getPercentInstance();
        nt.setMinimumFractionDigits(0);
        return nt.format((float) now / max);
    }

    /**
     * 功能:判断值是否为100
     * 参数：int max int - 最大值
     * 参数：int now int - 当前值
     * 返回：boolean 相关判断
     */
    public boolean is100Percent(int max, int now) {
        // The float ratio must equal exactly 1, so only now equal to max returns true. Max 0 gives
        // Infinity or NaN, and either compares as false.
        return (float) now / max == 1;
    }

    /**
     * 功能:判断手机当前是否通过wifi联网
     * 参数：Context context 上下文
     * 返回：boolean 相关判断
     */
    public boolean isWIFIConnect(Context context) {
        //获取手机所有连接管理对象（包括wifi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取NetworkInfo对象
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        //判断NetworkInfo对象是否为空且为wifi类型
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return true;
        else
            return false;
    }

    /**
     * 功能:判断手机wifi是否连接至5G无线网络
     * 参数：Context context 上下文
     * 返回：boolean 相关判断
     */
    public boolean is5GWIFI(Context context) {
        // `getSSID` wraps a readable network name in double quotes. The quotes are stripped before
        // comparing with scan results, which hold the bare name.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //获取当前wifi名称
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String tempSsidString = wifiInfo.getSSID();
        String wifiSsid = tempSsidString.replace("\"", "");
        String frequency = null;
        // The length test is applied to the quoted form, so a name that is only a pair of quotes
        // skips the scan lookup.
        if (tempSsidString != null && tempSsidString.length() > 2) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Only the first scan entry with a matching name is used. If one name is broadcast on
            // both bands, the result depends on scan order.
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(wifiSsid)) {
                    frequency = String.valueOf(scanResult.frequency);
                    break;
                }

            }
        }
        // Frequency is in MHz, so the leading digit tells the band: 5180 gives true and 2437 gives
        // false. No matching entry leaves frequency null, which returns false.
        return frequency != null && frequency.length() > 0 && frequency.charAt(0) == '5';
    }

    /**
     * 功能:判断wifi是否连接至5G无线网络
     * 参数：Context context 上下文
     * 参数：String ssid wifi的名称
     * 返回：boolean 相关判断
     */
    public boolean is5GWIFI(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //去掉wifi名称中的引号
        String tempSsidString = ssid;
        // Same lookup as the one-argument overload, but the name comes from the caller and may
        // arrive with or without the surrounding quotes.
        String wifiSsid = tempSsidString.replace("\"", "");
        String frequency = null;
        if (tempSsidString != null && tempSsidString.length() > 2) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(wifiSsid)) {
                    frequency = String.valueOf(scanResult.frequency);
                    break;
                }

            }
        }
        return frequency != null && frequency.length() > 0 && frequency.charAt(0) == '5';
    }

    /**
     * 功能:获取当前手机的WIFI信息
     * 参数：Context context 上下文
     * 返回：当前手机的WIFI
     */
    public WifiInfo getCurWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns null when the WiFi service is unavailable. Otherwise it returns the manager's
        // current connection info.
        if (wifiManager == null) {
            return null;
        }
        return wifiManager.getConnectionInfo();
    }

    /**
     * 功能:bitmap和string的转化
     * 参数：String str - string形式的bitmap
     * 返回：Bitmap - bitmap形式的String
     */
    public Bitmap convertString(String str) {
        Bitmap bit = null;
        ByteArrayInputStream bais = null;
        try {
            // Malformed Base64 throws `IllegalArgumentException`, which is caught, so the method
            // returns null.
            byte[] bitmapArray = Base64.decode(str, Base64.DEFAULT);
            bais = new ByteArrayInputStream(bitmapArray);
            // `decodeStream` returns null when the bytes are not a decodable image. A null result
            // can therefore mean either bad Base64 or bad image data.
            bit = BitmapFactory.decodeStream(bais);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return bit;
    }

    /**
     * 功能:bitmap和byte数组的转化
     * 参数：Bitmap bitmap - 相关bitmap
     * 返回：byte[] - byte形式的bitmap
     */
    public static byte[] convertByte(Bitmap bitmap) {
        // 初始化一个流对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 把bitmap以80%质量压缩 到 output对象里
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        // JPEG at quality 80 discards any alpha channel and is lossy. Decoding the result gives an
        // approximation of the original Bitmap.
        byte[] bitmapByte = baos.toByteArray();

        if (baos != null) {
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return bitmapByte;
    }

    /**
     * 功能:写入文件
     * 参数：Context - 上下文
     * 参数：String fileName - 写入的文件名
     * 参数：String writestr - 写入的内容
     * 返回：无
     */
    public static void writeFile(Context context, String fileName, String writestr) {
        try {
            // `MODE_PRIVATE` replaces any existing file of this name in the app's internal files
            // directory. Failures are only printed.
            FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // `getBytes` uses the platform default charset while `readFile` decodes as UTF-8.
            // Android's default is UTF-8, so the pair round-trips there.
            byte[] bytes = writestr.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能:读取文件
     * 参数：Context - 上下文
     * 参数：String fileName - 读取的文件名
     * 返回：String - 读取的内容
     */
    public static String readFile(Context context, String fileName) {
        // Any failure, including a missing file, returns the empty string, which cannot be told
        // apart from an empty file.
        String res = "";
        try {
            FileInputStream fin = context.openFileInput(fileName);
            // `available()` is used as the file size, and the buffer is filled with one `read`
            // call.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 功能:获取URI的真实路径
     * 参数：context 上下文
     * 参数：Uri contentUri 相关uri
     * 返回：string 真实路径
     */
    public String getRealFilePathFromUri(Context context, Uri contentUri) {
        // A null Uri returns null at once.
        if (null == contentUri) return null;
        String uriScheme = contentUri.getScheme();
        String realPath = null;
        // A Uri with no scheme is treated as a plain path, like a file Uri.
        if (uriScheme == null)
            realPath = contentUri.getPath();

        else {
            if (ContentResolver.SCHEME_FILE.equals(uriScheme)) {
                realPath = contentUri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(uriScheme)) {
                // For content Uris the MediaStore DATA column is queried. No row or no such column
                // leaves the result null, and any other scheme such as http also returns null.
                Cursor cursor = context.getContentResolver().query(
                        contentUri,
                        new String[]{MediaStore.Images.ImageColumns.DATA},
                        null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            realPath = cursor.getString(index);
                        }
                    }
                    // The cursor is closed whenever the query returned one, whether or not a path
                    // was found.
                    cursor.close();
                }
            }
        }
        return realPath;
    }

    /**
     * 功能:zip压缩
     * 参数：String str 相关压缩字符串
     * 返回：byte[] 相关结果值
     */
    public byte[] getZipCompress(String str) {
        byte[] output = null;
        try {

            // Produces zlib-wrapped deflate data at level 8 on the 0 to 9 scale.
            // `getZipUncompress` reverses it.
            byte[] input = str.getBytes("utf-8");

            ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);

            Deflater compressor = new Deflater();
            compressor.setLevel(8);
            compressor.setInput(input, 0, input.length);
            compressor.finish();

            // Each `deflate` call fills at most 1024 bytes, so after `finish()` the loop repeats
            // until `finished()` reports true. Only `count` bytes of each pass are copied.
            byte[] buf = new byte[1024];
            while (!compressor.finished()) {
                int count = compressor.deflate(buf);
                baos.write(buf, 0, count);
            }

            // `end()` frees the Deflater's native memory, which is not released until this call.
            compressor.end();
            output = baos.toByteArray();

            baos.close();

        } catch (Exception e) {

            // Any failure returns null.
            e.printStackTrace();

        }

        return output;

    }

    /**
     * 功能:zip解压
     * 参数：byte input[] 相关解压数组
     * 返回：String 相关结果值
     */
    public String getZipUncompress(byte input[]) throws IOException {

        String rlt = null;

        // `input.length` only sets the starting capacity; the output stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);

        Inflater decompressor = new Inflater();

        try {
            // Expects the zlib stream that `getZipCompress` produces. Data in another format
            // raises `DataFormatException`, which is caught, so the method returns null.
            decompressor.setInput(input);
            byte[] buf = new byte[1024];

            while (!decompressor.finished()) {
                int count = decompressor.inflate(buf);
                baos.write(buf, 0, count);
            }

            byte[] output = baos.toByteArray();

            baos.close();

            rlt = new String(output, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return rlt;
        } finally {
            // The finally block ends the Inflater on both the success and the failure path,
            // freeing its native memory.
            decompressor.end();
        }

        return rlt;

    }


    /**
     * 功能:v2版本zip解压
     * 参数：byte data[] 相关解压数组
     * 返回：String 相关结果值
     */
    public String decompressForZip(byte[] data) {
        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            //解压的实现类
            ZipInputStream zin = new ZipInputStream(in);
            // `getNextEntry` positions the stream at the first archive entry. The loop reads until
            // that entry ends, so any later entries are ignored.
            zin.getNextEntry();

            //读取内容的字节长度
            int n = 0;
            //一直读，直到没有数据为止
            while ((n = zin.read(buffer, 0, buffer.length)) > 0)
                //把内容写入
                out.write(buffer, 0, n);
            //关闭流
            zin.close();
            in.close();
            out.close();
            // The collected bytes are decoded as UTF-8. An `IOException` anywhere returns null.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 功能:gzip压缩
     * 参数：String str 相关压缩字符串
     * 返回：String 相关结果值
     */
    public String compressWithGZip(String str) throws IOException {

        // A null or empty string is returned unchanged without compression.
        if (str != null && str.length() != 0) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            GZIPOutputStream gzip = new GZIPOutputStream(out);

            gzip.write(str.getBytes("utf-8"));

            // `close()` flushes the deflater and writes the gzip trailer, so the buffer is
            // complete only after this call.
            gzip.close();

            // The compressed bytes are turned into a String by decoding them as UTF-8.
            return out.toString("utf-8");

        }

        return str;

    }

    /**
     * 功能:gzip解压
     * 参数：byte input[] 相关解压数组
     * 返回：String 相关结果值
     */
    public String uncompressWithGZip(byte input[]) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ByteArrayInputStream in = new ByteArrayInputStream(input);

        // `GZIPInputStream` reads the gzip header in its constructor. Input without a valid header
        // throws a `ZipException`, an `IOException`, here.
        GZIPInputStream gunzip = new GZIPInputStream(in);

        byte[] buffer = new byte[256];

        int n;

        // `read` returns -1 at the end of the data. A return of 0 keeps the loop going.
        while ((n = gunzip.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }

        return out.toString("utf-8");

    }

    /**
     * 功能:十六进制(gb2312编码)转化为汉字
     * 参数：String hex 相关十六进制字符串
     * 返回：String 相关结果值
     */
    public String gb2312ToWord(final String hex) throws Exception {
        String result = "";
        // Two hex digits make one byte, and a trailing odd digit is ignored. "B0A1" gives bytes
        // 0xB0 and 0xA1, which are then decoded as GB2312.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each digit is parsed separately so the value stays within 0 to 15 and fits a signed
            // byte. A character that is not a hex digit throws `NumberFormatException`.
            byte temp = Byte.parseByte(hex.substring(2 * i, 2 * i + 1), 16);
            byte temp2 = Byte.parseByte(hex.substring(2 * i + 1, 2 * i + 2), 16);
            // The first digit becomes the high nibble: 0xB and 0x0 combine to 0xB0, stored as the
            // signed byte -80.
            bytes[i] = (byte) (temp << 4 | temp2);
        }

        // An empty or one-digit input yields no bytes, so the result stays "".
        if (bytes.length > 0) {

            result = new String(bytes, "gb2312");
        }
        return result;

    }

    /**
     * 功能:比较去掉点后的版本号数字，位数不同时按10的幂补齐
     * 返回：boolean 当前版本低于新版本时为true
     */
    public boolean needUpdate(String nowVer, String newVer) {
        // Dots are removed and the remaining digits are parsed as one integer. Any other
        // character, as in "1.0-beta", throws `NumberFormatException`.
        int n1 = Integer.parseInt(nowVer.replace(".", ""));
        int n2 = Integer.parseInt(newVer.replace(".", ""));
        int b1 = nowVer.replace(".", "").length();
        int b2 = newVer.replace(".", "").length();

        // When the current version has more digits, the new number is scaled up. "1.2.3" against
        // "1.3" compares 123 with 13×10=130 and returns true.
        int temp = b1 - b2;
        if (temp != 0) {
            // A negative difference multiplies by a fraction, and the compound assignment casts
            // back to int. "1.3" against "1.2.3" compares 13 with 12 (from 12.3) and returns
            // false.
            n2 *= Math.pow(10, temp);
        }

        return n1 < n2;
    }

    /**
     * 功能:判断密码是否过于简单
     * 参数：String data 相关密码字符串
     * 返回：boolean 是否过于简单
     */


    private String WEAK = "^[1-9]\\d*$|^[A-Z]+$|^[a-z]+$|^(.)\\1+$";

    /**
     * Simple means all digits not starting with 0, all uppercase, all lowercase, or one character
     * repeated at least twice. "123456", "abcdef" and "aaaa" are simple; "0123", "Abc123" and ""
     * are not.
     */
    public boolean isSimplePass(String data) {
        return data.matches(WEAK);
    }

    /**
     * 功能:隐藏键盘
     * 参数：Context context - 上下文
     * 参数：View view - focus的view
     * 返回：无
     */
    public void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token. Flag 0 hides the keyboard without extra
        // conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
    }


    /**
     * 功能:判断字符串是否为正确的json
     * 参数：String decodeBase64 - 需要判断的字符串
     * 返回：boolean 返回相关判断
     */
    public boolean isJson(String decodeBase64) {

        boolean isJson = true;

        try {

            // Only a JSON object is accepted. A valid array such as "[1,2]", or a bare value,
            // gives false.
            new JSONObject(decodeBase64);

        } catch (JSONException e) {

            e.printStackTrace();

            isJson = false;

        }

        return isJson;

    }


    /**
     * 功能:获取wifi列表
     * 参数：deviceWIFI - true表示设备，false表示外部
     * 返回：List<WifiModel> 返回相关的wifi列表
     */
    public List<WifiModel> getWifiList(Context context, boolean deviceWIFI) {

        List<WifiModel> wifis = new ArrayList<>();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // `startScan` only requests a scan, and `getScanResults` returns the latest cached
        // results, which may come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> wifiList = wifiManager.getScanResults();
        if (wifiList != null) {
            for (ScanResult scan : wifiList) {
                WifiModel wifiModel = new WifiModel();
                wifiModel.setWifiName(scan.SSID.toString());
                String capabilities = scan.capabilities;
                wifiModel.setSsid_type(2);
                // `indexOf > 0` needs the match after index 0; capability strings such as
                // "[WPA2-PSK-CCMP][ESS]" begin with a bracket. WPA takes priority over WEP, and
                // anything else becomes type 0.
                if (capabilities.indexOf("WPA") > 0) {
                    wifiModel.setSsid_type(2);
                } else if (capabilities.indexOf("WEP") > 0) {
                    wifiModel.setSsid_type(1);
                } else {
                    wifiModel.setSsid_type(0);
                }
                // `scan.level` is in dBm, so its absolute value is banded. -45 gives 1, -60 gives
                // 2 and -80 gives 3; exactly 50, exactly 70 and 0 also land in 3.
                int wifiLevel = Math.abs(scan.level);
                if (wifiLevel > 0 && wifiLevel < 50) {
                    wifiModel.setLevel(1);
                } else if (wifiLevel > 50 && wifiLevel < 70) {

                    wifiModel.setLevel(2);
                } else {

                    wifiModel.setLevel(3);

                }

                // Names containing "GW_AP_" are kept only when `deviceWIFI` is true and dropped
                // otherwise. Entries are not merged, so one name seen from several access points
                // appears several times.
                if (deviceWIFI) {
                    if (wifiModel.getWifiName().contains("GW_AP_")) {
                        wifis.add(wifiModel);
                    }
                } else {
                    if (!wifiModel.getWifiName().contains("GW_AP_")) {
                        wifis.add(wifiModel);
                    }
                }

            }
        }

        return wifis;
    }

    /**
     * 功能:随机返回8位随机字符串
     * 参数：无
     * 返回：String 返回相关字符串
     */
    public String getStringRandom() {

        String val = "";
        Random random = new Random();

        //生成8位随机字符
        for (int i = 0; i < 8; i++) {

            // `% 2` leaves the 0 or 1 unchanged, so each position is a letter or a digit with
            // equal odds. Each letter then has probability 1/104 and each digit 1/20.
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            //输出字母还是数字
            if ("char".equalsIgnoreCase(charOrNum)) {
                //输出是大写字母还是小写字母
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
                // The base 65 ('A') or 97 ('a') plus 0 to 25 picks an upper- or lowercase ASCII
                // letter.
                val += (char) (random.nextInt(26) + temp);
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }


    /**
     * 功能:切换应用语言
     * 参数：Context context 上下文
     * 参数：language  相切换的语言
     * 返回：无
     */
    public void changeAppLanguage(Context context, Locale language) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // `setLocale` exists only from API 17. Older versions assign the public `locale` field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(language);
        } else {
            config.locale = language;
        }
        // The new configuration is applied to this Resources object first. Then only the language
        // code, such as "zh", is saved, so a region in the Locale is not kept.
        resources.updateConfiguration(config, dm);
        // save on shared preferences  
        SPManager.getSPManager().saveLanguage(context, language.getLanguage());

    }

    /**
     * 功能:获取讯飞筛选主语言类型
     * 参数：String language 目前的主语言
     * 返回：String 获取讯飞筛选主语言类型
     */
    public String getXunfeiLanguage(String language) {
        String Xunfeilanguage;
        // `Locale.CHINESE.getLanguage()` is "zh", so only that exact code maps to "zh_cn". Values
        // such as "zh-CN", or null, fall through to "en_us".
        if (Locale.CHINESE.getLanguage().equals(language)) {
            Xunfeilanguage = "zh_cn";
        } else {
            Xunfeilanguage = "en_us";//其他语言都默认为拥有英文发音人
        }
        return Xunfeilanguage;
    }

    public String getXunfeiVoiceName(String language) {
        String Xunfeiname;
        // Uses the same "zh" test as `getXunfeiLanguage` to choose between the two voice name
        // strings.
        if (Locale.CHINESE.getLanguage().equals(language)) {
            Xunfeiname = "xiaoyan";
        } else {
            Xunfeiname = "catherine";//其他语言都默认为拥有英文发音人
        }
        return Xunfeiname;
    }

    /**
     * 功能:统计str1中str2的字符串个数
     * 参数：String s 目前的str1
     *       String x 目前的str2
     * 返回：int 字符串个数
     */
    public int getStrAppearTimes(String s,String x){

        int cot=0;
        int b=0;
        // Counts non-overlapping occurrences by cutting the string just past each match. "aaaa"
        // with "aa" gives 2, not 3.
        while(true){
            b=s.indexOf(x);
            if(b==-1){
                return cot;
            }
            else{
                s=s.substring(b+x.length());
                cot++;
            }
        }
    }

    /**
     * 功能 获取绑定IP对应的string资源id
     * @param bindIp 0/1
     * @return string资源id
     */
    public int getBindIpStrId(int bindIp){
        // Any value other than 0 or 1 keeps the unknown string id.
        int unknown = R.string.unknown;
        switch (bindIp){
            case 0:
                unknown = R.string.no;
                break;
            case 1:
                unknown = R.string.yes;
                break;
        }
        return unknown;
    }

    public void deleteAllFiles(File root) {
        // Recursion deletes only non-directory entries. Directories are emptied but left in place,
        // and `delete` results are ignored.
        if (root.isDirectory()) { // 判断是否为文件夹
            File files[] = root.listFiles();
            if (files != null)
                for (File f : files) {
                    deleteAllFiles(f);
                }
        } else if (root.exists()) { // 判断是否存在
            root.delete();
        }
    }

    /**
     * 根据开关锁记录生成开关锁信息对象
     * @param jsonObject 开关锁记录
     * @param context 上下文
     * @return 开关锁信息对象，无法解析时为null
     */
    public DoorModel getDoorByRecord(JSONObject jsonObject, Context context){
        // A missing JSON key, a non-numeric time or a null current family throws, and the catch
        // turns the result into null.
        DoorModel doorModel = new DoorModel();
        try {
            doorModel.setOpenId(jsonObject.getString("id"));
            doorModel.setFamliyid(jsonObject.getString("family_id"));
            String str = jsonObject.getString("record");
            // "time" holds Unix seconds as a string and is converted to the relative label.
            String time = getProbableTime(Long.parseLong(jsonObject.getString("time")));
            doorModel.setTime(time);
            String LockMac = jsonObject.getString("mac");
            FamilyModel family = FamilyManager.getFamilyManager().getCurrentFamily();
            String LockName = null;
            // Every device of every gateway in the current family is checked, and the last match
            // wins. With no match the lock name is not set.
            for (GatewayModel gateWay : family.gateways) {
                for (DeviceModel device : gateWay.devices) {
                    if (LockMac.equals(device.mac)) {
                        LockName = device.name;
                    }
                }
            }

            if (LockName != null) {
                doorModel.setLockName(LockName);
            }
            // Branch order matters: F5 records of 50 or more characters take this branch and other
            // records longer than 50 take the next. A non-F5 record of exactly 50 characters
            // matches no branch.
            if(str.startsWith("F5") && str.length()>=50){
                // Characters 10 to 29 hold a 10-byte GB2312 name in hex.
                String strtemp = str.substring(10, 30);
                // Strips trailing "00" bytes one at a time until the last byte is not "00". For
                // example "B0B1C000" becomes "B0B1C0", and an all-'0' field becomes empty.
                for (int j = strtemp.length(); j > 0; j -= 2) {
                    if (!strtemp.endsWith("00")) {
                        strtemp = strtemp.substring(0, j);
                        break;
                    } else {
                        strtemp = strtemp.substring(0, j - 2);
                    }
                }
                String name = gb2312ToWord(strtemp);
                doorModel.setName(name);
                // One hex character at index 31 chooses the mode: 1 password, 2 fingerprint, 3
                // card. Any other value gives the invalid-mode string, which is still non-null.
                String temp = str.substring(31, 32);
                String mode;
                switch (temp) {
                    case "1":
                        mode = context.getString(R.string.open_pass);
                        break;
                    case "2":
                        mode = context.getString(R.string.open_finger);
                        break;
                    case "3":
                        mode =context.getString(R.string.open_card);
                        break;
                    default:
                        mode =context.getString(R.string.open_invaild);
                        break;
                }
                doorModel.setMode(mode);
            }else if (str.length() > 50) {

                // Characters 12 to 27 hold an 8-byte GB2312 name in hex. Trailing "00" bytes are
                // trimmed as in the F5 branch.
                String strtemp = str.substring(12, 28);
                for (int j = strtemp.length(); j > 0; j -= 2) {
                    if (!strtemp.endsWith("00")) {
                        strtemp = strtemp.substring(0, j);
                        break;
                    } else {
                        strtemp = strtemp.substring(0, j - 2);
                    }
                }
                String name = gb2312ToWord(strtemp);
                doorModel.setName(name);
                // In this layout the mode character sits at index 39, using the same 1 to 3 codes.
                String temp = str.substring(39, 40);
                String mode;
                switch (temp) {
                    case "1":
                        mode = context.getString(R.string.open_pass);
                        break;
                    case "2":
                        mode = context.getString(R.string.open_finger);
                        break;
                    case "3":
                        mode =context.getString(R.string.open_card);
                        break;
                    default:
                        mode =context.getString(R.string.open_invaild);
                        break;
                }
                doorModel.setMode(mode);
            } else if (str.startsWith("7E") && str.length() == 32) {
                // Four hex characters at 14 to 17 hold the open-method code, with each byte
                // repeated. An unlisted code leaves mode null, so the final check discards the
                // record.
                String tmp = str.substring(14, 18);
                String mode  = null;
                if (tmp.equals("8080")) {
                    mode =context.getString(R.string.open_finger);
                } else if (tmp.equals("4040")) {
                    mode =context.getString(R.string.open_pass);
                } else if (tmp.equals("2020")) {
                    mode =context.getString(R.string.open_card);
                } else if (tmp.equals("1010")) {
                    mode =context.getString(R.string.open_key);
                } else if (tmp.equals("0808")) {
                    mode =context.getString(R.string.open_remote);
                } else if (tmp.equals("0404")) {
                    mode =context.getString(R.string.open_ir);
                } else if (tmp.equals("0202")) {
                    mode =context.getString(R.string.open_dypass);
                }
                // An empty but non-null name lets 7E records pass the final null check.
                doorModel.setName("");
                doorModel.setMode(mode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            doorModel = null;
        }
        // A record that matches no branch leaves name and mode null, so it yields null just like a
        // parse failure.
        if(doorModel != null && (doorModel.getName() == null || doorModel.getMode() == null)){
            doorModel = null;
        }
        return doorModel;
    }

    /**
     * 根据开关锁记录生成开关锁名称
     * @param str 开关锁记录
     * @return 开关锁名称
     */
    public String getNameByRecord(String str){
        // Repeats the name parsing of `getDoorByRecord` without the JSON or Context parts. It
        // returns null when no branch matches and "" for the 7E format.
        String name = null;
        try {
            if(str.startsWith("F5") && str.length()>=50){
                String strtemp = str.substring(10, 30);
                for (int j = strtemp.length(); j > 0; j -= 2) {
                    if (!strtemp.endsWith("00")) {
                        strtemp = strtemp.substring(0, j);
                        break;
                    } else {
                        strtemp = strtemp.substring(0, j - 2);
                    }
                }
                name = gb2312ToWord(strtemp);
            }else if (str.length() > 50) {

                String strtemp = str.substring(12, 28);
                for (int j = strtemp.length(); j > 0; j -= 2) {
                    if (!strtemp.endsWith("00")) {
                        strtemp = strtemp.substring(0, j);
                        break;
                    } else {
                        strtemp = strtemp.substring(0, j - 2);
                    }
                }
                name = gb2312ToWord(strtemp);
            } else if (str.startsWith("7E") && str.length() == 32) {
               name = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike `getDoorByRecord`, a failure here yields "" rather than null.
            name = "";
        }
        return name;
    }
}
