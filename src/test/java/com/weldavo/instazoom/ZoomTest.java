/*
 * Covers zoom, save, share and video playback against a real HTTP server on a free loopback port,
 * started before each test and stopped after it. The server's answer depends on the path: names
 * with late wait on a latch, and names with broken are cut off after some bytes. Paths ending .jpg
 * without missing get photo bytes, paths ending .mp4 get clip bytes, and anything else gets a 404.
 * servedMedia points a media's URLs at that server, and openCard opens the media from the feed
 * grid. The tests then press, tap, pinch or click, and poll until downloads and toasts arrive.
 */
package com.weldavo.instazoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.weldavo.instazoom.view.VideoPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 9 (zoom), job 10 (save), job 11 (share) and job 12 (video), with files from a loopback server. */
public class ZoomTest extends Jobs {
    static final byte[] PHOTO = "photo bytes".getBytes();
    static final byte[] CLIP = "clip bytes".getBytes();
    HttpServer server;
    String files;
    /**
     * Any request whose path contains late is held here until countDown or 10 seconds, so a
     * download can finish after its row has changed.
     */
    final CountDownLatch late = new CountDownLatch(1);

    @Before
    public void serveFiles() throws Exception {
        // Port 0 takes any free port; the real port is read back after start to build the files
        // base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.contains("late")) {
                try {
                    late.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (path.contains("broken")) {
                // A length of 0 starts a chunked reply. The bytes are written and then the
                // exchange fails, so the client sees a body that stops early.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(PHOTO);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost midway");
            }
            // m1.jpg gets PHOTO with 200. missing.jpg, like any unknown name, gets 404 with -1,
            // meaning no body, and v1.mp4 gets CLIP.
            byte[] body = path.endsWith(".jpg") && !path.contains("missing") ? PHOTO : path.endsWith(".mp4") ? CLIP : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        files = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    JSONObject servedMedia(String id, String type, String file) throws Exception {
        JSONObject media = media(id, user("2", "bob"), type, 3, 2, "Caption");
        media.getJSONObject("images").getJSONObject("standard_resolution").put("url", files + "/" + file);
        if (type.equals("video")) {
            media.getJSONObject("videos").getJSONObject("low_resolution").put("url", files + "/" + file);
        }
        return media;
    }

    /** Feed of the given media, the first one opened from the grid; returns its card. */
    View openCard(JSONObject first) {
        feedShown(page(null, first, media("m2", user("2", "bob"))));
        click(R.id.feed_grid_btn);
        letTimePass(50);
        GridView grid = view(R.id.feed_grid_hf);
        // The child index is numColumns minus the first visible position. With 3 columns and no
        // scroll that is child 3, the start of the second row.
        click(grid.getChildAt(grid.getNumColumns() - grid.getFirstVisiblePosition()).findViewById(R.id.thumb));
        return ((LinearLayout) view(R.id.media_view)).getChildAt(1);
    }

    float zoom() {
        letTimePass(50);
        float[] values = new float[9];
        ((ImageView) view(R.id.zoom_view)).getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    void pinch(View view, float fromSpan, float toSpan) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The span stays at fromSpan for both downs, grows by thirds over the moves and holds
            // at toSpan for the ups. For 200 to 500 it runs 200, 200, 300, 400, 500, 500, 500.
            float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(3, i - 1)) / 3f;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - span / 2; at[0].y = y; at[1].x = x + span / 2; at[1].y = y;
            // Only the first and last events carry one pointer; the others carry both fingers,
            // placed symmetrically about the centre.
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent event = MotionEvent.obtain(time, time + 50 * i, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        letTimePass(50);
    }

    @Test
    public void longPressOpensZoomWhereTapTogglesIconsAndPinchZoomsUpToMax() throws Exception {
        View card = openCard(servedMedia("m1", "image", "missing.jpg"));
        press(card.findViewById(R.id.media));
        assertTrue(shown(R.id.zoom));
        assertEquals("bob", ((android.widget.TextView) view(R.id.zoom_username)).getText().toString());
        assertTrue(shown(R.id.zoom_icons));

        View zoom = view(R.id.zoom_view);
        tap(zoom, 1);
        assertFalse(shown(R.id.zoom_icons));
        assertFalse(shown(R.id.zoom_username));
        tap(zoom, 1);
        assertTrue(shown(R.id.zoom_icons));

        float fit = zoom();
        pinch(zoom, 200, 500);
        float zoomed = zoom();
        assertTrue(zoomed > fit * 1.2f && zoomed < fit * App.maxZoom);
        // Two tenfold spreads overshoot the cap, so the scale must sit at fit × maxZoom within 1%.
        pinch(zoom, 200, 2000);
        pinch(zoom, 200, 2000);
        assertEquals(fit * App.maxZoom, zoom(), fit * 0.01f);

        click(R.id.zoom_back_btn);
        // Reopening zoom from the card must start again at the fitted scale, not at the earlier
        // pinch.
        click(card.findViewById(R.id.zoom));
        assertTrue(shown(R.id.zoom));
        assertEquals(fit, zoom(), fit * 0.01f);
    }

    @Test
    public void zoomLikeFlipsLikeAndIcon() throws Exception {
        View card = openCard(servedMedia("m1", "image", "missing.jpg"));
        click(card.findViewById(R.id.zoom));
        click(R.id.zoom_like_btn);
        assertEquals("javascript:api.likeMedia('" + TOKEN + "', 'm1')", lastCall());
        assertEquals(R.drawable.ic_like_full_small,
                shadowOf(((ImageView) view(R.id.zoom_like_btn)).getDrawable()).getCreatedFromResId());
        click(R.id.zoom_back_btn);
        assertEquals("4 LIKES", ((android.widget.TextView) card.findViewById(R.id.like)).getText().toString());
    }

    @Test
    public void savePutsPhotoAndVideoInExternalStorage() throws Exception {
        View card = openCard(servedMedia("m1", "image", "m1.jpg"));
        click(card.findViewById(R.id.save));
        awaitToast("Photo has saved to /instazoom/photo/m1.jpg");
        File root = Environment.getExternalStorageDirectory();
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(root, "instazoom/photo/m1.jpg").toPath()));
        // With the server stopped, the second save still toasts success, so the file already saved
        // is reused rather than downloaded again.
        server.stop(0);
        ShadowToast.reset();
        click(card.findViewById(R.id.save));
        awaitToast("Photo has saved to /instazoom/photo/m1.jpg");
        // This brings up a fresh server, on a new port, for the video part; @After stops it.
        serveFiles();

        card = openCard(servedMedia("v1", "video", "v1.mp4"));
        click(card.findViewById(R.id.save));
        File clip = new File(root, "instazoom/cache/v1.mp4");
        awaitToast("Video has saved to " + clip.getAbsolutePath());
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void failedDownloadToastsFailure() throws Exception {
        View card = openCard(servedMedia("m1", "image", "missing.jpg"));
        click(card.findViewById(R.id.save));
        awaitToast("Saving photo failed!");

        card = openCard(servedMedia("m3", "image", "broken.jpg"));
        // The cut-off download fails twice in a row, so a partly written first attempt is not
        // taken as a finished file.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            click(card.findViewById(R.id.save));
            awaitToast("Saving photo failed!");
        }
    }

