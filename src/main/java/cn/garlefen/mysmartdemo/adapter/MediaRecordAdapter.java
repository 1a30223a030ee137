/*
 * Feeds a two-page pager: an image page and a video page for one doorbell. Each getItem call
 * builds a fresh fragment. It receives a Bundle carrying the DoorBellBean under the key
 * "doorBell". Position 0 gets the image fragment and any other position gets the video fragment.
 * Page titles come from string resources, in the same order as the pages.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.doorbell.MediaImgFragment;
import cn.garlefen.mysmartdemo.doorbell.MediaVideoFragment;

public class MediaRecordAdapter extends FragmentPagerAdapter {
    /**
     * The length of this array sets the page count, so adding a title adds a page.
     */
    private int[] titles = {R.string.img_record,R.string.video};
    private Context mContext;
    private DoorBellBean mDoorBellBean;


    public MediaRecordAdapter(FragmentManager fm, Context context, DoorBellBean doorBellBean) {
        super(fm);
        // Only the application context is kept, so the adapter holds no reference to the context
        // passed in.
        mContext = context.getApplicationContext();
        mDoorBellBean = doorBellBean;
    }


    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("doorBell", mDoorBellBean);
        return position == 0? MediaImgFragment.getMediaImgFragment(bundle):MediaVideoFragment.getMediaVideoFragment(bundle);
    }


    @Override
    public int getCount() {
        return titles.length;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the index inside the array; with two titles, position 3 maps to index
        // 1.
        return mContext.getString(titles[position % titles.length]);
    }

}
