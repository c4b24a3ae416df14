/*
 * Tests PullAndLoadListView directly in a bare activity. Each test builds a list over the shared
 * items array, counts the refresh and load-more callbacks, and drives the list with synthetic
 * drags or selection changes, each followed by a looper idle. A short pull does nothing, and a
 * long pull refreshes once until onRefreshComplete. Reaching the last row loads more once until
 * onLoadMoreComplete, and an empty list never loads.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.custom.android.widget.PullAndLoadListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feed's lists: pull to refresh and load more. */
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
        // Idling the main looper for 50 ms runs the posted layout and scroll work before the
        // counters are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    PullAndLoadListView list(int rows) {
        // Rows are appended to the shared items, so a second list built without items.clear()
        // keeps the earlier rows.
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
        // A single drag from y=10 sends down, a halfway move, a full move and up, 50 ms apart.
        // With distance 200 the moves land at 110 and 210.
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
        // A second long pull while the list is still refreshing must not call the listener again.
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

        // Cleared so this list holds exactly 40 rows, which makes row 39 the last.
        items.clear();
        PullAndLoadListView list = list(40);
        assertEquals(0, loads);
        list.setSelection(39);
        layout();
        assertEquals(1, loads);
        assertEquals(View.VISIBLE, list.findViewById(R.id.load_more_progressBar).getVisibility());
        // Scrolling away and back while the first load is pending must not start another one.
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
}
