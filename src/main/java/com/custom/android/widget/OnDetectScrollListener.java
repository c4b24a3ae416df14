package com.custom.android.widget;

/**
 * Callback pair for a scroll detector; one of the two fires while the user scrolls, depending on
 * direction.
 */
public interface OnDetectScrollListener {

    /**
     * <p/>
     * fires while user scroll up
     */
    public void onUpScrolling();

    /**
     * <p/>
     * Fires while user scroll down
     */
    public void onDownScrolling();
}
