/*
 * Drives the user screen, which opens when a username, a tagged user or an @mention is tapped.
 * Each user's feed fills a grid adapter and a list adapter, and it pages further when the grid
 * reaches its end. openBob shows the home feed and opens bob; openTaggedFrom goes one user deeper.
 * Each test then answers the api call it expects and checks adapter counts, visible views and the
 * last web view call.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** Job 13 (user feed) and job 14 (@mention). */
public class UserTest extends Jobs {
    static final JSONObject BOB = user("2", "bob");
    static final JSONObject DAVE = user("4", "dave");
    /**
     * This is the next-page URL returned with bob's first page. Paging must send it back with
     * count raised from 15 to 18.
     */
    static final String NEXT = "http://localhost/v1/users/2/media/recent?access_token=" + TOKEN + "&count=15&max_id=b2";

    /** Feed shown; the first list row's username opened. */
    void openBob() {
        feedShown(page(null, media("m1", BOB, "image", 3, 2, "Out with @dave."), media("m2", DAVE)));
        click(row(R.id.feed_list, 0).findViewById(R.id.name));
    }

    void scrollGridToEnd(GridView grid) {
        // Selecting the last cell scrolls the grid to its end. The short wait lets the scroll
        // handling run before the last call is read.
        grid.setSelection(grid.getCount() - 1);
        letTimePass(50);
    }

    @Test
    public void usernameOpensUserFeedInGridAndListWithPaging() {
        openBob();
        assertTrue(shown(R.id.user));
        assertFalse(shown(R.id.feed));
        assertEquals("BOB", ((TextView) view(R.id.user_title)).getText().toString());
        assertEquals("javascript:api.getUserFeed('" + TOKEN + "', '2', 15)", lastCall());

        answer("userfeedsuccess", page(NEXT, media("b1", BOB), media("b2", BOB)), "2");
        assertFalse(shown(R.id.user_loading));
        assertEquals(2, App.userGridAdapter.getCount());
        assertEquals(2, App.userListAdapter.getCount());
        assertTrue(shown(R.id.user_grid));

        scrollGridToEnd((GridView) view(R.id.user_grid));
        assertEquals("javascript:api.moreUserFeed('" + NEXT.replace("count=15", "count=18") + "', '2')", lastCall());
        // The more-page repeats b2 and adds b3, yet the grid only grows from 2 to 3, so a media
        // already shown is not added twice.
        answer("userfeedmoresuccess", page(null, media("b2", BOB), media("b3", BOB)), "2");
        assertEquals(3, App.userGridAdapter.getCount());

        click(R.id.user_list_btn);
        assertTrue(shown(R.id.user_list));
        assertFalse(shown(R.id.user_grid));
    }

    /** A media of bob's with the given user tagged in it. */
    static JSONObject tagging(String id, JSONObject tagged) throws Exception {
        JSONObject media = media(id, BOB);
        // The tagged user goes in as a {user: ...} entry under users_in_photo, which the list
        // row's users line shows as a clickable name.
        media.getJSONArray("users_in_photo").put(json("user", tagged));
        return media;
    }

    /** Bob's feed shown as a list; the tagged user of its first row opened. */
    void openTaggedFrom(JSONObject tagged) throws Exception {
        openBob();
        answer("userfeedsuccess", page(null, tagging("b1", tagged), media("b2", BOB)), "2");
        // The clickable names are in the list row, so this switches from the grid, which is shown
        // by default, to the list before clicking.
        click(R.id.user_list_btn);
        clickSpan((TextView) row(R.id.user_list, 0).findViewById(R.id.users), tagged.getString("username"));
    }

    @Test
    public void secondUserKeepsFirstFeedForGoingBack() throws Exception {
        openTaggedFrom(DAVE);
        assertEquals("javascript:api.getUserFeed('" + TOKEN + "', '4', 15)", lastCall());
        answer("userfeedsuccess", page(null, media("d1", DAVE), media("d2", DAVE), media("d3", DAVE)), "4");
        assertEquals(3, App.userGridAdapter.getCount());

        // Going back restores bob's title and his two grid items without a new request: the last
        // call is still dave's getUserFeed.
        click(R.id.user_back_btn);
        assertTrue(shown(R.id.user));
        assertEquals("BOB", ((TextView) view(R.id.user_title)).getText().toString());
        assertEquals(2, App.userGridAdapter.getCount());
        assertEquals("javascript:api.getUserFeed('" + TOKEN + "', '4', 15)", lastCall());
    }

