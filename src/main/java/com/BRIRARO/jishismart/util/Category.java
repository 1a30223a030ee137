/*
 * Holds a name plus a list of items and exposes them as one sequence whose first slot is the name.
 */
package com.BRIRARO.jishismart.util;

import java.util.ArrayList;
import java.util.List;

public class Category<T>
{
    public List<T> mList = new ArrayList<>();
    public String name;

    public Category(String name)
    {
        this.name = name;
    }

    public void addItem(T item)
    {
        mList.add(item);
    }

    public Object getItem(int position)
    {
        // Position 0 yields the name and position 3 yields mList.get(2), which is why getCount is
        // size plus one.
        return position == 0 ? name : mList.get(position - 1);
    }

    public void clearItem()
    {
        mList.clear();
    }

    public int getCount()
    {
        return mList.size() + 1;
    }

    public void addAll(List<T> items)
    {
        mList.addAll(items);
    }

    public boolean removeItem(T t)
    {
        return mList.remove(t);
    }
}
