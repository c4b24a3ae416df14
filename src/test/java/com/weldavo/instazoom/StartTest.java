/*
 * Checks how the app starts in the Robolectric host. With nothing stored, only the login screen
 * shows. With a stored token, no feed request is made until the api reports tokenready. An expired
 * token ends in a logout, and a network error in a toast. Each test launches a fresh activity
 * through the shared Jobs helpers, answers it with api events, and then checks the screens and the
 * last URL the web view loaded.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1 (start), job 21 (token expired) and job 22 (network error). */
public class StartTest extends Jobs {

    @Test
    public void firstStartShowsLoginAndLoadsStartPage() {
        launch();
        assertTrue(shown(R.id.login));
        assertTrue(shown(R.id.login_logo));
        assertTrue(shown(R.id.login_btn));
        assertFalse(shown(R.id.login_box));
        // Each of these screens must be GONE and not merely invisible, so none of them takes
        // layout space behind the login screen.
        for (int screen : new int[] {R.id.feed, R.id.search, R.id.user, R.id.hashtag, R.id.like, R.id.comment,
                R.id.media, R.id.zoom, R.id.profile}) {
            assertEquals(View.GONE, view(screen).getVisibility());
        }
        assertEquals("file:///android_asset/www/index.html", lastCall());
    }

    @Test
    public void storedTokenStartsFeedOnceTheApiIsReady() {
        // launchSignedIn(null) starts with a stored token but no saved feed. Until tokenready
        // arrives, the only load is the api page itself.
        launchSignedIn(null);
        assertFalse(shown(R.id.login));
        assertEquals("file:///android_asset/www/index.html", lastCall());

        answer("tokenready");
        assertTrue(shown(R.id.feed));
        assertTrue(shown(R.id.feed_loading));
        assertEquals("javascript:api.getFeed('" + TOKEN + "', 15)", lastCall());
    }

    @Test
    public void savedFeedIsShownAtOnceThenRefreshed() {
        // With a saved page, both rows show before any network answer, so the spinner stays hidden
        // and the call is refreshFeed rather than getFeed.
        launchSignedIn(page(null, media("m1", user("2", "bob")), media("m2", user("4", "dave"))));
        answer("tokenready");
        assertEquals(2, App.feedAdapter.getCount());
        assertEquals("bob", App.feedList.get(0).user.username);
        assertFalse(shown(R.id.feed_loading));
        assertEquals("javascript:api.refreshFeed('" + TOKEN + "', 15)", lastCall());
    }

    @Test
    public void expiredTokenLogsOut() {
        feedShown(page(null, media("m1", user("2", "bob")), media("m2", user("4", "dave"))));
        answer("tokenexpired");
        assertEquals("Session expired!", toast());
        assertTrue(shown(R.id.login));
        assertFalse(shown(R.id.feed));
        // This reads the preferences directly, so it proves the token is removed from storage and
        // not only from the screen.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("access_token", null));
    }

    @Test
    public void networkErrorIsToasted() {
        launch();
        answer("networkerror");
        assertEquals("Network Error. Please enable your internet connection.", toast());
    }
}