    @Test
    public void privateAccountShowsCardWhoseButtonRequestsAndCancels() throws Exception {
        openTaggedFrom(user("3", "carol"));
        answer("userfeedprivate", "3");
        assertTrue(shown(R.id.user_profile));
        assertEquals("This account is private.", ((TextView) view(R.id.user_profile_description)).getText().toString());
        Button follow = view(R.id.user_profile_btn);
        assertEquals("+ FOLLOW", follow.getText().toString());

        // The button toggles. The first press sends follow and shows REQUESTED; the second sends
        // unfollow and restores + FOLLOW.
        click(follow);
        assertEquals("REQUESTED", follow.getText().toString());
        assertEquals("javascript:api.follow('" + TOKEN + "','3')", lastCall());
        click(follow);
        assertEquals("+ FOLLOW", follow.getText().toString());
        assertEquals("javascript:api.unfollow('" + TOKEN + "','3')", lastCall());
    }

    @Test
    public void userFeedErrorsShowRetryAndToast() {
        openBob();
        answer("userfeederror");
        assertTrue(shown(R.id.user_refresh));
        assertEquals("Couldn't load feed!", toast());
        // Loading a blank page clears the last call, so the next assertion proves that the retry
        // button itself sends a fresh getUserFeed.
        web.loadUrl("about:blank");
        click(R.id.user_refresh);
        assertEquals("javascript:api.getUserFeed('" + TOKEN + "', '2', 15)", lastCall());

        answer("userfeedsuccess", page(NEXT, media("b1", BOB), media("b2", BOB)), "2");
        scrollGridToEnd((GridView) view(R.id.user_grid));
        // This clears the last call again, to show that after a failed load-more the next scroll
        // asks for the same page again.
        web.loadUrl("about:blank");
        answer("userfeedmoreerror");
        assertEquals("Couldn't load more feed!", toast());
        scrollGridToEnd((GridView) view(R.id.user_grid));
        assertEquals("javascript:api.moreUserFeed('" + NEXT.replace("count=15", "count=18") + "', '2')", lastCall());
    }

    @Test
    public void mentionOpensThatUsersFeed() throws Exception {
        feedShown(page(null, media("m1", BOB, "image", 3, 2, "Out with @dave."), media("m2", DAVE)));
        clickSpan((TextView) row(R.id.feed_list, 0).findViewById(R.id.caption), "@dave");
        assertTrue(shown(R.id.user));
        assertEquals("DAVE", ((TextView) view(R.id.user_title)).getText().toString());
        assertEquals("javascript:api.getUserFeedByUsername('" + TOKEN + "', 'dave')", lastCall());

        // The picture points at a local file, so user_pic can be filled without the network. The
        // loop below waits up to 100 × 20 ms for it.
        JSONObject dave = user("4", "dave").put("profile_picture", "file://" + new File("stubs/instagram/placeholder.png").getAbsolutePath());
        // Of the two users returned for the name, the app asks for the feed of dave's id 4.
        answer("userfeedusernamesuccess", page(null, dave, user("44", "davey")), "4");
        assertEquals("javascript:api.getUserFeed('" + TOKEN + "', '4', 15)", lastCall());
        ImageView pic = view(R.id.user_pic);
        for (int i = 0; i < 100 && pic.getDrawable() == null; i++) {
            letTimePass(20);
        }
        assertNotNull(pic.getDrawable());
        answer("userfeedsuccess", page(null, media("d1", DAVE), media("d2", DAVE)), "4");
        assertEquals(2, App.userGridAdapter.getCount());
    }

    @Test
    public void mentionOfNobodyToasts() {
        feedShown(page(null, media("m1", BOB, "image", 3, 2, "Out with @nobody"), media("m2", DAVE)));
        clickSpan((TextView) row(R.id.feed_list, 0).findViewById(R.id.caption), "@nobody");
        // An empty result page ends in a toast instead of an opened feed.
        answer("userfeedusernamesuccess", page(null), "");
        assertEquals("Can't find this user!", toast());
    }
}
