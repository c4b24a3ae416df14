/*
 * Checks the static rules the screen tests lean on, without driving any screen. These cover the
 * feed paging URL, the parsing of the OAuth redirect and token reply, the History back stack, the
 * bitmap cache, and the parsing of media, comments and users. It runs under Robolectric so Uri,
 * Bitmap and the span classes work. History and BitmapCache keep static state, so their tests
 * clear it first.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.weldavo.instazoom.instagram.InstagramComment;
import com.weldavo.instazoom.instagram.InstagramItem;
import com.weldavo.instazoom.instagram.InstagramUser;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: paging URLs, OAuth replies, the back stack, the caches and the models. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void feedNextUrlTakesThePageSizeOfListOrGrid() {
        // A null next URL is stored as an empty string.
        App.setFeedNextUrl(null);
        assertEquals("", App.feedNextUrl);
        App.setFeedNextUrl("http://h/feed?count=15&max_id=9");
        // Switching rewrites only the count parameter, 18 for the grid and 9 for the list, and
        // keeps max_id each time.
        App.switchFeedNextGrid();
        assertEquals("http://h/feed?count=18&max_id=9", App.feedNextUrl);
        App.switchFeedNextList();
        assertEquals("http://h/feed?count=9&max_id=9", App.feedNextUrl);
        App.switchFeedNextGrid();
        assertEquals("http://h/feed?count=18&max_id=9", App.feedNextUrl);
    }

    @Test
    public void oauthRedirectAndTokenReplyAreRead() {
        // A code comes back only when there is no error parameter; a redirect carrying both gives
        // null, and so does a null Uri.
        assertEquals("C", App.retrieveAccessCode(Uri.parse("http://h/cb?code=C")));
        assertNull(App.retrieveAccessCode(Uri.parse("http://h/cb?code=C&error=access_denied")));
        assertNull(App.retrieveAccessCode(null));

        // A full reply is flattened into a map keyed access_token, user_id, full_name and
        // profile_picture_url; a user holding only an id, or text that is not JSON, gives null.
        Map<String, String> token = App.parseAccessToken(Jobs.json("access_token", "T",
                "user", Jobs.user("2", "bob")).toString());
        assertEquals("T", token.get("access_token"));
        assertEquals("2", token.get("user_id"));
        assertEquals("BOB Full", token.get("full_name"));
        assertEquals("http://localhost/bob.jpg", token.get("profile_picture_url"));
        assertNull(App.parseAccessToken(Jobs.json("access_token", "T", "user", Jobs.json("id", "2")).toString()));
        assertNull(App.parseAccessToken("not json"));
    }

    @Test
    public void backStackIsSafeWhenEmpty() {
        History.clear();
        // On an empty stack pop and current return null and replace adds an entry; on a filled one
        // replace swaps the top, so pop returns 7 and leaves 5.
        assertNull(History.pop());
        assertNull(History.current());
        History.replace(5);
        assertEquals(1, History.count());
        History.push(6, "m1");
        assertEquals("m1", History.current().currentItemId);
        History.replace(7);
        assertEquals(7, History.pop().view);
        assertEquals(5, History.current().view);
        History.clear();
        assertEquals(0, History.count());
    }

    @Test
    public void bitmapCacheDropsFiveOldestWhenFull() {
        BitmapCache.clear();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Adds k0 to k30, 31 entries in all; afterwards k0 to k4 are gone while k5 and k30 remain,
        // so filling the cache evicts the five oldest together.
        for (int i = 0; i <= 30; i++) {
            BitmapCache.add("k" + i, bitmap);
        }
        assertFalse(BitmapCache.has("k4"));
        assertTrue(BitmapCache.has("k5"));
        assertSame(bitmap, BitmapCache.get("k30"));
        BitmapCache.clear();
        assertFalse(BitmapCache.has("k30"));
    }

    /**
     * keysAndValues alternates String keys and their values, which add or overwrite fields on
     * media before it is parsed.
     */
    static InstagramItem parse(JSONObject media, Object... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            media.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return InstagramItem.parse(media);
    }

    @Test
    public void mediaLabelsFollowTheCounts() throws Exception {
        // With zero counts the like label is empty, and the like count, comment count and caption
        // views are all GONE.
        InstagramItem none = parse(Jobs.media("m1", Jobs.user("2", "bob"), "image", 0, 0, null));
        assertEquals("", none.like_count_str);
        assertEquals(View.GONE, none.like_count_visibility);
        assertEquals(View.GONE, none.comment_count_visibility);
        assertEquals(View.GONE, none.caption_visibility);
        // One like and one comment take the singular labels; user_has_liked shows the liked icon,
        // and an image shows the zoom control.
        InstagramItem one = parse(Jobs.media("m1", Jobs.user("2", "bob"), "image", 1, 1, null), "user_has_liked", true);
        assertEquals("1 LIKE", one.like_count_str);
        assertEquals("1 COMMENT", one.comment_count_str);
        assertEquals(View.VISIBLE, one.liked_visibility);
        assertEquals(View.VISIBLE, one.zoom_visibility);
        InstagramItem video = parse(Jobs.media("v1", Jobs.user("2", "bob"), "video", 12, 3, null));
        assertEquals("12 LIKES", video.like_count_str);
        assertEquals("3 COMMENTS", video.comment_count_str);
        assertEquals(View.VISIBLE, video.video_visibility);
        assertEquals(View.GONE, video.zoom_visibility);
        assertEquals("http://localhost/v1.mp4", video.vid_low);
    }

    @Test
    public void captionGetsMissingTagsAndClickableTagsMentionsLinksAndTaggedUsers() throws Exception {
        JSONArray tagged = new JSONArray().put(Jobs.json("user", Jobs.user("3", "ann"))).put(Jobs.json("user", Jobs.user("4", "bo")));
        // The caption's #Sun already matches the tag sun ignoring case, so only #sea is appended,
        // followed by a space; trailing dots and commas stay outside the mention and link spans.
        InstagramItem item = parse(Jobs.media("m1", Jobs.user("2", "bob"), "image", 1, 1, "Hi #Sun with @cat. at sun.example.com, sea.example.org."),
                "tags", new JSONArray().put("sun").put("sea"), "users_in_photo", tagged);
        assertEquals(View.VISIBLE, item.caption_visibility);
        assertEquals("Hi #Sun with @cat. at sun.example.com, sea.example.org. #sea ", item.caption_span.toString());
        assertEquals("#Sun @cat sun.example.com sea.example.org #sea", covered(item.caption_span));
        // Tagged users are joined with a comma, each name clickable, and are registered so
        // App.hasUser finds them.
        assertEquals("ann, bo", item.users_span.toString());
        assertEquals("ann bo", covered(item.users_span));
        assertTrue(App.hasUser("4"));

        JSONObject untagged = Jobs.media("m2", Jobs.user("2", "bob"), "image", 1, 1, "Just #sky");
        // Without a tags field, the caption's own hashtags are still made clickable.
        untagged.remove("tags");
        assertEquals("#sky", covered(InstagramItem.parse(untagged).caption_span));
    }

    /** The texts under the clickable spans, in order. */
    static String covered(Spanned text) {
        StringBuilder covered = new StringBuilder();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Sorted by start so the result follows text order whatever order getSpans returns.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        for (ClickableSpan span : spans) {
            covered.append(covered.length() == 0 ? "" : " ").append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return covered.toString();
    }

    /**
     * Parses a comment created secondsAgo seconds before now, given in epoch seconds as a string,
     * and returns its age label.
     */
    static String age(long secondsAgo) throws Exception {
        return InstagramComment.parse(Jobs.json("id", "c1", "from", Jobs.user("4", "dave"), "text", "hi",
                "created_time", String.valueOf(System.currentTimeMillis() / 1000 - secondsAgo))).time_str;
    }

    @Test
    public void commentAgeAndClickableAuthorTagsAndMentions() throws Exception {
        // A clock tick between building and parsing can make 30 seconds read 31; 15 days reads 2
        // weeks.
        assertTrue(age(30).matches("3[01] seconds ago"));
        assertEquals("1 minute ago", age(90));
        assertEquals("5 hours ago", age(5 * 3600 + 60));
        assertEquals("3 days ago", age(3 * 86400 + 60));
        assertEquals("2 weeks ago", age(15 * 86400));

        Spanned text = InstagramComment.parse(Jobs.json("id", "c1", "from", Jobs.user("4", "dave"),
                "text", "go #here @you", "created_time", "0")).text_span;
        // The author's name is put before the text and is clickable along with the tag and the
        // mention; with no from field, nothing is prefixed.
        assertEquals("dave #here @you", covered(text));

        Spanned anonymous = InstagramComment.parse(Jobs.json("id", "c2", "text", "hi #there", "created_time", "0")).text_span;
        assertEquals("hi #there", anonymous.toString());
        assertEquals("#there", covered(anonymous));
    }

    @Test
    public void userMergeKeepsWhatTheNewCopyDoesNotKnow() {
        InstagramUser known = InstagramUser.parse(Jobs.json("id", "2", "username", "bob",
                "counts", Jobs.json("media", 4, "followed_by", 5, "follows", 6)));
        known.relationship = InstagramUser.FOLLOWING;
        InstagramUser fresh = InstagramUser.parse(Jobs.json("id", "2", "username", "bobby", "counts", Jobs.json("media", 7)));
        // merge takes the username and media count from the fresh copy but keeps the follower
        // count it lacks and the relationship set earlier.
        known.merge(fresh);
        assertEquals("bobby", known.username);
        assertEquals(7, known.media_count);
        assertEquals(5, known.follower_count);
        assertEquals(InstagramUser.FOLLOWING, known.relationship);
    }
}
