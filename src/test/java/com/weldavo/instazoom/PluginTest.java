/*
 * Sends success replies that carry no data and checks each ends like its call's error. The client
 * reply resets login, the feed reply shows the refresh button, and the more-feed reply toasts. The
 * user feed reply carries a page but no id argument.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import org.junit.Test;

/** InstaPlugin's branches for replies that come without their data. */
public class PluginTest extends Jobs {

    @Test
    public void repliesMissingTheirDataEndInTheErrorOfTheirCall() {
        launch();
        answer("tokenready");
        click(R.id.login_btn);
        answer("clientsuccess");
        assertEquals("Login failed!", toast());
        assertTrue(shown(R.id.login_logo));

        launchSignedIn(null);
        answer("tokenready");
        answer("feedsuccess");
        assertTrue(shown(R.id.feed_refresh));
        assertEquals("Couldn't load feed!", toast());

        answer("feedmoresuccess");
        assertEquals("Couldn't load more feed!", toast());
        answer("userfeedsuccess", page(null, media("m1", user("2", "bob"))));
        assertEquals("Couldn't load feed!", toast());
    }
}
