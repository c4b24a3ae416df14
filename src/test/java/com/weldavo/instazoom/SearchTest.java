package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Job 16: search users and hashtags as the user types. */
public class SearchTest extends Jobs {

    void type(String text) {
        ((EditText) view(R.id.search_input)).setText(text);
        letTimePass(1000);
    }

    ListView results() {
        ListView list = view(R.id.search_list);
        letTimePass(50);
        return list;
    }

    @Test
    public void typedQuerySearchesUsersAfterASecondAndResultOpensUser() {
        feedShown(page(null, media("m1", user("2", "bob")), media("m2", user("2", "bob"))));
        click(R.id.search_btn);
        assertTrue(shown(R.id.search));
        assertFalse(shown(R.id.feed));

        ((EditText) view(R.id.search_input)).setText("da");
        letTimePass(500);
        assertEquals("javascript:api.getAds('" + TOKEN + "')", lastCall());
        letTimePass(600);
        assertEquals("javascript:api.searchUser('" + TOKEN + "', 'da')", lastCall());

        answer("searchusersuccess", page(null, user("4", "dave"), user("6", "dana")), "da");
        assertEquals(2, results().getCount());
        TextView second = results().getChildAt(1).findViewById(R.id.username);
        assertEquals("dana", second.getText().toString());

        type("dav");
        assertEquals("javascript:api.searchUser('" + TOKEN + "', 'dav')", lastCall());
        answer("searchusersuccess", page(null, user("4", "dave"), user("6", "dana")), "da");
        answer("searchusersuccess", page(null, user("4", "dave")), "dav");
        assertEquals(1, results().getCount());

        click(results().getChildAt(0).findViewById(R.id.name));
        assertTrue(shown(R.id.user));
        assertEquals("javascript:api.getUserFeed('" + TOKEN + "', '4', 15)", lastCall());
    }

    @Test
    public void hashtagTabSearchesTagsWithoutHashAndResultOpensTag() {
        feedShown(page(null, media("m1", user("2", "bob")), media("m2", user("2", "bob"))));
        click(R.id.search_btn);
        click(R.id.search_hashtag);
        type("#sun");
        assertEquals("javascript:api.searchHashtag('" + TOKEN + "', 'sun')", lastCall());

        answer("searchhashtagsuccess", page(null, json("name", "sunset", "media_count", 12), json("name", "sunday", "media_count", 1)), "sun");
        assertEquals("#sunset", ((TextView) results().getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("12 posts", ((TextView) results().getChildAt(0).findViewById(R.id.count)).getText().toString());

        type("#sund");
        answer("searchhashtagsuccess", page(null, json("name", "sunset", "media_count", 12), json("name", "sunday", "media_count", 1)), "sun");
        answer("searchhashtagsuccess", page(null, json("name", "sunday", "media_count", 1)), "sund");
        assertEquals(1, results().getCount());

        click(results().getChildAt(0));
        assertTrue(shown(R.id.hashtag));
        assertEquals("#SUNDAY", ((TextView) view(R.id.hashtag_title)).getText().toString());
    }

    @Test
    public void emptyQueryAndRepeatedQueryCallNothing() {
        feedShown(page(null, media("m1", user("2", "bob")), media("m2", user("2", "bob"))));
        click(R.id.search_btn);
        type("##");
        assertEquals("javascript:api.getAds('" + TOKEN + "')", lastCall());

        type("o'brien");
        assertEquals("javascript:api.searchUser('" + TOKEN + "', 'o\\u0027brien')", lastCall());
        answer("searchusersuccess", page(null, user("7", "obrien"), user("8", "o.brien")), "o'brien");

        click(R.id.search_hashtag);
        answer("searchhashtagerror", "o'brien");
        assertEquals("Searching failed!", toast());
        web.loadUrl("about:blank");
        click(R.id.search_user);
        assertEquals("about:blank", lastCall());
        assertEquals(2, results().getCount());
    }
}
