/*
 * Limits text typed into a field to mMaxLen units, default 12, where an ASCII char counts 1 and
 * any other char counts 2. The text that stays in dest is counted first, and if it is already over
 * the limit the edit is rejected. Otherwise as much of source as fits is kept.
 */
package cn.garlefen.mysmartdemo.util;

import android.text.InputFilter;
import android.text.Spanned;

public class TextFilter implements InputFilter {
    private int mMaxLen = 12;

    public TextFilter() {

    }

    public TextFilter(int maxLen) {
        this.mMaxLen = maxLen;
    }

    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart, int dend) {
        int dindex = 0;
        int count = 0;

        // All of dest is counted except the range dstart..dend that the edit replaces.
        while (count <= mMaxLen && dindex < dest.length()) {
            char c = dest.charAt(dindex++);
            // dindex has already been advanced, so this skips the char at index dindex-1 when it
            // lies in dstart..dend-1.
            if (dindex > dstart && dindex <= dend) {
                continue;
            }
            if (c < 128) {
                // ASCII 字符计 1
                count = count + 1;
            } else {
                // 非 ASCII 字符（如汉字）计 2
                count = count + 2;
            }
        }
        // 已有内容超过 mMaxLen 时，不再接受新输入
        if (count > mMaxLen) {

            return "";
        }
        int sindex = 0;
        while (count <= mMaxLen && sindex < source.length()) {
            char c = source.charAt(sindex++);
            if (c < 128) {
                count = count + 1;
            } else {
                count = count + 2;
            }
        }
        // The loop counted one char past the limit, so it is dropped. With limit 12, 11 ASCII
        // chars left in dest and source "汉", count reaches 13 and the result is empty.
        if (count > mMaxLen) {
            sindex--;
        }
        return source.subSequence(0, sindex);
    }

}
