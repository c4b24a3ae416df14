/*
 * Tests the hashtag screen end to end. The feed is shown as a list and a #tag span in the first
 * caption is clicked. Each test reads the javascript:api call the activity made and answers it as
 * the web layer would. The tests cover the first page and paging, keeping each tag's items for
 * reopening, dropping a late reply for a tag opened earlier, and the error and retry paths for
 * both the first page and paging.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 15: a #tag opens the hashtag screen, with paging, per-tag history and its error. */
public class HashtagTest extends Jobs {
    static final JSONObject BOB = user("2", "bob");
    /**
     * The first page's next_url. Paging is expected to request it with count raised from 15 to 18.
     */
    static final String NEXT = "http://localhost/v1/tags/sunset/media/recent?access_token=" + TOKEN + "&count=15&max_id=s2";

    /** Feed shown as a list; the given tag of the first row's caption opened. */
    void openTag(String tag) {
        clickSpan((TextView) row(R.id.feed_list, 0).findViewById(R.id.caption), tag);
    }

    void showFeed() {
        // The caption has two tags, #sunset and #beach, each covered by its own clickable span.
        feedShown(page(null, media("m1", BOB, "image", 1, 1, "Evening #sunset at the #beach"), media("m2", BOB)));
    }

    @Test
    public void tagOpensHashtagScreenWithPaging() {
        showFeed();
        openTag("#sunset");
        assertTrue(shown(R.id.hashtag));
        // The title shows the tag in upper case.
        assertEquals("#SUNSET", ((TextView) view(R.id.hashtag_title)).getText().toString());
        assertEquals("javascript:api.getHashtag('" + TOKEN + "','sunset', 15)", lastCall());

        answer("hashtagsuccess", page(NEXT, media("s1", BOB), media("s2", BOB)), "sunset");
        assertFalse(shown(R.id.hashtag_loading));
        assertEquals(2, App.hashtagGridAdapter.getCount());

        GridView grid = view(R.id.hashtag_grid);
        // Selecting the last item scrolls the grid to its end. After 50 ms of layout, that sends
        // the load-more request.
        grid.setSelection(grid.getCount() - 1);
        letTimePass(50);
        // The more request reuses next_url with count=18 and passes the tag name.
        assertEquals("javascript:api.moreHashtag('" + NEXT.replace("count=15", "count=18") + "', 'sunset')", lastCall());
        answer("hashtagmoresuccess", page(null, media("s3", BOB)), "sunset");
        assertEquals(3, App.hashtagGridAdapter.getCount());
    }

    @Test
    public void eachTagKeepsItsItemsForReopening() {
        showFeed();
        openTag("#sunset");
        answer("hashtagsuccess", page(null, media("s1", BOB), media("s2", BOB)), "sunset");
        click(R.id.hashtag_back_btn);
        openTag("#beach");
        assertEquals("javascript:api.getHashtag('" + TOKEN + "','beach', 15)", lastCall());
        answer("hashtagsuccess", page(null, media("b1", BOB), media("b2", BOB), media("b3", BOB)), "beach");
        assertEquals(3, App.hashtagGridAdapter.getCount());
        click(R.id.hashtag_back_btn);

        openTag("#sunset");
        // Reopening sunset shows its two kept items at once, with no loading view and no new
        // request: the last call is still the one for beach.
        assertEquals(2, App.hashtagGridAdapter.getCount());
        assertFalse(shown(R.id.hashtag_loading));
        assertEquals("javascript:api.getHashtag('" + TOKEN + "','beach', 15)", lastCall());
    }

    @Test
    public void replyForTheTagBeforeIsNotShownUnderTheNextOne() {
        showFeed();
        openTag("#sunset");
        click(R.id.hashtag_back_btn);
        openTag("#beach");
        answer("hashtagsuccess", page(null, media("b1", BOB)), "beach");
        // The sunset reply arrives while beach is open, and the grid still holds only b1.
        answer("hashtagsuccess", page(null, media("s1", BOB), media("s2", BOB)), "sunset");
        assertEquals(1, App.hashtagGridAdapter.getCount());
        assertEquals("b1", ((com.weldavo.instazoom.instagram.InstagramItem) App.hashtagGridAdapter.getItem(0)).id);
    }

    @Test
    public void hashtagErrorShowsRetryAndMoreErrorLetsPagingTryAgain() {
        showFeed();
        openTag("#sunset");
        // The error answer names the tag it belongs to.
        answer("hashtagerror", "sunset");
        assertTrue(shown(R.id.hashtag_refresh));
        assertEquals("Couldn't load feed!", toast());
        click(R.id.hashtag_refresh);
        assertEquals("javascript:api.getHashtag('" + TOKEN + "','sunset', 15)", lastCall());

        answer("hashtagsuccess", page(NEXT, media("s1", BOB), media("s2", BOB)), "sunset");
        GridView grid = view(R.id.hashtag_grid);
        grid.setSelection(grid.getCount() - 1);
        letTimePass(50);
        // Replaces the last loaded URL, so the final assertion proves that a new more request went
        // out after the error.
        web.loadUrl("about:blank");
        answer("hashtagmoreerror", "sunset");
        assertEquals("Couldn't load feed!", toast());
        // After the more error, scrolling to the end again retries the same next_url.
        grid.setSelection(grid.getCount() - 1);
        letTimePass(50);
        assertEquals("javascript:api.moreHashtag('" + NEXT.replace("count=15", "count=18") + "', 'sunset')", lastCall());
    }
}
