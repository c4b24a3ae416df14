/*
 * Turns a downward drag at the list top into pull-to-refresh. dispatchTouchEvent records where a
 * drag starts once the list is at its top, maps the drag distance to PULL or RELEASE, and on a
 * lift past the threshold switches to REFRESHING and calls the refresh listener. showState sets
 * state, the header views and the header's top padding. Touches are not tracked while REFRESHING,
 * so the caller must call onRefreshComplete to get back to IDLE.
 */
package com.custom.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldavo.instazoom.R;

/**
 * ListView that refreshes when pulled down at its top: the header shows how far to pull, and a
 * release past the threshold shows the refreshing state and calls the refresh listener once, until
 * onRefreshComplete. The list keeps its own scroll listener and hands the events on to the one
 * set with setOnScrollListener.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Called once per release past the threshold.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * The header states. Each change of state goes through showState.
     */
    private static final int IDLE = 0;
    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int REFRESHING = 3;

    /** Pull distance, in dp, past which a release refreshes. */
    private static final int THRESHOLD_DP = 60;

    private OnRefreshListener onRefreshListener;
    private OnScrollListener onScrollListener;

    private View header;
    private ProgressBar headerProgress;
    private TextView headerState;

    private int state = IDLE;
    /**
     * Y where the drag is measured from. -1 means no drag from the top is being tracked, which the
     * code tests with downY < 0 and downY >= 0.
     */
    private float downY = -1;
    private int threshold;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Converts dp to pixels with truncation: density 1.5 gives 90 px, density 2.625 gives 157
        // px.
        threshold = (int) (THRESHOLD_DP * context.getResources().getDisplayMetrics().density);

        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        headerState = (TextView) header.findViewById(R.id.pull_to_refresh_state);
        addHeaderView(header, null, false);
        // Starts with the header's views hidden and zero padding, so the header takes no visible
        // room.
        showState(IDLE, 0);

        // Registers through super, because the overridden setOnScrollListener only stores the
        // listener; going through it would leave the list without its own scroll callbacks.
        super.setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only stored. The platform listener stays this list, whose onScroll and
        // onScrollStateChanged forward to it.
        onScrollListener = listener;
    }

    /**
     * Hides the refreshing header again.
     */
    public void onRefreshComplete() {
        // This is the only way out of REFRESHING, because dispatchTouchEvent ignores touches in
        // that state.
        showState(IDLE, 0);
    }

    private boolean isAtTop() {
        // The list is at its top when adapter position 0 (the header) is first visible and the
        // first child does not start above the top padding. An empty list counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    /**
     * Follows every touch of the list, also those that a row takes first.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (state != REFRESHING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A drag counts only when it starts at the top; otherwise it is marked
                    // untracked.
                    downY = isAtTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag that began lower down is measured from the point where the list
                    // reaches its top, so scrolling up and going on dragging becomes a pull.
                    if (downY < 0 && isAtTop()) {
                        downY = event.getY();
                    }
                    if (downY >= 0) {
                        // With a threshold of 120, a drag of 150 px gives RELEASE with padding 75,
                        // and a drag of 80 px gives PULL with padding 40.
                        int distance = (int) (event.getY() - downY);
                        if (distance > 0) {
                            showState(distance >= threshold ? RELEASE : PULL, distance / 2);
                        } else if (state != IDLE) {
                            showState(IDLE, 0);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    // Only a real lift past the threshold refreshes. ACTION_CANCEL from RELEASE
                    // falls to the else branch and returns to IDLE.
                    if (state == RELEASE && event.getAction() == MotionEvent.ACTION_UP) {
                        showState(REFRESHING, 0);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else if (state == PULL || state == RELEASE) {
                        showState(IDLE, 0);
                    }
                    break;
            }
        }
        // The event still goes on to the list, so scrolling and rows see every touch as well.
        return super.dispatchTouchEvent(event);
    }

    /**
     * pull is the header's top padding in pixels, which is 0 for IDLE and REFRESHING.
     */
    private void showState(int newState, int pull) {
        state = newState;
        switch (newState) {
            case IDLE:
                headerProgress.setVisibility(View.GONE);
                headerState.setVisibility(View.GONE);
                break;
            case PULL:
            case RELEASE:
                headerProgress.setVisibility(View.GONE);
                headerState.setVisibility(View.VISIBLE);
                headerState.setText(newState == PULL ? R.string.pull_to_refresh_pull_label
                        : R.string.pull_to_refresh_release_label);
                break;
            case REFRESHING:
                headerProgress.setVisibility(View.VISIBLE);
                headerState.setVisibility(View.VISIBLE);
                headerState.setText(R.string.pull_to_refresh_refreshing_label);
                break;
        }
        // The header grows by half the finger distance as it is dragged.
        header.setPadding(0, pull, 0, 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Forwarded only when a listener is set. PullAndLoadListView calls super.onScroll before
        // its own check.
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
