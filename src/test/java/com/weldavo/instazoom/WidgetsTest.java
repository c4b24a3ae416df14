package com.weldavo.instazoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.custom.android.view.GridViewWithHeaderAndFooter;
import com.custom.android.widget.PullAndLoadListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feed's lists and grids: pull to refresh, load more and header and footer rows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    Activity activity;
    ArrayList<String> items = new ArrayList<String>();
    int refreshes;
    int loads;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    PullAndLoadListView list(int rows) {
        for (int i = 0; i < rows; i++) {
            items.add("row " + i);
        }
        PullAndLoadListView list = new PullAndLoadListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        list.setOnRefreshListener(() -> refreshes++);
        list.setOnLoadMoreListener(() -> loads++);
        activity.setContentView(list);
        layout();
        return list;
    }

    void pull(PullAndLoadListView list, int distance) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, 10 + distance / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
        layout();
    }

    @Test
    public void onlyAPullPastTheThresholdRefreshesAndOnlyOnceUntilComplete() {
        PullAndLoadListView list = list(3);
        pull(list, 30);
        assertEquals(0, refreshes);
        pull(list, 200);
        assertEquals(1, refreshes);
        TextView state = list.findViewById(R.id.pull_to_refresh_state);
        assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), state.getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.pull_to_refresh_progress).getVisibility());
        pull(list, 200);
        assertEquals(1, refreshes);

        list.onRefreshComplete();
        assertEquals(View.GONE, state.getVisibility());
        pull(list, 200);
        assertEquals(2, refreshes);
    }

    @Test
    public void lastRowLoadsMoreOnceUntilCompleteAndNeverWhenEmpty() {
        list(0);
        assertEquals(0, loads);

        items.clear();
        PullAndLoadListView list = list(40);
        assertEquals(0, loads);
        list.setSelection(39);
        layout();
        assertEquals(1, loads);
        assertEquals(View.VISIBLE, list.findViewById(R.id.load_more_progressBar).getVisibility());
        list.scrollListBy(-50);
        list.scrollListBy(50);
        layout();
        assertEquals(1, loads);

        list.onLoadMoreComplete();
        assertEquals(View.GONE, list.findViewById(R.id.load_more_progressBar).getVisibility());
        list.setSelection(0);
        layout();
        list.setSelection(39);
        layout();
        assertEquals(2, loads);
    }

    @Test
    public void gridHeaderAndFooterTakeWholeRows() {
        GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(activity);
        grid.setNumColumns(3);
        TextView header = new TextView(activity);
        header.setText("header");
        TextView footer = new TextView(activity);
        footer.setText("footer");
        grid.addHeaderView(header);
        grid.addFooterView(footer);
        for (int i = 0; i < 4; i++) {
            items.add("item " + i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        layout();

        ListAdapter rows = grid.getAdapter();
        assertEquals(3 + 6 + 3, rows.getCount());
        assertNull(rows.getItem(0));
        assertFalse(rows.isEnabled(2));
        assertEquals("item 0", rows.getItem(3));
        assertEquals("item 3", rows.getItem(6));
        assertNull(rows.getItem(7));
        assertEquals(grid.getWidth(), header.getWidth());
        assertTrue(footer.getTop() + ((View) footer.getParent()).getTop() > ((View) header.getParent()).getBottom());

        items.add("item 4");
        items.add("item 5");
        items.add("item 6");
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(3 + 9 + 3, grid.getAdapter().getCount());
        assertEquals(grid.getAdapter().getCount(), grid.getCount());
    }
}
