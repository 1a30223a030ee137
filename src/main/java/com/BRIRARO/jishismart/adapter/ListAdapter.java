/*
 * Base adapter for lists that are either flat or split into titled sections. mList holds either
 * plain items or Category objects. Each Category counts its title as its first row, so positions
 * run through the categories in order. getView draws title rows itself and passes every other row
 * to the subclass's convert. isEnabled makes titles unclickable.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.Category;

import java.util.List;

public abstract class ListAdapter<T> extends BaseAdapter {

    private final int TYPE_TITLE = 0;
    private final int TYPE_ITEM = 1;

    private LayoutInflater inflater;
    private List mList;
    private int itemId;
    private Context context;
    private TextView tvTitle;

    /**
     * Flat form, where rows map one to one onto mList.
     */
    public ListAdapter(List<T> mList, int itemId, Context ctx) {
        context = ctx;
        this.mList = mList;
        this.itemId = itemId;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Sectioned form, where each Category supplies its title and its items.
     */
    public ListAdapter(Context context, List<Category> mList, int itemId) {
        super();
        this.context = context;
        this.mList = mList;
        this.itemId = itemId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Each Category adds its getCount(), title included, while a plain item sets the count to
        // the list size. Example: categories of 3 and 2 rows give 5 rows, with titles at 0 and 3.
        int count = 0;
        for (int i = 0; i < mList.size(); i++) {
            Object obj = mList.get(i);

            if (obj instanceof Category) {
                Category category = (Category) obj;

                count += category.getCount();
            } else {
                count = mList.size();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;

        int total = 0;
        int itemViewType;
        for (int i = 0; i < mList.size(); i++) {
            Object obj = mList.get(i);

            if (!(obj instanceof Category)) {
                break;
            }

            Category category = (Category) obj;
            // A position equal to the running total is a category's first row, the title. For
            // position 4 with sizes 3 and 2, the totals are 0 then 3 and neither matches, so it is
            // an item.
            if ((position - total) == 0) {
                itemViewType = TYPE_TITLE;
                type = itemViewType;
                break;
            } else {
                total += category.getCount();
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        int total = 0;

        for (int i = 0; i < mList.size(); i++) {
            Object obj = mList.get(i);

            if (!(obj instanceof Category)) {
                // Once a non-Category entry is met, the list is treated as flat and indexed
                // directly.
                return mList.get(position);
            }

            Category category = (Category) obj;

            // For a title row this returns the category's item at offset 0, whose toString becomes
            // the title text.
            if ((position - total) < category.getCount()) {
                return category.getItem(position - total);
            } else {
                total += category.getCount();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_TITLE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.lv_title, parent, false);
                }
                tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                String title =  getItem(position).toString();

                // getCategoryDataCount leaves out the title row, so a section with only its title
                // gets an empty marker.
                if(getCategoryDataCount(position) == 0){
                    title = title + " (无)";
                }

                tvTitle.setText(title);
                break;
            case TYPE_ITEM:
                // itemId names the row layout handed to ViewHolder.get, and the subclass fills
                // that row in convert.
                ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, itemId, position);
                convert(viewHolder, (T) getItem(position));
                convertView = viewHolder.getConvertView();
                break;
        }
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView check isEnabled, which turns title rows off.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    public abstract void convert(ViewHolder viewHolder, T item);

    public int getCategoryDataCount(int position) {
        int total = 0;
        for (int i = 0; i < mList.size(); i++) {
            Object obj = mList.get(i);
            if (!(obj instanceof Category)) {
                return mList.size();
            }
            Category category = (Category) obj;
            if ((position - total) < category.getCount()) {
                return category.getCount() - 1;
            } else {
                total += category.getCount();
            }
        }
        return 0;
    }


    public void setList(List<Category> list) {
        this.mList = list;
        notifyDataSetChanged();
    }


    /**
     * addItem and removeItem change mList, which is the caller's own list, and do not refresh.
     * Call notifyDataSetChanged afterwards.
     */
    public void addItem(Object o) {
        mList.add(o);
    }

    public void removeItem(int i) {
        mList.remove(i);
    }
}
