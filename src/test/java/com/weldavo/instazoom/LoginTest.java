/*
 * Drives the login screen through its OAuth exchange and checks each way it ends. A sign-in starts
 * only after the tokenready reply. The login button then asks for the client, and the
 * clientsuccess reply supplies two things: the authorize page for the sign-in web view and the
 * redirect prefix its web view client watches. A redirect's code goes to getToken. The
 * tokensuccess reply either stores the token and opens the feed, or, like each error path here,
 * returns the screen to its logo with a "Login failed!" toast.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 2: log in through the OAuth pages, and each way it fails. */
public class LoginTest extends Jobs {
    static final String AUTHORIZE = "http://localhost:8080/oauth/authorize/?client_id=instazoom";
    static final String REDIRECT = "http://localhost/instazoom/oauth";

    /**
     * Must run right after a launch: the login button sends getClient only once tokenready has
     * been answered, and the box replaces the logo before the client reply arrives.
     */
    private void openSignIn() {
        launch();
        answer("tokenready");
        click(R.id.login_btn);
        assertEquals("javascript:api.getClient()", lastCall());
        assertTrue(shown(R.id.login_box));
        assertFalse(shown(R.id.login_logo));
        // Both URIs are needed; a reply with only authorization_uri fails the login, as
        // clientReplyMissingRedirectFailsLogin shows.
        answer("clientsuccess", json("authorization_uri", AUTHORIZE, "redirect_uri", REDIRECT).toString());
    }

    private void redirect(String url) {
        WebView auth = view(R.id.login_web);
        // The web view client claims every URL passed here, the redirect as well as other sign-in
        // pages; settle then lets the work it queued run before the caller asserts.
        assertTrue(shadowOf(auth).getWebViewClient().shouldOverrideUrlLoading(auth, url));
        settle();
    }

    private void assertLoginReset() {
        assertEquals("Login failed!", toast());
        assertTrue(shown(R.id.login));
        assertTrue(shown(R.id.login_logo));
        assertFalse(shown(R.id.login_box));
        assertFalse(shown(R.id.login_loading));
    }

    @Test
    public void redirectCodeIsTradedForTokenAndFeedStarts() {
        openSignIn();
        WebView auth = view(R.id.login_web);
        assertEquals(AUTHORIZE, shadowOf(auth).getLastLoadedUrl());

        // The code in the redirect's query, C0DE, goes quoted into getToken.
        redirect(REDIRECT + "?code=C0DE");
        assertEquals("javascript:api.getToken('C0DE')", lastCall());

        answer("tokensuccess", json("access_token", "NEW", "user", json("id", "2", "username", "bob",
                "full_name", "Bob Brown", "profile_picture", "http://localhost/bob.jpg")).toString());
        // The token lands in the app preferences under access_token; the missing-user case further
        // down leaves that key null.
        assertEquals("NEW", RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("access_token", null));
        assertEquals("bob", App.user.username);
        assertFalse(shown(R.id.login));
        assertTrue(shown(R.id.feed));
        assertEquals("javascript:api.getFeed('NEW', 15)", lastCall());
    }

    @Test
    public void otherPagesOfTheSignInLoadInPlace() {
        openSignIn();
        WebView auth = view(R.id.login_web);
        redirect("http://localhost:8080/oauth/authorize/next");
        assertEquals("http://localhost:8080/oauth/authorize/next", shadowOf(auth).getLastLoadedUrl());
        // Loading another sign-in page sends no new script call, so getClient is still the last
        // one.
        assertEquals("javascript:api.getClient()", lastCall());
    }

    @Test
    public void clientErrorFailsLogin() {
        launch();
        answer("tokenready");
        click(R.id.login_btn);
        answer("clienterror");
        assertLoginReset();
    }

    @Test
    public void clientReplyMissingRedirectFailsLogin() {
        launch();
        answer("tokenready");
        click(R.id.login_btn);
        answer("clientsuccess", json("authorization_uri", AUTHORIZE).toString());
        assertLoginReset();
    }

    @Test
    public void tokenErrorAndTokenReplyMissingUserFailLogin() {
        openSignIn();
        redirect(REDIRECT + "?error=access_denied&error_reason=user_denied");
        answer("tokenerror");
        assertLoginReset();

        // A second sign-in in the same test checks that the reset leaves the screen able to start
        // again.
        openSignIn();
        redirect(REDIRECT + "?code=C0DE");
        answer("tokensuccess", json("access_token", "NEW").toString());
        assertLoginReset();
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("access_token", null));
    }

    @Test
    public void cancelResetsLoginScreen() {
        openSignIn();
        click(R.id.login_cancel_btn);
        assertTrue(shown(R.id.login_logo));
        assertFalse(shown(R.id.login_box));
        // Cancelling also blanks the sign-in web view.
        assertEquals("about:blank", shadowOf((WebView) view(R.id.login_web)).getLastLoadedUrl());
    }
}
