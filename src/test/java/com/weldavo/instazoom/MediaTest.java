/*
 * Opens media cards from the feed grid and checks what they show and how they answer likes, likers
 * and comments. openFirstMedia builds a feed of the given item plus m2, turns on the grid, waits
 * for layout and clicks the first thumbnail. card then reads the card back as the second child of
 * media_view. Each later step clicks a label or icon on that card and checks the script call it
 * sends. It then answers with a reply keyed by media id and checks the list or loader that
 * follows.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 5 (media card), job 6 (like / unlike), job 7 (likers) and job 8 (comments). */
public class MediaTest extends Jobs {
    static final JSONObject BOB = user("2", "bob");

    /** Feed shown, grid on, and the first thumbnail opened. */
    View openFirstMedia(JSONObject first) {
        feedShown(page(null, first, media("m2", BOB, "image", 1, 0, null)));
        click(R.id.feed_grid_btn);
        // Gives the grid time to lay out its children before getChildAt is used.
        letTimePass(50);
        GridView grid = view(R.id.feed_grid_hf);
        // Item k of the feed sits at grid position numColumns plus k, and getChildAt counts only
        // from the first visible position, so that is subtracted; k is 0 here, 1 and 3 in later
        // tests.
        click(grid.getChildAt(grid.getNumColumns() - grid.getFirstVisiblePosition()).findViewById(R.id.thumb));
        return card();
    }

    View card() {
        return ((LinearLayout) view(R.id.media_view)).getChildAt(1);
    }

    String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void thumbnailOpensMediaCard() {
        // The caption yields three clickable spans: #beach, @dave and the bare link.
        View card = openFirstMedia(media("m1", BOB, "image", 3, 2, "Sunset #beach with @dave at beach.example.com"));
        assertTrue(shown(R.id.media));
        assertFalse(shown(R.id.feed));
        assertEquals("bob", text(card, R.id.name));
        assertEquals("2m", text(card, R.id.time));
        assertEquals("3 LIKES", text(card, R.id.like));
        assertEquals("2 COMMENTS", text(card, R.id.comment));
        Spanned caption = (Spanned) ((TextView) card.findViewById(R.id.caption)).getText();
        assertEquals(3, caption.getSpans(0, caption.length(), ClickableSpan.class).length);

        click(R.id.media_back_btn);
        assertTrue(shown(R.id.feed));
        GridView grid = view(R.id.feed_grid_hf);
        // m2 was made with 1 like and 0 comments, so the like label drops its plural and the
        // comment label is hidden.
        click(grid.getChildAt(grid.getNumColumns() + 1 - grid.getFirstVisiblePosition()).findViewById(R.id.thumb));
        assertEquals("1 LIKE", text(card(), R.id.like));
        assertEquals(View.GONE, card().findViewById(R.id.comment).getVisibility());
    }

    @Test
    public void doubleTapAndLikedIconFlipTheLike() {
        View card = openFirstMedia(media("m1", BOB));
        // A double tap takes the default 3 likes to 4 and sets user_has_liked on the item stored
        // under m1 in App.instagramItems.
        tap(card.findViewById(R.id.media), 2);
        assertEquals("4 LIKES", text(card, R.id.like));
        assertTrue(card.findViewById(R.id.liked).getVisibility() == View.VISIBLE);
        assertTrue(App.instagramItems.get("m1").user_has_liked);
        assertEquals("javascript:api.likeMedia('" + TOKEN + "', 'm1')", lastCall());

        click(card.findViewById(R.id.liked));
        assertEquals("3 LIKES", text(card, R.id.like));
        assertEquals(View.GONE, card.findViewById(R.id.liked).getVisibility());
        assertEquals("javascript:api.unlikeMedia('" + TOKEN + "', 'm1')", lastCall());
    }

    @Test
    public void likeBehindTheAdKeepsTheFeedInOrder() {
        feedShown(page(null, media("m1", BOB), media("m2", BOB), media("m3", BOB)));
        answer("adssuccess", single(media("ad1", user("5", "eve"))));
        click(R.id.feed_grid_btn);
        letTimePass(50);
        GridView grid = view(R.id.feed_grid_hf);
        // With ad1 inserted after m1 the order is m1 ad1 m2 m3, so position numColumns + 3 is m3;
        // after the like the order is unchanged and adapter item 3 reads 4 LIKES.
        click(grid.getChildAt(grid.getNumColumns() + 3 - grid.getFirstVisiblePosition()).findViewById(R.id.thumb));
        tap(card().findViewById(R.id.media), 2);
        click(R.id.media_back_btn);
        assertEquals("m1 ad1 m2 m3", FeedTest.ids());
        assertEquals("4 LIKES", ((com.weldavo.instazoom.instagram.InstagramItem) App.feedGridAdapter.getItem(3)).like_count_str);
    }

