/*
 * Sends the plugin's calls through the bridge as the page would. It checks the reply script, the
 * intent that open starts the player with, the preview view laid over the page with its player,
 * and positions read from RESUME_PREFS. Replies are checked by searching the script text for JSON
 * fragments. Tests that need media start their own server and stop it at the end.
 */
package top.allarix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.allarix.player.plugin.PolarPlayerActivity;
import top.allarix.player.plugin.PolarPlayerPlugin;

/** The plugin's calls as the page sends them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PolarPlayerPluginTest {
    @Test
    public void openStartsThePlayerWithEveryExtra() throws Exception {
        MainActivity main = Host.start().get();
        JSONObject options = new JSONObject()
                .put("playlist", new JSONArray()
                        .put(new JSONObject().put("url", "http://h/1.m3u8").put("title", "Jeden").put("streamId", 7))
                        .put(new JSONObject().put("url", "http://h/2.m3u8")))
                .put("startIndex", 1).put("isLive", false).put("bufferMs", 20000)
                .put("xtreamHost", "http://h").put("xtreamUser", "u").put("xtreamPass", "p")
                .put("resumeKey", "film").put("resumePositionMs", 90000);

        String reply = Host.call(main, "open", options);
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"ok\":true"));

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PolarPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // With a playlist present, the url extra is the empty string.
        assertEquals("", intent.getStringExtra("url"));
        assertEquals(1, intent.getIntExtra("startIndex", -1));
        assertEquals(false, intent.getBooleanExtra("isLive", true));
        // These are read with get(), so they must be stored as Long values; an Integer of the same
        // number would not be equal.
        assertEquals(20000L, intent.getExtras().get("bufferMs"));
        assertEquals(90000L, intent.getExtras().get("resumePositionMs"));
        assertEquals("http://h", intent.getStringExtra("xtreamHost"));
        assertEquals("p", intent.getStringExtra("xtreamPass"));
        assertEquals("film", intent.getStringExtra("resumeKey"));
        // The playlist travels as JSON text. The numeric streamId 7 comes back as the string "7",
        // and missing fields get "", "" and 0.
        JSONArray playlist = new JSONArray(intent.getStringExtra("playlistJson"));
        assertEquals("7", playlist.getJSONObject(0).getString("streamId"));
        JSONObject defaults = playlist.getJSONObject(1);
        assertEquals("", defaults.getString("title"));
        assertEquals("", defaults.getString("streamId"));
        assertEquals(0L, defaults.getLong("epgStart"));
    }

    @Test
    public void openWithoutUrlOrPlaylistIsRejected() throws Exception {
        MainActivity main = Host.start().get();
        // An empty playlist with no url is refused in the reply, and no activity is started.
        String reply = Host.call(main, "open", new JSONObject().put("playlist", new JSONArray()));
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Missing url or playlist"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void previewPlaysOverThePageUntilStopped() throws Exception {
        HttpServer provider = Host.provider(null);
        MainActivity main = Host.start().get();
        String reply = Host.call(main, "preview", new JSONObject().put("url", Host.url(provider, "sample.m3u8"))
                .put("x", 10).put("y", 20).put("width", 160).put("height", 90));
        assertTrue(reply, reply.contains("\"ok\":true"));
        PlayerView preview = Host.preview(main);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
        // Every number is doubled on the view: x 10 and y 20 become margins 20 and 40, and 160x90
        // becomes 320x180.
        assertEquals(List.of(20, 40, 320, 180), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        Player player = preview.getPlayer();
        Host.idle(3000);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // The .m3u8 URL was played through HLS, as the manifest type shows.
        assertTrue(player.getCurrentManifest() instanceof HlsManifest);

        Host.call(main, "setPreviewMuted", new JSONObject().put("muted", true));
        // Muting sets the preview player's volume to 0, and unmuting sets it back to 1.
        assertEquals(0f, player.getVolume(), 0f);
        Host.call(main, "setPreviewMuted", new JSONObject().put("muted", false));
        assertEquals(1f, player.getVolume(), 0f);

        reply = Host.call(main, "stopPreview", new JSONObject());
        assertTrue(reply, reply.contains("\"ok\":true"));
        // Stopping removes the view from the content and detaches its player.
        assertNull(Host.preview(main));
        assertNull(preview.getPlayer());
        provider.stop(0);
    }

    @Test
    public void previewFallsBackOnceAndNeedsAUrl() throws Exception {
        HttpServer provider = Host.provider(null);
        MainActivity main = Host.start().get();
        Host.call(main, "preview", new JSONObject().put("url", Host.url(provider, "gone.mp4"))
                .put("fallbackUrl", Host.url(provider, "sample.mp4")).put("width", 160).put("height", 90));
        Player player = Host.preview(main).getPlayer();
        Host.idle(20000);
        // gone.mp4 fails, and after 20 s the preview is playing the fallback URL with no error.
        assertNull(player.getPlayerError());
        assertEquals(Host.url(provider, "sample.mp4"), player.getCurrentMediaItem().localConfiguration.uri.toString());

        String reply = Host.call(main, "preview", new JSONObject().put("x", 1));
        // A preview call with no url is refused with this message.
        assertTrue(reply, reply.contains("Missing preview url or activity"));
        provider.stop(0);
    }

    @Test
    public void openingThePlayerReleasesThePreview() throws Exception {
        HttpServer provider = Host.provider(null);
        MainActivity main = Host.start().get();
        // Only a width is given here, and the preview still reaches READY.
        Host.call(main, "preview", new JSONObject().put("url", Host.url(provider, "sample.mp4")).put("width", 160));
        PlayerView preview = Host.preview(main);
        Player player = preview.getPlayer();
        Host.idle(2000);
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        Host.call(main, "open", new JSONObject().put("url", Host.url(provider, "sample.mp4")));
        // Opening the player removes the preview view, detaches its player and leaves that player
        // IDLE.
        assertNull(Host.preview(main));
        assertNull(preview.getPlayer());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        provider.stop(0);
    }

    @Test
    public void getResumeReadsTheSavedPosition() throws Exception {
        MainActivity main = Host.start().get();
        // Positions are stored as the key plus ":pos" and ":dur"; an empty key gives 0 for both.
        main.getSharedPreferences(PolarPlayerPlugin.RESUME_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("film:pos", 61000L).putLong("film:dur", 7200000L).apply();

        String saved = Host.call(main, "getResume", new JSONObject().put("key", "film"));
        assertTrue(saved, saved.contains("\"positionMs\":61000") && saved.contains("\"durationMs\":7200000"));
        String empty = Host.call(main, "getResume", new JSONObject().put("key", ""));
        assertTrue(empty, empty.contains("\"positionMs\":0") && empty.contains("\"durationMs\":0"));
    }
}
