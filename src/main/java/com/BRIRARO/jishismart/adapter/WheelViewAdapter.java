package com.BRIRARO.jishismart.adapter;

/**
 * What a WheelView shows: a number of items, each drawn as a line of text.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    /**
     * Text of the item at index (0 <= index < getItemsCount()).
     */
    CharSequence getItemText(int index);
}