    @Test
    public void likeLabelListsLikers() {
        View card = openFirstMedia(media("m1", BOB));
        click(card.findViewById(R.id.like));
        assertTrue(shown(R.id.like));
        assertEquals("LIKES", ((TextView) view(R.id.like_title)).getText().toString());
        assertEquals("javascript:api.getLikes('" + TOKEN + "', 'm1')", lastCall());

        // eve has an empty full name, so her row hides the full-name view; dave's full name comes
        // from the user helper as DAVE Full.
        answer("likessuccess", page(null, user("4", "dave"), json("id", "5", "username", "eve", "full_name", "",
                "profile_picture", "")), "m1");
        assertFalse(shown(R.id.like_loading));
        ListView list = view(R.id.like_list);
        letTimePass(50);
        View dave = list.getChildAt(1);
        assertEquals("dave", ((TextView) dave.findViewById(R.id.username)).getText().toString());
        assertEquals("DAVE Full", ((TextView) dave.findViewById(R.id.fullname)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.fullname).getVisibility());
    }

    @Test
    public void likersErrorShowsRetry() {
        View card = openFirstMedia(media("m1", BOB));
        click(card.findViewById(R.id.like));
        answer("likeserror", "m1");
        assertTrue(shown(R.id.like_refresh));
        assertEquals("Couldn't load likes!", toast());
        // Blanking the web view clears lastCall, so the next assertion proves the refresh button
        // sends getLikes again.
        web.loadUrl("about:blank");
        click(R.id.like_refresh);
        assertEquals("javascript:api.getLikes('" + TOKEN + "', 'm1')", lastCall());
    }

    @Test
    public void likersAndCommentsLoaderHidesWithNoneOrAfterAFeedRefresh() {
        View card = openFirstMedia(media("m1", BOB));
        click(card.findViewById(R.id.like));
        // A feed refresh arriving while the likers screen is open must not stop the later likers
        // reply from hiding its loader.
        answer("feedrefreshsuccess", page(null, media("m1", BOB), media("m2", BOB)));
        answer("likessuccess", page(null, user("4", "dave")), "m1");
        assertFalse(shown(R.id.like_loading));

        click(R.id.like_back_btn);
        click(card().findViewById(R.id.like));
        assertTrue(shown(R.id.like_loading));
        // An empty page also hides the loader, for likers and for comments.
        answer("likessuccess", page(null), "m1");
        assertFalse(shown(R.id.like_loading));

        click(R.id.like_back_btn);
        click(card().findViewById(R.id.comment));
        answer("commentsuccess", page(null), "m1");
        assertFalse(shown(R.id.comment_loading));
    }

    @Test
    public void commentLabelListsCommentsLastInView() {
        View card = openFirstMedia(media("m1", BOB));
        click(card.findViewById(R.id.comment));
        assertTrue(shown(R.id.comment));
        assertEquals("javascript:api.getComments('" + TOKEN + "','m1')", lastCall());

        // Eight comments, each created 7200 seconds ago so their age reads 2 hours ago; the shown
        // text is the author's name followed by the comment.
        Object[] comments = new Object[8];
        for (int i = 0; i < comments.length; i++) {
            comments[i] = json("id", "c" + i, "from", user("4", "dave"), "text", "nice #beach @bob " + i,
                    "created_time", String.valueOf(System.currentTimeMillis() / 1000 - 7200));
        }
        answer("commentsuccess", page(null, comments), "m1");
        letTimePass(50);
        ListView list = view(R.id.comment_list);
        assertFalse(shown(R.id.comment_loading));
        // The list opens scrolled to its last comment.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.comment);
        assertEquals("dave nice #beach @bob 7", last.getText().toString());
        assertEquals("2 hours ago", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.time)).getText().toString());

        // A hashtag in a comment is clickable and opens the hashtag screen.
        clickSpan(last, "#beach");
        assertTrue(shown(R.id.hashtag));
    }

    @Test
    public void commentErrorShowsRetry() {
        View card = openFirstMedia(media("m1", BOB));
        click(card.findViewById(R.id.comment));
        answer("commenterror", "m1");
        assertTrue(shown(R.id.comment_refresh));
        assertEquals("Couldn't load comment!", toast());
    }
}
