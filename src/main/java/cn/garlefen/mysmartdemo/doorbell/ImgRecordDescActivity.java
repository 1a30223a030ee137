/*
 * Shows a full-screen, swipeable pager over the files passed in the "fileBeenList" extra, starting
 * at the "index" position. Each page is a FrameLayout created in advance that holds a zoomable
 * PhotoView. For files of type 1, one frame is taken from the file with the shared
 * MediaMetadataRetriever, encoded as PNG and loaded through Glide. A centred play icon on those
 * pages opens the file in an external video player. All pages share the retriever, and onDestroy
 * releases it.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.bean.FileBean;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImgRecordDescActivity extends BaseActivity {

    ViewPager vp_content;
    private List<FileBean> mFiles;
    /**
     * One retriever serves every page; each setDataSource call replaces the previous source, so
     * frames are extracted one page at a time on the main thread.
     */
    MediaMetadataRetriever mmr=new MediaMetadataRetriever();

    @Override
    public int getLayoutId() {
        return R.layout.activity_img_record_desc;
    }

    @Override
    protected void init() {
        vp_content = (ViewPager) findViewById(R.id.vp_content);
        getIntent().getStringExtra("file_path");
        // The adapter constructor calls mFiles.size(), so this list must be non-null before
        // setAdapter.
        mFiles = getIntent().getParcelableArrayListExtra("fileBeenList");
        int index = getIntent().getIntExtra("index", 0);
        vp_content.setAdapter(new MyPagerAdapter());
        // Keeps up to three pages on each side of the current one, so as many as seven page
        // containers can be attached at once.
        vp_content.setOffscreenPageLimit(3);
        vp_content.setCurrentItem(index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class MyPagerAdapter extends PagerAdapter {
        /**
         * One container per file, indexed like mFiles and built once; the containers are reused
         * whenever ViewPager destroys and then recreates a page.
         */
        private List<FrameLayout> mImageViews;

        MyPagerAdapter() {
            mImageViews = new ArrayList<>();
            for (int i = 0; i < mFiles.size(); i++) {
                mImageViews.add(new FrameLayout(getApplicationContext()));
            }
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the same FrameLayout that instantiateItem adds and
            // returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout frameLayout = mImageViews.get(position);
            // the page container is reused, so drop views from an earlier instantiation
            frameLayout.removeAllViews();
            frameLayout.setBackgroundColor(Color.BLACK);
            final FileBean file = mFiles.get(position);
            PhotoView photoView = new PhotoView(container.getContext());
            PhotoViewAttacher viewAttacher = new PhotoViewAttacher(photoView);
            // Type 1 is handled as a video: it shows an extracted frame and a play button instead
            // of loading the file as an image.
            if (file.getFileType() == 1) {
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                Bitmap bitmap = null;
                try {
                    mmr.setDataSource(file.getFilePath());
                    // If the source cannot be opened, bitmap stays null and baos stays empty, so
                    // Glide fails on the empty bytes and shows img_load_failure.
                    bitmap = mmr.getFrameAtTime();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if(bitmap != null){
                    // For PNG the quality value of 100 is ignored, because the format is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                }
                Glide.with(getApplicationContext()).load(baos.toByteArray()).error(R.drawable.img_load_failure).into(photoView);
            } else {
                Glide.with(getApplicationContext()).load(file.getFilePath()).error(R.drawable.img_load_failure).into(photoView);
            }
            viewAttacher.update();
            frameLayout.addView(photoView);
            if (file.getFileType() == 1) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setImageResource(R.drawable.gwell_icon_play);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File playFile = new File(file.getFilePath());
                        Uri uri=null;
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(getApplicationContext(), "cn.garlefen.mysmartdemo.fileprovider", playFile);
                        }else {
                            uri = Uri.fromFile(playFile);
                        }
                        intent.setDataAndType(uri, "video/*");
                        startActivity(intent);
                    }
                });
                frameLayout.addView(imageView);

            }
            container.addView(frameLayout);
            mImageViews.set(position, frameLayout);
            return frameLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The container is removed from the pager but stays in mImageViews; instantiateItem
            // later clears its children and fills it again.
            container.removeView(mImageViews.get(position));
        }
    }
}
