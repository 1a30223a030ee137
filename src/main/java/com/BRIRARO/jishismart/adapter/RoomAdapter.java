/*
 * Pages a ViewPager through a caller-supplied list of ImageViews, one per room, and uses each view
 * as its own page object. add appends a page with the default room picture and remove drops one.
 * editRoomPic loads a new picture into the page whose room id matches, and clear or setList
 * replace the contents. Each change ends with notifyDataSetChanged.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class RoomAdapter extends PagerAdapter {
    private Context context;

    private List<ImageView> mList;
     public RoomAdapter(Context context, List<ImageView> roomPics){
        this.context=context;
        this.mList=roomPics;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The list's view is both the page content and the key returned, which isViewFromObject
        // then matches by identity.
        container.addView(mList.get(position));
        return mList.get(position);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After remove shrinks the list, the index may no longer match the page, so the page's
        // own view is removed.
        container.removeView((View) object);
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }


    /**
     * 删除某一页
     * @param position
     */
    public void remove(int position){
        mList.remove(position-1);//list下标与position相差1
        notifyDataSetChanged();
    }

    public void add(){
        // New pages show the default living room picture until editRoomPic loads another.
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(R.mipmap.living_room);
        mList.add(imageView);
        notifyDataSetChanged();
    }

    public void editRoomPic(int roomIndex, String url){
        ImageView imageView = null;
        int k = 0;
        RoomModel roomModel= null;
        // Walks the current family's rooms and the page list by the same index, so page i is taken
        // to show room i; the loop stops at the shorter of the two.
        for(int i=0;i<mList.size()&&i<FamilyManager.getFamilyManager().getCurrentFamily().rooms.size();i++) {
            roomModel = FamilyManager.getFamilyManager().getCurrentFamily(). rooms.get(i);
            if(roomIndex == roomModel.id) {
                imageView = mList.get(i);
                k = i;
                break;
            }
        }
        if(roomModel!=null&&imageView!=null) {
                // Memory and disk caches are both skipped so the picture is fetched again even
                // when the URL is unchanged; on a load error the default living room picture is
                // shown.
                Glide.with(context).load(url).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().error(R.mipmap.living_room).into(imageView);
                mList.set(k, imageView);
            }
        notifyDataSetChanged();

    }

    public void clear(){
        // notifyDataSetChanged runs even when the list was already empty.
        if(mList.size()!=0)
        mList.clear();
        notifyDataSetChanged();
    }

    public void setList(List<ImageView> roomPics) {
        this.mList=roomPics;
        notifyDataSetChanged();
    }
}
