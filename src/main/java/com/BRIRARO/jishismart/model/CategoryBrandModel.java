/*
 * Shows one category as a flat list: position 0 is the category name and positions 1 to n are its
 * brands, for list views that show a header row above the items.
 */
package com.BRIRARO.jishismart.model;

import com.BRIRARO.jishismart.util.YKCenter.model.Brand;

import java.util.ArrayList;
import java.util.List;

public class CategoryBrandModel {
    public String mCategoryBrandName;
    public List<Brand> mCategoryBrandItem;

    public CategoryBrandModel(String mCategroyName) {
        mCategoryBrandItem = new ArrayList<>();
        mCategoryBrandName = mCategroyName;
    }

    public String getmCategoryBrandName() {
        return mCategoryBrandName;
    }

    public void addItem(Brand pItemName) {
        mCategoryBrandItem.add(pItemName);
    }

    /**
     * A position above 0 maps to brand position-1. With 3 brands the count is 4, and position 3
     * returns the third brand's name.
     */
    public String getItemName(int pPosition) {
        if (pPosition == 0) {
            return mCategoryBrandName;
        } else {
            return mCategoryBrandItem.get(pPosition - 1).getName();
        }
    }

    /**
     * A position past the last brand throws IndexOutOfBoundsException from the list.
     */
    public Brand getItem(int position) {
        if (position == 0) {
            return null; // 第一项是分类名，不是品牌
        } else {
            return mCategoryBrandItem.get(position - 1);
        }
    }

    /**
     * One more than the brand count, for the header row at position 0.
     */
    public int getItemCount() {
        return mCategoryBrandItem.size() + 1;
    }
}
