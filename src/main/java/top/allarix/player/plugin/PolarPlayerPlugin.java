/*
 * Capacitor plugin "PolarPlayer" that launches a separate full-screen player activity with options
 * and a normalized playlist passed as intent extras, drives a small ExoPlayer preview overlaid on
 * the WebView at page-given coordinates, and reads stored resume positions. Preview state lives in
 * instance fields shared by preview, stopPreview, setPreviewMuted, the player error listener and
 * releasePreview, and it is created and torn down on the UI thread. Opening the full-screen player
 * and stopping the host both release the preview first, so at most one preview player exists.
 */
package top.allarix.player.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PolarPlayer")
public class PolarPlayerPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        // Player fullscreen zawsze czysty — tworząc go zwalniamy mały podgląd w WebView.
        getBridge().executeOnMainThread(this::releasePreview);
        // Either a non-empty url or a non-empty playlist is required; an empty url string counts
        // as missing.
        String url = call.getString("url");
        JSArray playlist = call.getArray("playlist");
        boolean hasPlaylist = playlist != null && playlist.length() > 0;
        if ((url == null || url.isEmpty()) && !hasPlaylist) {
            call.reject("Missing url or playlist");
            return;
        }
        String fallbackUrl = call.getString("fallbackUrl", "");
        String title = call.getString("title", "");
        String userAgent = call.getString("userAgent", "VLC/3.0.20 LibVLC/3.0.20");
        // isLive defaults to true when the page omits it.
        Boolean isLive = call.getBoolean("isLive", true);
        Integer startIndex = call.getInt("startIndex", 0);
        Integer bufferMs = call.getInt("bufferMs", 0);
        String xtreamHost = call.getString("xtreamHost", "");
        String xtreamUser = call.getString("xtreamUser", "");
        String xtreamPass = call.getString("xtreamPass", "");
        String resumeKey = call.getString("resumeKey", "");
        Integer resumePositionMs = call.getInt("resumePositionMs", 0);

        // NEW_TASK lets the start succeed from the plugin's context even when it is not an
        // Activity context.
        Intent intent = new Intent(getContext(), PolarPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url == null ? "" : url);
        intent.putExtra("fallbackUrl", fallbackUrl);
        intent.putExtra("title", title);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("isLive", isLive != null && isLive);
        intent.putExtra("startIndex", startIndex == null ? 0 : startIndex);
        // The ternary promotes the Integer to long, so bufferMs and resumePositionMs are stored as
        // long extras (e.g. 2000 becomes 2000L), while startIndex stays an int.
        intent.putExtra("bufferMs", bufferMs == null ? 0L : bufferMs);
        intent.putExtra("xtreamHost", xtreamHost);
        intent.putExtra("xtreamUser", xtreamUser);
        intent.putExtra("xtreamPass", xtreamPass);
        intent.putExtra("resumeKey", resumeKey);
        intent.putExtra("resumePositionMs", resumePositionMs == null ? 0L : resumePositionMs);

        if (hasPlaylist) {
            try {
                // Each entry is rebuilt with only known fields and defaults; streamId becomes a
                // string whether sent as number or text (1234 gives "1234"), and missing EPG times
                // become 0.
                JSONArray arr = new JSONArray();
                for (int i = 0; i < playlist.length(); i++) {
                    JSONObject it = playlist.getJSONObject(i);
                    JSONObject o = new JSONObject();
                    o.put("url", it.optString("url", ""));
                    o.put("fallbackUrl", it.optString("fallbackUrl", ""));
                    o.put("title", it.optString("title", ""));
                    o.put("streamId", it.opt("streamId") == null ? "" : String.valueOf(it.opt("streamId")));
                    o.put("epgNow", it.optString("epgNow", ""));
                    o.put("epgNext", it.optString("epgNext", ""));
                    o.put("epgStart", it.optLong("epgStart", 0));
                    o.put("epgEnd", it.optLong("epgEnd", 0));
                    arr.put(o);
                }
                intent.putExtra("playlistJson", arr.toString());
            } catch (Exception ignored) { /* sam url jest fallbackiem */ }
        }
        try {
            getContext().startActivity(intent);
        } catch (Throwable t) {
            // Catching Throwable turns a failed launch into a rejected call instead of a crash.
            call.reject("Nie można uruchomić odtwarzacza: " + t.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // === Podgląd strumienia (małe okno nad WebView) ===
    private ExoPlayer previewPlayer;
    /**
     * Created lazily by ensurePreviewPlayer and nulled again by releasePreview.
     */
    private PlayerView previewView;
    /**
     * Shared by the main and fallback sources, so both use the same client and user agent.
     */
    private OkHttpDataSource.Factory previewHttpFactory;
    private String previewFallbackUrl = "";
    /**
     * Limits the error listener to one fallback attempt per preview call.
     */
    private boolean previewTriedFallback = false;

    @PluginMethod
    public void preview(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty() || getActivity() == null) {
            call.reject("Missing preview url or activity");
            return;
        }
        // Coordinates are density-independent and scaled by display density, e.g. x=100 at density
        // 2.0 gives a 200 px left margin.
        final Double x = call.getDouble("x", 0d);
        final Double y = call.getDouble("y", 0d);
        final Double w = call.getDouble("width", 0d);
        final Double h = call.getDouble("height", 0d);
        previewFallbackUrl = call.getString("fallbackUrl", "");
        final float dens = getActivity().getResources().getDisplayMetrics().density;
        final int left = (int) Math.round((x == null ? 0 : x) * dens);
        final int top = (int) Math.round((y == null ? 0 : y) * dens);
        final int width = (int) Math.round((w == null ? 0 : w) * dens);
        final int height = (int) Math.round((h == null ? 0 : h) * dens);

        getActivity().runOnUiThread(() -> {
            try {
                ensurePreviewPlayer();
                // Size is clamped to at least 1 px and margins to at least 0, so zero or negative
                // page values still yield a valid layout.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
                lp.leftMargin = Math.max(0, left);
                lp.topMargin = Math.max(0, top);
                previewView.setLayoutParams(lp);
                previewView.setVisibility(View.VISIBLE);
                // The flag is reset before each new URL so a fresh preview can again try its own
                // fallback once.
                previewTriedFallback = false;
                playPreviewUrl(url);
                JSObject ret = new JSObject();
                ret.put("ok", true);
                call.resolve(ret);
            } catch (Throwable t) {
                // Any failure tears the preview down completely, so the next call rebuilds player
                // and view from scratch.
                releasePreview();
                call.reject("Nie można uruchomić podglądu: " + t.getMessage());
            }
        });
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        // Without an activity there is no preview to stop, so the call succeeds as a no-op.
        if (getActivity() == null) {
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
            return;
        }
        getActivity().runOnUiThread(() -> {
            releasePreview();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setPreviewMuted(PluginCall call) {
        // Missing "muted" means unmuted; with no player nothing changes, and a newly built player
        // starts at full volume regardless.
        final Boolean muted = call.getBoolean("muted", false);
        if (getActivity() == null) {
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (previewPlayer != null) {
                previewPlayer.setVolume(Boolean.TRUE.equals(muted) ? 0f : 1f);
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    private void ensurePreviewPlayer() {
        // Player and view are reused across preview calls; only layout and media source change.
        if (previewPlayer != null && previewView != null) return;

        // A read timeout of 0 disables it in OkHttp, so a stalled live stream is not cut off by
        // the client.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        previewHttpFactory = new OkHttpDataSource.Factory(client).setUserAgent("VLC/3.0.20 LibVLC/3.0.20");

        // Keeps 30 to 90 s buffered, starts playback after 5 s and resumes after a rebuffer at 8
        // s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 90000, 5000, 8000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        DefaultRenderersFactory rf = new DefaultRenderersFactory(getActivity())
                .setEnableDecoderFallback(true)
                .setAllowedVideoJoiningTimeMs(5000);
        previewPlayer = new ExoPlayer.Builder(getActivity(), rf)
                .setLoadControl(loadControl)
                .build();
        previewPlayer.setVolume(1f);
        // Player listener callbacks run on the thread the player was built on, here the UI thread,
        // so touching preview fields is consistent with preview().
        previewPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Only one retry, and only when the page supplied a fallback URL.
                if (!previewTriedFallback && previewFallbackUrl != null && !previewFallbackUrl.isEmpty()) {
                    previewTriedFallback = true;
                    playPreviewUrl(previewFallbackUrl);
                }
            }
        });

        previewView = new PlayerView(getActivity());
        previewView.setUseController(false);
        previewView.setClickable(false);
        previewView.setFocusable(false);
        previewView.setBackgroundColor(Color.BLACK);
        previewView.setPlayer(previewPlayer);
        // Dodajemy jako drugi content layer — WebView pozostaje pod spodem i dalej działa.
        getActivity().addContentView(previewView, new FrameLayout.LayoutParams(1, 1));
    }

    private void playPreviewUrl(String url) {
        if (previewPlayer == null || previewHttpFactory == null) return;
        MediaItem mediaItem = new MediaItem.Builder().setUri(url).build();
        BaseMediaSource source;
        // HLS is chosen by a case-insensitive ".m3u8" substring anywhere in the URL, e.g.
        // "…/1.M3U8?t=x"; everything else is treated as progressive.
        if (url.toLowerCase().contains(".m3u8")) {
            source = new HlsMediaSource.Factory(previewHttpFactory)
                    .setAllowChunklessPreparation(false)
                    .createMediaSource(mediaItem);
        } else {
            source = new ProgressiveMediaSource.Factory(previewHttpFactory).createMediaSource(mediaItem);
        }
        // Stopping and clearing first ensures the previous stream stops before the new source is
        // prepared.
        previewPlayer.stop();
        previewPlayer.clearMediaItems();
        previewPlayer.setMediaSource(source);
        previewPlayer.setPlayWhenReady(true);
        previewPlayer.prepare();
    }

    /**
     * Each step is guarded separately so one failure does not skip the rest; nulling the fields
     * makes the method repeatable and lets ensurePreviewPlayer rebuild later.
     */
    private void releasePreview() {
        if (previewPlayer != null) {
            try { previewPlayer.stop(); } catch (Throwable ignored) {}
            try { previewPlayer.clearMediaItems(); } catch (Throwable ignored) {}
            try { previewPlayer.release(); } catch (Throwable ignored) {}
            previewPlayer = null;
        }
        if (previewView != null) {
            try { previewView.setPlayer(null); } catch (Throwable ignored) {}
            try {
                android.view.ViewParent p = previewView.getParent();
                if (p instanceof ViewGroup) ((ViewGroup) p).removeView(previewView);
            } catch (Throwable ignored) {}
            previewView = null;
        }
        previewHttpFactory = null;
    }

    @Override
    protected void handleOnStop() {
        // Released when the host stops, e.g. when the full-screen player activity comes to the
        // front.
        releasePreview();
        super.handleOnStop();
    }

    /**
     * Positions are read per key as "<key>:pos" and "<key>:dur", e.g. key "vod_42" reads
     * "vod_42:pos".
     */
    public static final String RESUME_PREFS = "allarix_resume";

    @PluginMethod
    public void getResume(PluginCall call) {
        String key = call.getString("key", "");
        JSObject ret = new JSObject();
        ret.put("positionMs", 0);
        ret.put("durationMs", 0);
        // An empty key returns zeros without touching preferences; unknown keys also read as 0.
        if (key == null || key.isEmpty()) {
            call.resolve(ret);
            return;
        }
        SharedPreferences p = getContext().getSharedPreferences(RESUME_PREFS, Context.MODE_PRIVATE);
        long pos = p.getLong(key + ":pos", 0);
        long dur = p.getLong(key + ":dur", 0);
        ret.put("positionMs", pos);
        ret.put("durationMs", dur);
        call.resolve(ret);
    }
}
