package com.custom.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.weldavo.instazoom.R;

/**
 * PullToRefreshListView that also asks for more rows: reaching the last row calls the load-more
 * listener once and shows the footer's progress until onLoadMoreComplete.
 */
public class PullAndLoadListView extends PullToRefreshListView {

    /**
     * Called once each time the last row comes into view.
     */
    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private ProgressBar footerProgress;
    private boolean isLoadingMore = false;

    public PullAndLoadListView(Context context) {
        super(context);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated with the list as parent for its layout params but not attached; addFooterView
        // attaches it below the rows.
        View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        footerProgress = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);
        footerProgress.setVisibility(View.GONE);
        // Not selectable, so the footer is never clicked as a row; it still counts in
        // totalItemCount.
        addFooterView(footer, null, false);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /**
     * Must follow every load, failed ones too, or the list never asks for more again.
     */
    public void onLoadMoreComplete() {
        isLoadingMore = false;
        footerProgress.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // Only the adapter's own rows count: with none, header and footer alone fill the list.
        boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
        if (onLoadMoreListener != null && !isLoadingMore && hasRows
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the listener runs, so scroll events during the load call it no more; only
            // onLoadMoreComplete clears it.
            isLoadingMore = true;
            footerProgress.setVisibility(View.VISIBLE);
            onLoadMoreListener.onLoadMore();
        }
    }
}
