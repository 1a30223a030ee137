/*
 * Loads a picked image into CameraConnect's sibling view ClipActvity, centred and scaled, and
 * crops the area under the overlay rectangle. initSrcPic must run after srcPic has been laid out,
 * since it reads its size. generateUri crops, saves a JPEG to the cache directory, posts the
 * Base64 text through EventBus and closes the screen. spacing and midPoint give pinch distance and
 * centre for gesture handling.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.ClipContract;
import com.BRIRARO.jishismart.util.BitmapUtil;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.ClipActvity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;

public class ClipPresenter extends BasePresenter implements ClipContract.Presenter {

    private Bitmap bitmap;
    /**
     * Public so the view's touch handling can add pan and zoom to the same matrix that initSrcPic
     * set up.
     */
    public Matrix matrix = new Matrix();

    @Override
    public ClipActvity getView() {
        return (ClipActvity) super.getView();
    }

    @Override
    public void initSrcPic() {
        final Intent intent = getView().getIntent();
        Uri uri = intent.getData();
        String file_path = new Tools().getRealFilePathFromUri(getView().getApplicationContext(), uri);
        if (!"".equals(file_path) && file_path != null && file_path.length() > 0) {
            // Decoded with 720x1280 as the requested size; if the path cannot be resolved or
            // decoding fails, the view is left without an image.
            bitmap = BitmapUtil.decodeSampledBitmap(file_path, 720, 1280);
            if (bitmap != null) {
                float scale;
                // A wide image is scaled to the view's height and a tall or square one to its
                // width; for a 1080x1080 view and a 1280x720 bitmap, scale is 1080/720 = 1.5.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    scale = (float) getView().srcPic.getHeight() / (float) bitmap.getHeight();
                } else {
                    scale = (float) getView().srcPic.getWidth() / (float) bitmap.getWidth();
                }
                matrix.postScale(scale, scale);
                int x = getView().srcPic.getWidth() / 2;
                int y = getView().srcPic.getHeight() / 2;
                int width1 = (int) ((bitmap.getWidth() * scale) / 2);
                int height1 = (int) ((bitmap.getHeight() * scale) / 2);
                int translate_x = x - width1;
                int translate_y = y - height1;
                // Centres the scaled image: with the numbers above it is 1920x1080, so the shift
                // is 540-960 = -420 on x and 540-540 = 0 on y.
                matrix.postTranslate(translate_x, translate_y);
                getView().srcPic.setScaleType(ImageView.ScaleType.MATRIX);
                getView().srcPic.setImageMatrix(matrix);
                getView().srcPic.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Crops from the view's drawing cache, so the result is what is on screen, with the user's
     * zoom and pan applied, not the source bitmap.
     */
    private Bitmap getZoomedCropBitmap() {
        getView().srcPic.setDrawingCacheEnabled(true);
        getView().srcPic.buildDrawingCache();
        Rect rect;
        if ("roomImg".equals(getView().imgType)) {
            rect = getView().clipViewroom.getClipRect();
        } else {
            rect = getView().clipView.getClipRect();
        }
        Bitmap zoomedCropBitmap = null;
        Bitmap srcBitmap = null;
        try {
            // Room images keep the on-screen crop size; other images are resized to side_length by
            // side_length.
            if ("roomImg".equals(getView().imgType)) {
                zoomedCropBitmap = Bitmap.createBitmap(getView().srcPic.getDrawingCache(),
                        rect.left, rect.top, rect.width(), rect.height());
            } else {
                srcBitmap = Bitmap.createBitmap(getView().srcPic.getDrawingCache(),
                        rect.left, rect.top, rect.width(), rect.height());
                zoomedCropBitmap = BitmapUtil.zoomBitmap(srcBitmap, getView().side_length, getView().side_length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (srcBitmap != null) {
            srcBitmap.recycle();
        }
        getView().srcPic.destroyDrawingCache();
        return zoomedCropBitmap;
    }

    public void generateUri(String imgType) {
        Bitmap zoomedCropBitmap = getZoomedCropBitmap();
        String imgString = "";
        if (zoomedCropBitmap != null) {
            // Named with the current time in milliseconds, so each crop gets a new cache file.
            Uri mSaveUri = Uri.fromFile(new File(getView().getCacheDir(), "cropped_" + System.currentTimeMillis() + "jpg"));
            if (mSaveUri != null) {
                OutputStream outputStream = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    outputStream = getView().getContentResolver().openOutputStream(mSaveUri);
                    if (outputStream != null) {
                        zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                        // Compressed twice at quality 70: once to the file and once into memory
                        // for the Base64 text sent with the event.
                        zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    }
                    byte[] bytes = baos.toByteArray();
                    // Base64.DEFAULT breaks the output into lines, so receivers get text with line
                    // breaks.
                    imgString = Base64.encodeToString(bytes, Base64.DEFAULT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            zoomedCropBitmap.recycle();
                            outputStream.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setData(mSaveUri);
                EventMessage eventMessage;
                // The event name tells receivers whether the text is a room picture or a head
                // picture; the text goes under the key "result".
                if ("roomImg".equals(imgType)) {
                    eventMessage = new EventMessage("com.BRIRARO.jishismartGET_ROOM_PIC_COMPLETE");
                } else {
                    eventMessage = new EventMessage("com.BRIRARO.jishismartGET_HEAD_COMPLETE");
                }
                eventMessage.put("result", imgString);
                EventBus.getDefault().post(eventMessage);
                getView().finish();
            }
        }
    }

    /**
     * 缩放
     */
    public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 两点的中点
     *
     * @param point 设置其中点坐标
     */
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
