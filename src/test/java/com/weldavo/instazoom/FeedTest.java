package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.custom.android.widget.PullAndLoadListView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.json.JSONObject;
import org.junit.Test;

/** Job 3 (feed: list, grid, refresh, paging, errors) and job 4 (the ad). */
public class FeedTest extends Jobs {
    /**
     * The next page of firstPage; paging tests swap count=15 for the size the list or grid asks.
     */
    static final String NEXT = "http://localhost/v1/users/self/feed?access_token=" + TOKEN + "&count=15&max_id=m4";
    static final JSONObject BOB = user("2", "bob");

    static String firstPage() {
        return page(NEXT, media("m1", BOB), media("m2", BOB), media("m3", user("4", "dave")), media("m4", BOB));
    }

    static String ids() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < App.feedAdapter.getCount(); i++) {
            ids.append(((com.weldavo.instazoom.instagram.InstagramItem) App.feedAdapter.getItem(i)).id).append(' ');
        }
        // Space-separated ids, e.g. "m1 m2 m3 m4", for one-line comparisons.
        return ids.toString().trim();
    }

    /** Scrolls a list or grid down to its last row. */
    void scrollToEnd(AbsListView list) {
        // At most 20 screens; stops once the last row, footer included, is visible.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            letTimePass(20);
        }
    }

    @Test
    public void feedFillsListAndGridAndButtonsSwitchThem() {
        feedShown(firstPage());
        assertFalse(shown(R.id.feed_loading));
        assertEquals("m1 m2 m3 m4", ids());
        assertEquals(4, App.feedGridAdapter.getCount());
        assertTrue(shown(R.id.feed_list));
        assertFalse(shown(R.id.feed_grid_hf));

        TextView name = row(R.id.feed_list, 0).findViewById(R.id.name);
        assertEquals("bob", name.getText().toString());

        click(R.id.feed_grid_btn);
        assertTrue(shown(R.id.feed_grid_hf));
        assertFalse(shown(R.id.feed_list));
        click(R.id.feed_list_btn);
        assertTrue(shown(R.id.feed_list));
    }

    @Test
    public void pullToRefreshReplacesItems() {
        feedShown(firstPage());
        PullAndLoadListView list = view(R.id.feed_list);
        // Lays the list out first, so the pull starts with the list at its top.
        letTimePass(50);
        long time = SystemClock.uptimeMillis();
        // Down at y 10, moves to 150 then 300, a 290 px pull; the lift at 300 releases it.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 100, 300, 0));
        settle();
        assertEquals("javascript:api.refreshFeed('" + TOKEN + "', 15)", lastCall());

        // Refresh replaces the items: m2 to m4 are gone and the reply's order holds.
        answer("feedrefreshsuccess", page(NEXT, media("m9", BOB), media("m1", BOB)));
        assertEquals("m9 m1", ids());
    }

    @Test
    public void endOfListLoadsMoreNineAtATimeSkippingDuplicatesUntilNoNextUrl() {
        feedShown(firstPage());
        scrollToEnd((ListView) view(R.id.feed_list));
        // The list asks 9 per page.
        assertEquals("javascript:api.moreFeed('" + NEXT.replace("count=15", "count=9") + "')", lastCall());

        // m4 is already shown and is skipped; no next_url, so paging ends.
        answer("feedmoresuccess", page(null, media("m4", BOB), media("m5", BOB), media("m6", BOB)));
        assertEquals("m1 m2 m3 m4 m5 m6", ids());

        String before = lastCall();
        scrollToEnd((ListView) view(R.id.feed_list));
        // No new call, as no next URL is left.
        assertEquals(before, lastCall());
    }

    @Test
    public void endOfGridLoadsMoreEighteenAtATime() {
        feedShown(firstPage());
        click(R.id.feed_grid_btn);
        GridViewWithHeaderAndFooter grid = view(R.id.feed_grid_hf);
        scrollToEnd(grid);
        // The grid asks 18 per page.
        assertEquals("javascript:api.moreFeed('" + NEXT.replace("count=15", "count=18") + "')", lastCall());

        answer("feedmoresuccess", page(null, media("m5", BOB), media("m6", BOB)));
        assertEquals(6, App.feedGridAdapter.getCount());
    }

    @Test
    public void firstLoadErrorShowsRetryWhichLoadsAgain() {
        launchSignedIn(null);
        answer("tokenready");
        answer("feedfirsterror");
        assertTrue(shown(R.id.feed_refresh));
        assertFalse(shown(R.id.feed_progress));
        assertEquals("Couldn't load feed!", toast());

        // Clears the last URL so the assertion below sees the retry's own call.
        web.loadUrl("about:blank");
        click(R.id.feed_refresh);
        assertEquals("javascript:api.getFeed('" + TOKEN + "', 15)", lastCall());
        assertTrue(shown(R.id.feed_progress));
    }

    @Test
    public void unreadableFeedHidesLoaderAndStopsPaging() {
        launchSignedIn(null);
        answer("tokenready");
        answer("feedsuccess", "<html>");
        assertFalse(shown(R.id.feed_loading));
        assertEquals("", App.feedNextUrl);
    }

    @Test
    public void refreshAndMoreErrorsToast() {
        feedShown(firstPage());
        answer("feedrefresherror");
        assertEquals("Couldn't refresh feed!", toast());
        answer("feedmoreerror");
        assertEquals("Couldn't load more feed!", toast());
        assertEquals("m1 m2 m3 m4", ids());
    }

    @Test
    public void adComesSecondAfterRefresh() {
        feedShown(firstPage());
        assertEquals("javascript:api.getAds('" + TOKEN + "')", lastCall());
        // The ad goes in second, after the first feed item.
        answer("adssuccess", single(media("ad1", user("5", "eve"))));
        assertEquals("m1 ad1 m2 m3 m4", ids());

        ListView list = view(R.id.feed_list);
        // Item 1, the ad, past the headers; its row shows "ads" in place of an age.
        list.setSelection(list.getHeaderViewsCount() + 1);
        letTimePass(50);
        TextView time = list.getChildAt(0).findViewById(R.id.time);
        assertEquals("ads", time.getText().toString());
    }

    @Test
    public void adIsLeftOutOfShortFeeds() {
        feedShown(page(null, media("m1", BOB), media("m2", BOB)));
        answer("adssuccess", single(media("ad1", user("5", "eve"))));
        assertEquals("m1 m2", ids());
    }
}
