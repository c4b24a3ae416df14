/*
 * Checks back navigation through the Jobs harness. Each test opens the feed, a media card from the
 * grid and that card's likers screen. It then goes back with the key, the on-screen back buttons
 * or the plugin's back action, and asserts which screen is shown and when the activity finishes.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Test;

/** Job 20: the back key, the back buttons and the plugin's back action each pop one screen; on the root the key ends the app. */
public class BackTest extends Jobs {

    /** Feed, then a media card from the grid, then its likers. */
    void openLikers() {
        feedShown(page(null, media("m1", user("2", "bob")), media("m2", user("2", "bob"))));
        click(R.id.feed_grid_btn);
        letTimePass(50);
        GridView grid = view(R.id.feed_grid_hf);
        // Takes the child at adapter position getNumColumns(), the first cell of the grid's second
        // row, offset by the first visible position.
        click(grid.getChildAt(grid.getNumColumns() - grid.getFirstVisiblePosition()).findViewById(R.id.thumb));
        // The media card is child 1 of media_view.
        View card = ((LinearLayout) view(R.id.media_view)).getChildAt(1);
        click(card.findViewById(R.id.like));
        assertTrue(shown(R.id.like));
    }

    void pressBackKey() {
        // Sends a full key press, down then up, before letting the UI settle.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void backKeyThenBackButtonPopOneScreenEach() {
        openLikers();
        pressBackKey();
        assertFalse(shown(R.id.like));
        assertTrue(shown(R.id.media));
        // Going back from the likers leaves the media screen with the same two children, so its
        // card is not rebuilt away.
        assertEquals(2, ((LinearLayout) view(R.id.media_view)).getChildCount());

        click(R.id.media_back_btn);
        assertFalse(shown(R.id.media));
        assertTrue(shown(R.id.feed));
        assertTrue(shown(R.id.feed_grid_hf));
        // Popping to the feed keeps the app open. Only the next back key, on the root screen,
        // finishes it.
        assertFalse(app.isFinishing());
        pressBackKey();
        assertTrue(app.isFinishing());
    }

    @Test
    public void profileOverlayClosesFirst() {
        openLikers();
        click(R.id.like_back_btn);
        View card = ((LinearLayout) view(R.id.media_view)).getChildAt(1);
        click(card.findViewById(R.id.pic));
        assertTrue(shown(R.id.profile));
        pressBackKey();
        assertFalse(shown(R.id.profile));
        assertTrue(shown(R.id.media));
    }

    @Test
    public void pluginBackActionPops() {
        openLikers();
        // Goes the web layer's route: the plugin's back action with an empty argument list.
        web.pluginManager.exec("InstaPlugin", "back", "InstaPlugin0", "[]");
        settle();
        assertFalse(shown(R.id.like));
        assertTrue(shown(R.id.media));
    }
}
