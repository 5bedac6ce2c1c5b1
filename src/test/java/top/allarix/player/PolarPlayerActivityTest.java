/*
 * Opens the player activity through the bridge's open call, as the page does, and plays files
 * served over local HTTP by Host.provider. Some tests add their own failing or redirecting paths
 * to that server. Each test gets a fresh server and MainActivity, and the server is stopped
 * afterwards. The tests cover playlist switching, retries and fallback URLs, error toasts, remote
 * control of the overlay, track buttons, and the resume positions kept in the plugin's
 * RESUME_PREFS.
 */
package top.allarix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.allarix.player.plugin.PolarPlayerActivity;
import top.allarix.player.plugin.PolarPlayerPlugin;
import top.allarix.player.plugin.R;

/** The player as the page opens it, playing from the provider's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PolarPlayerActivityTest {
    private HttpServer provider;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        provider = Host.provider(null);
        main = Host.start().get();
    }

    @After
    public void tearDown() {
        provider.stop(0);
    }

    /**
     * Host.started hands back the controller already created, started and resumed from the intent
     * the call left behind.
     */
    private ActivityController<PolarPlayerActivity> open(JSONObject options) throws Exception {
        Host.call(main, "open", options);
        return Host.started(PolarPlayerActivity.class);
    }

    /**
     * Builds one playlist entry pointing at a path on the test server; callers add keys such as
     * fallbackUrl before use.
     */
    private JSONObject item(String path, String title) throws Exception {
        return new JSONObject().put("url", Host.url(provider, path)).put("title", title);
    }

    private static Player player(PolarPlayerActivity a) {
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Gives the last URL segment and the numeric state, e.g. "sample.mp4 3" once READY, since
     * STATE_READY is 3.
     */
    private static String playing(PolarPlayerActivity a) {
        Player p = player(a);
        return p.getCurrentMediaItem().localConfiguration.uri.getLastPathSegment() + " " + p.getPlaybackState();
    }

    private static String title(PolarPlayerActivity a) {
        return ((TextView) a.findViewById(R.id.title_view)).getText().toString();
    }

    /**
     * Three entries walk around both ends of the playlist. Next goes from 0 to 1, two prevs go 1
     * to 0 to 2, channel up wraps 2 to 0, and channel down wraps 0 back to 2. The title changes at
     * once without idling; playback is checked only after 2 s.
     */
    @Test
    public void switchesChannelsAroundThePlaylist() throws Exception {
        PolarPlayerActivity a = open(new JSONObject().put("playlist", new JSONArray()
                .put(item("sample.mp4", "Jeden")).put(item("sample.m3u8", "Dwa")).put(item("sample.mp4", "Trzy")))).get();
        Host.idle(2000);
        assertEquals("Jeden", title(a));
        assertEquals("sample.mp4 " + Player.STATE_READY, playing(a));

        a.findViewById(R.id.btn_next).performClick();
        Host.idle(2000);
        assertEquals("Dwa", title(a));
        assertEquals("sample.m3u8 " + Player.STATE_READY, playing(a));

        a.findViewById(R.id.btn_prev).performClick();
        a.findViewById(R.id.btn_prev).performClick();
        assertEquals("Trzy", title(a));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)));
        assertEquals("Jeden", title(a));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN)));
        assertEquals("Trzy", title(a));
    }

    @Test
    public void singleItemHasNoChannelSwitching() throws Exception {
        // The options object is itself the single item, with url and title at its top and no
        // playlist; channel up is then not consumed.
        PolarPlayerActivity a = open(item("sample.mp4", "Jeden")).get();
        assertEquals(View.GONE, a.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_next).getVisibility());
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)));
        assertEquals("Jeden", title(a));
    }

    @Test
    public void liveErrorIsRetriedThenFallsBack() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // This path answers 404 every time and counts each request, so the count shows how often
        // the player tried before using the fallback.
        provider.createContext("/gone.mp4", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        PolarPlayerActivity a = open(new JSONObject().put("playlist", new JSONArray()
                .put(item("gone.mp4", "Jeden").put("fallbackUrl", Host.url(provider, "sample.mp4"))))).get();
        // 30 s of device time covers the first try, the retries and the switch to sample.mp4.
        Host.idle(30000);
        assertTrue(playing(a).startsWith("sample.mp4"));
        assertNull(player(a).getPlayerError());
        // the first try and 3 retries, each of which the player's loader makes 4 requests for
        assertEquals(16, requests.get());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallbackIsRetriedAfterATransientError() throws Exception {
        // Answers 200 with a body that is not media, so the main URL fails while parsing rather
        // than on an HTTP status.
        provider.createContext("/text.mp4", exchange -> {
            byte[] body = "not media".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AtomicInteger requests = new AtomicInteger();
        provider.createContext("/flaky.mp4", exchange -> {
            // one error's worth of 404s, then the media
            boolean failing = requests.incrementAndGet() <= 4;
            // After those four requests, a 302 to sample.mp4 lets the fallback load.
            if (!failing) exchange.getResponseHeaders().add("Location", "/sample.mp4");
            exchange.sendResponseHeaders(failing ? 404 : 302, -1);
            exchange.close();
        });
        PolarPlayerActivity a = open(item("text.mp4", "Jeden").put("fallbackUrl", Host.url(provider, "flaky.mp4"))).get();
        Host.idle(15000);
        // The item keeps the fallback's own URL even though the server redirected it. So flaky.mp4
        // here means the fallback was tried again after its first failure and then played.
        assertTrue(playing(a).startsWith("flaky.mp4"));
        assertNull(player(a).getPlayerError());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortCustomBufferPlays() throws Exception {
        // A 2000 ms bufferMs still reaches READY within 2 s.
        PolarPlayerActivity a = open(item("sample.mp4", "Jeden").put("bufferMs", 2000)).get();
        Host.idle(2000);
        assertEquals("sample.mp4 " + Player.STATE_READY, playing(a));
    }

    @Test
    public void errorWithoutFallbackShowsAToast() throws Exception {
        // With isLive false and no fallback, a 404 on gone.mp4 ends in a toast carrying the error
        // code name ERROR_CODE_IO_BAD_HTTP_STATUS.
        open(item("gone.mp4", "Jeden").put("isLive", false));
        Host.idle(5000);
        assertEquals("Błąd odtwarzania: ERROR_CODE_IO_BAD_HTTP_STATUS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteShowsTheControllerAndCloseFinishes() throws Exception {
        PolarPlayerActivity a = open(item("vod.mp4", "Jeden")).get();
        PlayerView view = a.findViewById(R.id.player_view);
        // After 6 s the controller and the control bar are hidden. Centre on the remote is
        // consumed and shows them with the top overlay, with focus on the close button; clicking
        // that button finishes the activity.
        Host.idle(6000);
        assertFalse(view.isControllerFullyVisible());
        assertEquals(View.GONE, a.findViewById(R.id.control_bar).getVisibility());

        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        Host.idle(500);
        assertTrue(view.isControllerFullyVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_overlay).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_bar).getVisibility());
        assertTrue(a.findViewById(R.id.btn_close).isFocused());

        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void trackButtonsOpenADialogOrSayThereIsNone() throws Exception {
        PolarPlayerActivity a = open(item("sample.mp4", "Jeden")).get();
        Host.idle(2000);
        // With sample.mp4, the subtitles button only shows a toast, while the audio button opens a
        // dialog.
        a.findViewById(R.id.btn_subs).performClick();
        assertEquals("Brak dostępnych napisów", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_audio).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void vodResumesAndSavesItsPosition() throws Exception {
        // The key film is stored as film:pos and film:dur, and 30000 ms is where playback starts.
        ActivityController<PolarPlayerActivity> player = open(item("vod.mp4", "Film").put("isLive", false)
                .put("resumeKey", "film").put("resumePositionMs", 30000));
        Host.idle(1000);
        assertTrue(player(player.get()).getCurrentPosition() >= 30000);
        Host.idle(5000);
        SharedPreferences prefs = main.getSharedPreferences(PolarPlayerPlugin.RESUME_PREFS, Context.MODE_PRIVATE);
        long saved = prefs.getLong("film:pos", 0);
        // The position is saved while playing, not only on exit. vod.mp4 runs about 130 s, so the
        // duration is checked to within 1000 ms.
        assertTrue(saved > 30000);
        assertEquals(130000L, prefs.getLong("film:dur", 0), 1000);

        Host.idle(2000);
        // Destroying the activity saves again, past the earlier value, and getResume then returns
        // exactly the stored position.
        player.pause().stop().destroy();
        assertTrue(prefs.getLong("film:pos", 0) > saved);
        String reply = Host.call(main, "getResume", new JSONObject().put("key", "film"));
        assertTrue(reply, reply.contains("\"positionMs\":" + prefs.getLong("film:pos", 0)));
    }

    /**
     * resumePositionMs moves only the first item; the second entry, reached with next, starts
     * below 30000 ms.
     */
    @Test
    public void resumePositionIsOnlyForTheStartingItem() throws Exception {
        PolarPlayerActivity a = open(new JSONObject().put("isLive", false).put("resumePositionMs", 30000)
                .put("playlist", new JSONArray().put(item("vod.mp4", "Jeden")).put(item("vod.mp4", "Dwa")))).get();
        Host.idle(1000);
        assertTrue(player(a).getCurrentPosition() >= 30000);
        a.findViewById(R.id.btn_next).performClick();
        Host.idle(1000);
        assertEquals("Dwa", title(a));
        assertTrue(player(a).getCurrentPosition() < 30000);
    }

    /**
     * 100000 of 130000 ms is 30000 ms from the end, and after 6 s of playing the saved position
     * reads back as 0.
     */
    @Test
    public void vodPositionIsForgottenInTheLastMinute() throws Exception {
        main.getSharedPreferences(PolarPlayerPlugin.RESUME_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("film:pos", 100000L).putLong("film:dur", 130000L).apply();
        open(item("vod.mp4", "Film").put("isLive", false).put("resumeKey", "film").put("resumePositionMs", 100000));
        Host.idle(6000);
        assertEquals(0L, main.getSharedPreferences(PolarPlayerPlugin.RESUME_PREFS, Context.MODE_PRIVATE)
                .getLong("film:pos", 0));
    }
}
