/*
 * Supplies a two-page pager: page 0 holds the message record fragment and page 1 the image record
 * fragment, and each page's title comes from the matching string resource.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.doorbell.ImgRecordFragment;
import cn.garlefen.mysmartdemo.doorbell.MsgRecordFragment;

public class PullMsgAdapter extends FragmentPagerAdapter {
    private int[] titles = new int[]{R.string.msg_record, R.string.img_record};
    private Context mContext;

    public PullMsgAdapter(FragmentManager fm, Context context) {
        super(fm);
        // Keeps the application context, which outlives the passed-in context, and uses it only to
        // load title strings.
        mContext = context.getApplicationContext();
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives the message fragment, and any other position gives the image fragment.
        return position == 0 ? MsgRecordFragment.getMsgRecordFragment(null) : ImgRecordFragment.getImgRecordFragment(null);
    }


    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the index within titles.
        return mContext.getString(titles[position % titles.length]);
    }
}
