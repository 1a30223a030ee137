// Stand-in for the Telink SDK's com.telink.util.ArraysUtils (byte-array helpers): only what the app calls.
package com.telink.util;

public final class ArraysUtils {

    private ArraysUtils() {
    }

    /**
     * Upper-case hex of each byte, two digits, with separator between bytes ("" for null or empty).
     */
    public static String bytesToHexString(byte[] array, String separator) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(array.length * (2 + (separator == null ? 0 : separator.length())));
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", array[i] & 0xFF));
        }
        return sb.toString();
    }
}
