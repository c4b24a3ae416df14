/*
 * Opens the profile overlay from a feed row's picture and follows it through its replies. A
 * relationship reply sets the follow button, and a user detail reply fills the counts, bio and
 * website; both are keyed by the user id. The follow button changes its label and the follower
 * count at once. A follow or unfollow error puts both back and shows the error text as a toast.
 * The count labels open the likers screen as a follower or following list, and the signed-in
 * user's own profile offers logout.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 17 (profile overlay), job 18 (followers / following) and job 19 (logout). */
public class ProfileTest extends Jobs {
    static final JSONObject BOB = user("2", "bob");

    /** Feed shown; the picture of the first row's owner opened. */
    void openBobsProfile() {
        feedShown(page(null, media("m1", BOB), media("m2", user("4", "dave"))));
        // bob owns the first row, so this opens user 2.
        click(row(R.id.feed_list, 0).findViewById(R.id.pic));
    }

    /**
     * Bob with a bio, a website and counts of 42 posts, 10 followers and 7 followed; the
     * JSONException is wrapped so callers need not declare it.
     */
    static String bobInDetail() {
        JSONObject bob = user("2", "bob");
        try {
            bob.put("bio", "Coffee, see bob.example.com").put("website", "http://bob.example.com")
                    .put("counts", json("media", 42, "followed_by", 10, "follows", 7));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
        return single(bob);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void pictureOpensProfileFilledByRelationshipAndDetail() {
        openBobsProfile();
        assertTrue(shown(R.id.profile));
        assertEquals("bob", text(R.id.profile_username));
        // Until the replies come, the follower count and the button show ... as placeholders.
        assertEquals("...", text(R.id.profile_follower_count));
        assertEquals("...", text(R.id.profile_btn));
        assertEquals("javascript:api.getUserDetail('" + TOKEN + "', '2')", lastCall());

        answer("relationshipsuccess", single(json("outgoing_status", "follows")), "2");
        assertEquals("FOLLOWING", text(R.id.profile_btn));
        answer("userdetailsuccess", bobInDetail(), "2");
        assertEquals("42", text(R.id.profile_post_count));
        assertEquals("10", text(R.id.profile_follower_count));
        assertEquals("7", text(R.id.profile_following_count));

        clickSpan((TextView) view(R.id.profile_bio), "bob.example.com");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://bob.example.com", link.getDataString());
        click(R.id.profile_website);
        assertEquals("http://bob.example.com", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void buttonFollowsAndUnfollowsAtOnceAndErrorsPutItBack() {
        openBobsProfile();
        answer("relationshipsuccess", single(json("outgoing_status", "follows")), "2");
        answer("userdetailsuccess", bobInDetail(), "2");
        Button button = view(R.id.profile_btn);

        // Unfollow is applied before any reply, so 10 followers become 9. The unfollowerror reply,
        // whose third argument is the message, restores 10 and FOLLOWING.
        click(button);
        assertEquals("+ FOLLOW", text(R.id.profile_btn));
        assertEquals("9", text(R.id.profile_follower_count));
        assertEquals("javascript:api.unfollow('" + TOKEN + "', '2')", lastCall());
        answer("unfollowerror", "2", "Try again later");
        assertEquals("FOLLOWING", text(R.id.profile_btn));
        assertEquals("10", text(R.id.profile_follower_count));
        assertEquals("Try again later", toast());

        // Two clicks unfollow and then follow, so follow is the last call; its error drops back to
        // + FOLLOW and 9.
        click(button);
        click(button);
        assertEquals("FOLLOWING", text(R.id.profile_btn));
        assertEquals("javascript:api.follow('" + TOKEN + "', '2')", lastCall());
        answer("followerror", "2", "Too many follows");
        assertEquals("+ FOLLOW", text(R.id.profile_btn));
        assertEquals("9", text(R.id.profile_follower_count));
        assertEquals("Too many follows", toast());
    }

    @Test
    public void privateAccountIsRequested() {
        openBobsProfile();
        answer("relationshipsuccess", single(json("outgoing_status", "none")), "2");
        answer("userdetailprivate", "2");
        assertEquals("This account is private.", toast());
        // On a private account with status none, following shows REQUESTED, and a second click
        // unfollows.
        click(R.id.profile_btn);
        assertEquals("REQUESTED", text(R.id.profile_btn));
        assertEquals("javascript:api.follow('" + TOKEN + "', '2')", lastCall());
        click(R.id.profile_btn);
        assertEquals("+ FOLLOW", text(R.id.profile_btn));
        assertEquals("javascript:api.unfollow('" + TOKEN + "', '2')", lastCall());
    }

    @Test
    public void countsOpenFollowerAndFollowingLists() {
        openBobsProfile();
        answer("userdetailsuccess", bobInDetail(), "2");
        // The follower count hides the profile and reuses the likers screen, titled FOLLOWER.
        click(R.id.profile_follower);
        assertFalse(shown(R.id.profile));
        assertTrue(shown(R.id.like));
        assertEquals("FOLLOWER", text(R.id.like_title));
        assertEquals("javascript:api.getFollower('" + TOKEN + "', '2')", lastCall());
        answer("followersuccess", page(null, user("1", "alice"), user("4", "dave")), "2");
        assertEquals("dave", ((TextView) row(R.id.like_list, 1).findViewById(R.id.username)).getText().toString());

        // After going back, the profile is reopened from bob's picture before the following count
        // is tried.
        click(R.id.like_back_btn);
        click(row(R.id.feed_list, 0).findViewById(R.id.pic));
        click(R.id.profile_following);
        assertEquals("FOLLOWING", text(R.id.like_title));
        assertEquals("javascript:api.getFollowing('" + TOKEN + "', '2')", lastCall());
        answer("followingsuccess", page(null, user("1", "alice"), user("5", "eve")), "2");
        assertEquals("eve", ((TextView) row(R.id.like_list, 1).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void ownProfileLogsOut() {
        feedShown(page(null, media("m1", BOB), media("m2", BOB)));
        // The feed's own picture opens the signed-in user's profile, where the button reads
        // Logout.
        click(R.id.feed_pic);
        assertEquals("alice", text(R.id.profile_username));
        assertEquals("Logout", text(R.id.profile_btn));

        // Logout empties the preferences, clears App.token and the feed list, and returns to
        // login.
        click(R.id.profile_btn);
        assertTrue(shown(R.id.login));
        assertFalse(shown(R.id.feed));
        assertFalse(shown(R.id.profile));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(App.token);
        assertEquals(0, App.feedList.size());
    }
}