    @Test
    public void shareStartsChooserWithLink() throws Exception {
        View card = openCard(servedMedia("m1", "image", "missing.jpg"));
        click(card.findViewById(R.id.zoom));
        click(R.id.zoom_share_btn);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://localhost/p/m1"));
    }

    @Test
    public void playDownloadsClipThenPlaysWithSoundToggles() throws Exception {
        View card = openCard(servedMedia("v1", "video", "v1.mp4"));
        VideoPlayer player = card.findViewById(R.id.video_player);
        click(card.findViewById(R.id.play));
        // The played clip is cached as v1 with no extension, apart from the saved v1.mp4.
        File clip = new File(Environment.getExternalStorageDirectory(), "instazoom/cache/v1");
        for (int i = 0; i < 200 && player.getVisibility() != View.VISIBLE; i++) {
            letTimePass(20);
        }
        assertTrue(player.isDownloaded());
        assertEquals(clip.getAbsolutePath(), shadowOf(player).getVideoURIString());

        // Robolectric's video view does not prepare on its own, so calling its stored listener is
        // what starts playback here.
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, card.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.unmute).getVisibility());

        click(card.findViewById(R.id.unmute));
        assertEquals(View.VISIBLE, card.findViewById(R.id.mute).getVisibility());
        assertFalse(player.isMute());
        tap(card.findViewById(R.id.media), 1);
        assertTrue(player.isMute());
        assertEquals(View.VISIBLE, card.findViewById(R.id.unmute).getVisibility());
    }

    @Test
    public void clipArrivingAfterItsRowShowsAnotherItemIsNotPlayed() throws Exception {
        feedShown(page(null, servedMedia("v1", "video", "late.mp4"), media("m2", user("2", "bob"))));
        View row = row(R.id.feed_list, 0);
        VideoPlayer player = row.findViewById(R.id.video_player);
        click(row.findViewById(R.id.play));
        // The refresh puts a different video in the first row, and the same player view is reused
        // for it.
        answer("feedrefreshsuccess", page(null, servedMedia("v2", "video", "v2.mp4"), media("m2", user("2", "bob"))));
        assertSame(player, row(R.id.feed_list, 0).findViewById(R.id.video_player));

        // Only now is the late request released, after its row already shows v2.
        late.countDown();
        File clip = new File(Environment.getExternalStorageDirectory(), "instazoom/cache/late");
        for (int i = 0; i < 200 && !clip.exists(); i++) {
            letTimePass(20);
        }
        assertTrue(clip.exists());
        // The extra time lets any callback from the finished download run; the player must still
        // have no URI and not count as downloaded.
        letTimePass(200);
        assertNull(shadowOf(player).getVideoURIString());
        assertFalse(player.isDownloaded());
    }
}
