/*
 * Scrambles a string by XOR against the decimal text of a long count, writes the result as
 * lowercase hex, and reverses it with the same count. writeTxtToFile saves text to a fixed cache
 * file. getEncode supplies a count, and EnData turns text into hex. DeCodeData only gives the text
 * back when it gets that same count, so a caller has to keep the count next to the hex. The class
 * holds no state.
 */
package com.BRIRARO.jishismart.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 给桌面小部件保存用户信息：数据用一个计数（当前时间毫秒数）加密，计数和密文一起写进
 * cacheDir/JSHouse/cache.txt，小部件读出后用同一个计数解密。
 */
public class EnUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 新的计数：当前时间毫秒数
     */
    public long getEncode() {
        return System.currentTimeMillis();
    }

    /**
     * 用计数的十进制数字逐字节异或，再转成十六进制文本
     */
    public String EnData(String data, long count) {
        byte[] bytes = xor(data.getBytes(UTF8), count);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The byte is masked to 0..255 first, so -1 prints as "ff" and not as a sign-extended
            // value. Each byte always gives two digits, which DeCodeData relies on.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * EnData 的逆运算：DeCodeData(EnData(s, c), c) 等于 s
     */
    public String DeCodeData(String data, Long count) {
        // Two hex digits make one byte. An odd-length input silently drops its last digit.
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(xor(bytes, count), UTF8);
    }

    private byte[] xor(byte[] bytes, long count) {
        // The key is the count's decimal text, reused cyclically. For example, count 123 gives the
        // key bytes "123", and byte i is XORed with key[i % 3]. XOR undoes itself, so the same
        // method both scrambles and restores.
        byte[] key = String.valueOf(count).getBytes(UTF8);
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * 覆盖写入 cacheDir/JSHouse/cache.txt
     */
    public void writeTxtToFile(String content, Context context) {
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/JSHouse");
        if (!dir.exists()) {
            // The result of mkdirs is ignored. If the folder can't be made, opening the file below
            // fails and the IOException is only printed.
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // Without the append flag the stream truncates the file, so each call replaces what
            // was there before.
            out = new FileOutputStream(new File(dir, "cache.txt"));
            out.write(content.getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
