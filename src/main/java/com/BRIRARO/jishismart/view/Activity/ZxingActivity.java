/*
 * The album button opens a content picker for any image, and onActivityResult decodes what was
 * picked. Once a picture comes back, the screen always finishes with RESULT_OK and puts the
 * outcome in result_type. loadBitmap opens the picture twice, once for its size and once to decode
 * it subsampled. decode then copies the pixels into zxing's luminance source and looks for a QR
 * code only.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫: reads a QR code and hands its text back to the screen that asked, in the extras
 * "result_type" (1 read, 2 no code could be read) and "result_string" (the code's text). There is
 * no camera preview here: the code is read from a picture the user picks (a photo or screenshot
 * of the code), decoded with zxing.
 */
public class ZxingActivity extends BaseActivity implements View.OnClickListener {

    private static final int RESULT_TYPE_SUCCESS = 1;
    private static final int RESULT_TYPE_FAILED = 2;
    private static final int REQUEST_PICK_IMAGE = 1;
    /** pictures are scaled down to about this many pixels on their longer side before decoding */
    private static final int DECODE_MAX_SIDE = 1024;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxing);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnZxingAlbum:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The picker's answer returns to onActivityResult under REQUEST_PICK_IMAGE.
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty reply leaves this screen open, so the user can pick again.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = decode(data.getData());
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        if (text != null) {
            bundle.putInt("result_type", RESULT_TYPE_SUCCESS);
            bundle.putString("result_string", text);
        } else {
            // A failed read still returns RESULT_OK, so callers must check result_type;
            // result_string is then empty.
            bundle.putInt("result_type", RESULT_TYPE_FAILED);
            bundle.putString("result_string", "");
        }
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Text of the QR code in the picture at uri, or null when the picture can't be read or holds
     * no code.
     */
    private String decode(Uri uri) {
        Bitmap bitmap = loadBitmap(uri);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, row by row, with a stride equal to the width, as
        // RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only the pixel array is used from here on, so the bitmap's memory is freed at once.
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting formats to QR skips the other readers, TRY_HARDER spends more time searching
        // busy or skewed pictures, and the character set tells zxing how to turn the code's bytes
        // into text.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
            // The stream has been consumed, so it is closed and a new one is opened for the real
            // decode.
            in.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            options.inSampleSize = 1;
            // The sample size doubles while one more halving still leaves at least
            // DECODE_MAX_SIDE. A 4000-pixel side gives 2 (2000 px), since 4000 / 4 = 1000 is below
            // 1024; pictures whose longer side is under 2048 stay at full size.
            while (longer / (options.inSampleSize * 2) >= DECODE_MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // decodeStream yields null for data it can't read as an image, which decode turns into
            // a failed result.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
