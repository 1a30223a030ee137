/*
 * Two static helpers: one reads an image file at a power-of-two sample size, the other rescales a
 * bitmap already in memory to exact dimensions.
 */
package com.BRIRARO.jishismart.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapUtil {

    /**
     * 按目标大小采样读取图片，避免整张大图进内存
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // A zero or negative request keeps sample 1, decoding at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles while both halved sides still reach the request: 4000x3000 with request
            // 1000x750 goes 1, 2, 4, decoding at 1000x750.
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 缩放到指定宽高
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        // Separate x and y factors, so the aspect ratio changes unless the target keeps it:
        // 200x100 to 100x100 scales by 0.5 and 1.
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
