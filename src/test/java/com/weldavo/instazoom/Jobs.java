package com.weldavo.instazoom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app from its start the way a user and the web layer do: Robolectric builds Instazoom,
 * the test clicks and types, reads the javascript:api call the activity made, and answers it
 * through the Cordova plugin manager, as the web layer's cordova.exec does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {
    /**
     * Stored as the access token and expected verbatim in every api call URL.
     */
    static final String TOKEN = "T0KEN";
    static final String ME = "1";

    Instazoom app;
    CordovaWebView web;
    private int callbackId;
    /**
     * Pool tasks still pending after launch, which settle must not wait for.
     */
    private long loadTimeoutTasks;

    @Before
    public void resetStaticState() {
        App.clearAllData();
        App.ads = null;
        History.clear();
        History.lastMediaHolder = null;
    }

    /** Launches the app with no account, as a first start does. */
    Instazoom launch() {
        app = Robolectric.buildActivity(Instazoom.class).setup().get();
        web = (CordovaWebView) app.findViewById(R.id.web);
        // Cordova keeps one task on the pool that waits out the start page's load timeout.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) app.getThreadPool();
        // Waits up to 2 s for that task to start, so the baseline below includes it.
        for (long end = System.currentTimeMillis() + 2000; pool.getActiveCount() == 0 && System.currentTimeMillis() < end; ) {
            sleep(2);
        }
        loadTimeoutTasks = pool.getTaskCount() - pool.getCompletedTaskCount();
        return app;
    }

    /** Launches the app as signed in before (stored token and user), with an optional saved feed. */
    Instazoom launchSignedIn(String lastFeed) {
        // Committed before launch so the activity reads them as it starts.
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(App.PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString("access_token", TOKEN).putString("user_id", ME).putString("username", "alice")
                .putString("full_name", "Alice Adams").putString("profile_picture_url", "http://localhost/alice.jpg");
        if (lastFeed != null) {
            prefs.putString("last_feed", lastFeed);
        }
        prefs.commit();
        return launch();
    }

    /** Signed in, the page ready and the first feed page shown. */
    Instazoom feedShown(String page) {
        launchSignedIn(null);
        answer("tokenready");
        answer("feedsuccess", page);
        return app;
    }

    /** The last javascript: call the activity made. */
    String lastCall() {
        // Robolectric's WebView shadow keeps the last URL passed to loadUrl until the next one;
        // tests load about:blank to tell a new call apart.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Answers as the web layer does, then waits for the plugin's work and the UI it posts. */
    void answer(String action, Object... args) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) app.getThreadPool();
        // The plugin's work counts as done once one more pool task completes; the wait gives up
        // after 5 s.
        long before = pool.getCompletedTaskCount();
        // Args go as a JSON array string, like cordova.exec; callback ids run InstaPlugin1,
        // InstaPlugin2 and so on.
        web.pluginManager.exec("InstaPlugin", action, "InstaPlugin" + (++callbackId), new JSONArray(java.util.Arrays.asList(args)).toString());
        long end = System.currentTimeMillis() + 5000;
        while (pool.getCompletedTaskCount() == before && System.currentTimeMillis() < end) {
            sleep(2);
        }
        settle();
    }

    /** Runs the UI thread and the activity's thread pool until both are quiet. */
    void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) app.getThreadPool();
        long end = System.currentTimeMillis() + 10000;
        // Needs three checks in a row with an idle looper and no pool work beyond the baseline;
        // any busy check restarts the count, capped at 10 s.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
            boolean busy = pool.getTaskCount() - pool.getCompletedTaskCount() > loadTimeoutTasks
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets time pass on the UI thread (delayed posts, gesture timeouts, layout frames). */
    void letTimePass(int millis) {
        // Advances the paused looper clock, running posts that fall due in the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Runs the UI thread until the latest toast reads as expected, for work on other threads. */
    void awaitToast(String expected) {
        long end = System.currentTimeMillis() + 10000;
        // Polls in 20 ms steps for up to 10 s, then fails with both texts.
        while (!expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            letTimePass(20);
        }
        assertTrue("toast " + expected + " but " + ShadowToast.getTextOfLatestToast(),
                expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A screen of the main layout, or else the first view with the id (rows reuse screen ids). */
    <T extends View> T view(int id) {
        // The content view's first child holds the screens; they are searched first so a row with
        // the same id is not found instead.
        ViewGroup screens = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getChildCount(); i++) {
            if (screens.getChildAt(i).getId() == id) {
                return (T) screens.getChildAt(i);
            }
        }
        return (T) app.findViewById(id);
    }

    /** The row on screen of a list's item (headers not counted), after laying the list out. */
    View row(int listId, int item) {
        ListView list = view(listId);
        letTimePass(50);
        // E.g. one header, item 0 and first visible position 0 give child 1.
        return list.getChildAt(list.getHeaderViewsCount() + item - list.getFirstVisiblePosition());
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        click(view(id));
    }

    void click(View view) {
        // performClick is true only when a click listener ran, so a view with none fails here.
        assertTrue(view.performClick());
        settle();
    }

    /** Clicks the clickable span of a text view that covers the given text. */
    void clickSpan(TextView text, String covered) {
        Spanned spanned = (Spanned) text.getText();
        // The span must cover exactly this text, e.g. "#sunset" and not a longer span around it.
        int start = spanned.toString().indexOf(covered);
        for (ClickableSpan span : spanned.getSpans(start, start + covered.length(), ClickableSpan.class)) {
            if (spanned.getSpanStart(span) == start && spanned.getSpanEnd(span) == start + covered.length()) {
                span.onClick(text);
                settle();
                return;
            }
        }
        throw new AssertionError("no clickable span over " + covered + " in " + spanned);
    }

    /** Taps a view with the given number of taps, each a finger down and up at its middle. */
    void tap(View view, int taps) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            // Taps start 100 ms apart with the lift 50 ms after each down; the looper moves on 100
            // ms per tap so gesture timeouts fire in between.
            touch(view, MotionEvent.ACTION_DOWN, time, time + 100 * i);
            touch(view, MotionEvent.ACTION_UP, time, time + 100 * i + 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        letTimePass(400);
    }

    /** Holds a finger on a view past the long press timeout. */
    void press(View view) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, time, time);
        // The looper moves 1000 ms on, so the long press fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(view, MotionEvent.ACTION_UP, time, time + 1000);
        settle();
    }

    private void touch(View view, int action, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // Payloads in Instagram's v1 shapes.

    static JSONObject user(String id, String username) {
        // full_name derives from the name, e.g. "bob" gives "BOB Full".
        return json("id", id, "username", username, "full_name", username.toUpperCase() + " Full",
                "profile_picture", "http://localhost/" + username + ".jpg", "bio", "", "website", "");
    }

    /** A media of the given user with its like and comment counts and caption (or null). */
    static JSONObject media(String id, JSONObject owner, String type, int likes, int comments, String caption) {
        try {
            // created_time is in seconds, 120 s before now.
            JSONObject media = json("id", id, "user", owner, "type", type, "link", "http://localhost/p/" + id,
                    "created_time", String.valueOf(System.currentTimeMillis() / 1000 - 120),
                    "tags", new JSONArray(), "users_in_photo", new JSONArray(),
                    "caption", caption == null ? JSONObject.NULL : json("text", caption),
                    "likes", json("count", likes), "user_has_liked", false, "comments", json("count", comments),
                    "images", json("standard_resolution", json("url", "http://localhost/" + id + ".jpg", "width", 640),
                            "thumbnail", json("url", "http://localhost/" + id + "_t.jpg")));
            if (type.equals("video")) {
                media.put("videos", json("low_resolution", json("url", "http://localhost/" + id + ".mp4"),
                        "standard_resolution", json("url", "http://localhost/" + id + "_s.mp4")));
            }
            return media;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject media(String id, JSONObject owner) {
        // Defaults: an image with 3 likes, 2 comments and caption "Caption of <id>".
        return media(id, owner, "image", 3, 2, "Caption of " + id);
    }

    /** A list reply; nextUrl null leaves out the pagination's next_url. */
    static String page(String nextUrl, Object... items) {
        // pagination is always present; with no next URL it is an empty object.
        JSONObject pagination = nextUrl == null ? new JSONObject() : json("next_url", nextUrl);
        return json("meta", json("code", 200), "data", new JSONArray(java.util.Arrays.asList(items)),
                "pagination", pagination).toString();
    }

    static String single(JSONObject data) {
        return json("meta", json("code", 200), "data", data).toString();
    }

    static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            // Keys and values alternate; an odd count throws. org.json drops a key put with null,
            // so callers pass JSONObject.NULL.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
