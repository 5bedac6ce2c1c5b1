/*
 * Plays a playlist of channels, or a single URL, full-screen with Media3 ExoPlayer, set up
 * entirely from intent extras in onCreate. Every selection goes through playIndex, which resets
 * per-selection state, redraws the EPG overlay from cached data, forces an EPG fetch and calls
 * playUrl to build an HLS or progressive source. Player errors go through live retries, then one
 * switch to the item's fallback URL, then a toast. Two main-looper loops run alongside playback:
 * one polls the player_api.php endpoint for now/next programme titles, and the other saves the VOD
 * position to shared preferences every 5 s when a resume key is given. Network callbacks run on
 * OkHttp threads and write EPG data into playlist items through runOnUiThread; onStop stops both
 * loops, saves the position, releases the player and finishes the activity.
 */
package top.allarix.player.plugin;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Odtwarzacz Media3/ExoPlayer
 * - Obsługuje MP4/OGV (progressive) + HLS.
 * - Start: kontrolka widoczna ~3s, potem auto-ukrywanie.
 * - Auto-fallback na fallbackUrl gdy główny źródłowy URL się wywala.
 * - Kanały: CH+/CH- zmieniają kanał; strzałki/OK pokazują kontrolkę z fokusem na przycisku zamknięcia.
 * - EPG: odpytywanie Xtream Codes "player_api.php" i wyświetlanie "Teraz/Potem" na ekranie.
 * - "TV": pełny widok EPG (lista programów).
 * - VOD: zapamiętywanie pozycji odtwarzania (resumeKey).
 */
public class PolarPlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ExoPlayer player;
    private TextView titleView;

    // Reusable HTTP client + factories
    private OkHttpClient httpClient;
    /**
     * Shared by every media source built in playUrl, so each stream request carries the same user
     * agent and the OkHttp client's timeouts.
     */
    private OkHttpDataSource.Factory httpFactory;
    /**
     * Holds the transport stream flags set in onCreate; progressive sources are built with it, so
     * TS streams get the same extractor behaviour on every channel.
     */
    private DefaultExtractorsFactory extractorsFactory;
    /**
     * Kept as a field so the language preferences set in onCreate apply to every item played; the
     * track dialog changes selection through the player's parameters instead.
     */
    private DefaultTrackSelector trackSelector;

    // EPG overlay
    private TextView epgView;
    private ProgressBar epgBar;
    /**
     * Bound to the main looper so the ticker runs on the UI thread and can touch views and
     * playlist items directly.
     */
    private final Handler epgHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling loop posted once in onCreate and removed in onStop. Each tick asks for an
     * unforced fetch, which maybeFetchEpg throttles to one per 2 minutes per channel, and redraws
     * the overlay so the progress bar advances between fetches. The first tick runs right after
     * playIndex has forced a fetch, so it normally finds that fetch under 2 minutes old and only
     * redraws.
     */
    private final Runnable epgTicker = new Runnable() {
        @Override public void run() {
            maybeFetchEpg(currentIndex, false);
            updateEpgOverlay();
            epgHandler.postDelayed(this, 15_000L);
        }
    };

    // Xtream endpoints for EPG
    private String xtreamHost = "";
    /**
     * All three values must be non-empty for the now/next polling to run; fetchFullEpg checks only
     * the host.
     */
    private String xtreamUser = "";
    private String xtreamPass = "";

    /** Pojedynczy kanał w playliście */
    static class Item {
        /**
         * Played first by playIndex; fallbackUrl is tried once per selection, when an error is not
         * retried or the live retries are used up.
         */
        String url;
        String fallbackUrl;
        String title;
        String streamId;   // stream_id dla EPG Xtream
        String epgNow;     // ostatnio pobrany (now)
        String epgNext;    // ostatnio pobrany (next)
        /**
         * Start and end are epoch seconds, as parseTs returns, while epgFetchedAt is in
         * milliseconds; a zero start or an end not after the start hides the progress bar.
         */
        long   epgStart;   // do paska postępu
        long   epgEnd;
        long   epgFetchedAt; // epoch ms
        /**
         * epgFetchedAt starts at 0, so the first maybeFetchEpg for an item is never throttled.
         */
        Item(String u, String f, String t, String sid, String en, String ne, long st, long ed) {
            url = u; fallbackUrl = f; title = t; streamId = sid; epgNow = en; epgNext = ne; epgStart = st; epgEnd = ed;
        }
    }
    /**
     * onCreate either fills this or finishes before playback starts; the EPG paths still guard
     * against an empty list.
     */
    private final List<Item> playlist = new ArrayList<>();
    /**
     * Written in onCreate and by playIndex; every caller computes the index modulo the playlist
     * size, so it stays in range.
     */
    private int currentIndex = 0;
    /**
     * Applies to the whole playlist. It decides live retries, fixed live speed, whether the TV
     * button is shown and whether VOD positions are saved and restored.
     */
    private boolean isLive = true;

    // Fallback state
    private boolean triedFallback = false;
    /**
     * Counts live retries of the URL playing, the primary or the fallback. It is reset only in
     * playIndex, not after playback succeeds, so each channel gets at most 3 retries per selection.
     */
    private int transientErrors = 0;
    /**
     * The URL passed most recently to playUrl, primary or fallback. Live retries replay this one,
     * so a retry after switching to the fallback stays on the fallback.
     */
    private String activeUrl = "";

    // Stan buforowania
    private boolean hasPlayedReady = false;
    private int recentRebuffers = 0;
    private long rebufferWindowStartedAt = 0L;

    // Wznawianie VOD
    private String resumeKey = "";
    /**
     * Milliseconds; 0 disables the seek. seekApplied makes the seek one-shot even though READY
     * fires again after each rebuffer.
     */
    private long pendingSeekMs = 0L;
    private boolean seekApplied = false;
    private final Handler resumeHandler = new Handler(Looper.getMainLooper());
    /**
     * Started only from onCreate for VOD with a resume key, and removed in onStop; savePosition
     * itself skips early positions and clears the entry near the end.
     */
    private final Runnable resumeSaver = new Runnable() {
        @Override public void run() {
            savePosition();
            resumeHandler.postDelayed(this, 5_000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_polar_player);

        // === Intent extras ===
        String url     = getIntent().getStringExtra("url");
        String fallback = getIntent().getStringExtra("fallbackUrl");
        String title   = getIntent().getStringExtra("title");
        String ua      = getIntent().getStringExtra("userAgent");
        resumeKey      = safe(getIntent().getStringExtra("resumeKey"));
        // Honoured only for VOD and only when positive; see the READY handler below.
        pendingSeekMs  = getIntent().getLongExtra("resumePositionMs", 0L);
        this.isLive    = getIntent().getBooleanExtra("isLive", true);
        long bufferMs  = getIntent().getLongExtra("bufferMs", 0L);   // domyślnie 0 = auto

        // EPG directives (Xtream)
        xtreamHost = safe(getIntent().getStringExtra("xtreamHost"));
        xtreamUser = safe(getIntent().getStringExtra("xtreamUser"));
        xtreamPass = safe(getIntent().getStringExtra("xtreamPass"));

        // Playlista + start index
        String plJson = getIntent().getStringExtra("playlistJson");
        int startIdx  = getIntent().getIntExtra("startIndex", 0);

        // Zbuduj playlistę
        try {
            // Each array element becomes one Item, with missing keys read as empty strings or 0. A
            // malformed element stops parsing there but keeps the items added before it, because
            // the catch below swallows the exception.
            if (plJson != null && !plJson.isEmpty()) {
                JSONArray arr = new JSONArray(plJson);
                for (int i=0;i<arr.length();i++){
                    JSONObject it = arr.getJSONObject(i);
                    playlist.add(new Item(
                        it.optString("url",""),
                        it.optString("fallbackUrl",""),
                        it.optString("title",""),
                        it.optString("streamId",""),
                        it.optString("epgNow",""),
                        it.optString("epgNext",""),
                        it.optLong("epgStart", 0L),
                        it.optLong("epgEnd", 0L)
                    ));
                }
            }
        } catch (Exception ignore) {}

        // Without a usable playlist the single url extra is played. With neither, the activity
        // closes before any view or player is created.
        if (playlist.isEmpty()){
            if (url == null || url.isEmpty()) { finish(); return; }
            playlist.add(new Item(url, fallback==null?"":fallback, title==null?"":title, "", "", "", 0, 0));
            startIdx = 0;
        }
        // An out-of-range start index, for example 7 in a 5-item list, falls back to the first
        // item instead of throwing.
        currentIndex = (startIdx < 0 || startIdx >= playlist.size()) ? 0 : startIdx;

        // UA domyślny (VLC-like)
        if (ua == null || ua.isEmpty()) ua = "VLC/3.0.20 LibVLC/3.0.20";

        // === Player view & UI ===
        playerView = findViewById(R.id.player_view);
        titleView = findViewById(R.id.title_view);

        // EPG views
        epgView = findViewById(R.id.epg_view);
        epgBar  = findViewById(R.id.epg_bar);

        View topOverlay = findViewById(R.id.top_overlay);
        View controlBar = findViewById(R.id.control_bar);

        if (topOverlay != null) topOverlay.setVisibility(View.GONE);
        if (controlBar != null) controlBar.setVisibility(View.GONE);

        // The controller hides 3 s after the last interaction. The listener below mirrors its
        // visibility onto the custom top overlay and control bar, which start hidden.
        playerView.setControllerShowTimeoutMs(3000);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            boolean vis = (visibility == View.VISIBLE);
            if (topOverlay != null) topOverlay.setVisibility(vis ? View.VISIBLE : View.GONE);
            if (controlBar != null) controlBar.setVisibility(vis ? View.VISIBLE : View.GONE);

            // Moving focus to the close button whenever the bar appears gives D-pad users a known
            // starting point.
            if (vis && controlBar != null) {
                View btn = findViewById(R.id.btn_close);
                if (btn != null) btn.requestFocus();
            }
        });

        // Przyciski
        findViewById(R.id.btn_prev).setVisibility(playlist.size()>1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_next).setVisibility(playlist.size()>1 ? View.VISIBLE : View.GONE);
        // Adding the size before the modulo keeps the index non-negative. With 5 items at index 0,
        // previous gives (0 - 1 + 5) % 5 = 4, and next from index 4 gives 0.
        findViewById(R.id.btn_prev).setOnClickListener(v -> playIndex((currentIndex - 1 + playlist.size()) % playlist.size()));
        findViewById(R.id.btn_next).setOnClickListener(v -> playIndex((currentIndex + 1) % playlist.size()));
        findViewById(R.id.btn_audio).setOnClickListener(v -> showTrackDialog(C.TRACK_TYPE_AUDIO, "Wybierz ścieżkę audio"));
        findViewById(R.id.btn_subs).setOnClickListener(v -> showTrackDialog(C.TRACK_TYPE_TEXT,  "Wybierz napisy"));
        // "TV" pokaż tylko dla kanałów LIVE
        findViewById(R.id.btn_epg).setVisibility(isLive ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_epg).setOnClickListener(v -> showEpgDialog());
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());

        // === OkHttp (timeouty, UA) ===
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build();

        // The read timeout of 0 on the client above means OkHttp never times out a read, so a live
        // stream waiting for data is not cut off; connecting and writing still fail after 15 s.
        Map<String,String> defaultHeaders = new HashMap<>();
        defaultHeaders.put("User-Agent", ua);

        // Stream requests carry the intent's user agent, or the default chosen above, both as the
        // factory's user agent and in its default request headers.
        httpFactory = new OkHttpDataSource.Factory(httpClient)
                .setUserAgent(ua)
                .setDefaultRequestProperties(defaultHeaders);

        // === LoadControl – osobne progi dla LIVE i VOD
        int minMs, maxMs, playMs, rebufMs;

        // A custom value sets the minimum buffer to bufferMs and the maximum to the larger of
        // twice it or it plus 20 s; for live, the start and rebuffer thresholds scale with it
        // within fixed bounds. Example, live with bufferMs 10,000: max = max(20,000, 30,000) =
        // 30,000, play = min(max(2,000, 1,500), 4,000) = 2,000, rebuffer = min(max(2,500, 2,500),
        // 6,000) = 2,500.
        if (bufferMs > 0) {
            // custom bufor (np. ustawienia użytkownika)
            minMs  = (int) bufferMs;
            maxMs  = (int) Math.max(bufferMs * 2L, bufferMs + 20_000L);
            playMs = isLive ? (int) Math.min(Math.max(bufferMs / 5L, 1_500L), 4_000L)
                            : 2_500;
            rebufMs= isLive ? (int) Math.min(Math.max(bufferMs / 4L, 2_500L), 6_000L)
                            : 5_000;
            // Neither threshold may exceed the buffer itself, which the load control requires.
            playMs = Math.min(playMs, minMs);
            // Example of the clamp: live with bufferMs 1,000 gives play 1,500 and rebuffer 2,500
            // before clamping, and both are cut down to 1,000.
            rebufMs = Math.min(rebufMs, minMs);
        } else {
            // auto
            minMs  = 30_000;
            // Without a custom value both modes keep at least 30 s buffered. Live waits for more
            // data before starting and after a stall, and may buffer up to 90 s instead of 60 s.
            if (isLive) {
                // LIVE: start od ~5s, rebuf ~8s
                maxMs  = 90_000;
                playMs = 5_000;
                rebufMs= 8_000;
            } else {
                // VOD
                maxMs  = 60_000;
                playMs = 2_500;
                rebufMs= 5_000;
            }
        }

        // Time thresholds take priority over the byte target. 30 s of played media is kept behind
        // the playhead, retained from a keyframe, so short seeks back need not reload.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minMs, maxMs, playMs, rebufMs)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setBackBuffer(30_000, true)
                .build();

        // === MediaSource factories ===
        extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        | DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS);

        // Passed to the player builder; playUrl builds its sources directly from httpFactory and
        // extractorsFactory and hands them to setMediaSource.
        DefaultMediaSourceFactory dmsf = new DefaultMediaSourceFactory(httpFactory, extractorsFactory);

        // Extension decoders are preferred over platform ones when both exist, and decoder
        // fallback lets the player try another decoder when the first one fails to initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true)
                .setAllowedVideoJoiningTimeMs(5_000);

        trackSelector = new DefaultTrackSelector(this);
        // Audio picks the listed language codes in order before the selector's defaults. Text
        // tracks in the preferred languages, or with no declared language, may be selected
        // automatically.
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setPreferredAudioLanguages("pol", "pl", "por", "und")
                        .setPreferredTextLanguages("pol", "pl")
                        .setSelectUndeterminedTextLanguage(true)
                        .build()
        );

        player = new ExoPlayer.Builder(this, rf)
                .setMediaSourceFactory(dmsf)
                .setLoadControl(lc)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);

        // Listener
        player.addListener(new Player.Listener() {
            // The saved position belongs to the starting item: playIndex drops it when switching to
            // another item, so it is applied on that item's first READY only.
            @Override public void onPlaybackStateChanged(int state) {
                // jednorazowe przewinięcie do zapamiętanej pozycji (tylko VOD)
                if (state == Player.STATE_READY && !seekApplied && !isLive && pendingSeekMs > 0) {
                    // A failed seek is swallowed, but seekApplied is still set, so the saved
                    // position is attempted only once per selection.
                    try { player.seekTo(pendingSeekMs); } catch (Throwable ignore) {}
                    seekApplied = true;
                }
                // Every READY, including the one after each rebuffer, schedules a hide 3 s later;
                // the null check inside runs when the callback fires, not when it is posted.
                if (state == Player.STATE_READY && playerView != null) {
                    hasPlayedReady = true;
                    playerView.postDelayed(() -> {
                        if (playerView != null) playerView.hideController();
                    }, 3_000);
                }
            }
            // Handles errors in three steps, in order: live replays of activeUrl for transient
            // codes, then one switch to the item's fallback URL, then a long toast naming the
            // error code. Example, a live primary that times out four times in a row: three
            // replays of the primary, then the fallback.
            @Override public void onPlayerError(PlaybackException error) {
                final Item item = playlist.get(currentIndex);
                final int code = error.errorCode;

                // ponów dla LIVE przy błędach przejściowych
                if (isLive && transientErrors < 3 && isTransient(code)) {
                    transientErrors++;
                    try {
                        // Stop and clear before replaying; if any of this throws, the handler
                        // falls through to the fallback step instead of returning.
                        player.stop();
                        player.clearMediaItems();
                        playUrl(activeUrl);
                        return;
                    } catch (Throwable ignore) {}
                }

                // fallback URL
                if (!triedFallback && item.fallbackUrl != null && !item.fallbackUrl.isEmpty()) {
                    // Set before playing, so an error from the fallback itself ends at the toast
                    // instead of looping between URLs.
                    triedFallback = true;
                    playUrl(item.fallbackUrl);
                    return;
                }

                Toast.makeText(PolarPlayerActivity.this, "Błąd odtwarzania: " + error.getErrorCodeName(), Toast.LENGTH_LONG).show();
            }
            // Connection failures and timeouts, unspecified I/O, bad HTTP status, and a malformed
            // container or manifest count as worth a live retry. Any other code, such as a decoder
            // failure, goes straight to the fallback step.
            private boolean isTransient(int code){
                if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) return true;
                if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) return true;
                if (code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) return true;
                if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return true;
                if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) return true;
                if (code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) return true;
                return false;
            }
        });

        // Start
        playIndex(currentIndex);

        // Start EPG polling. Pierwsze pobranie natychmiast.
        epgHandler.post(epgTicker);
        // Okresowy zapis pozycji VOD
        if (!isLive && !resumeKey.isEmpty()) {
            // Its first run happens right away, but savePosition skips positions under 5 s, so
            // nothing is written at startup.
            resumeHandler.post(resumeSaver);
        }
    }

    // ====== Logika playlisty / EPG ======

    private void playIndex(int idx){
        // Saves the outgoing VOD position first, while the player still holds the old item,
        // because playUrl below stops and replaces the media.
        if (!isLive) savePosition();
        // Reselecting the same index, as the startup call does, keeps the intent's resume
        // position; any other index drops it.
        if (idx != currentIndex) this.pendingSeekMs = 0L;
        this.currentIndex = idx;
        // All per-selection state is reset, so a new channel gets fresh retries, a fresh fallback
        // attempt and a fresh one-shot seek.
        this.triedFallback = false;
        this.transientErrors = 0;
        this.hasPlayedReady = false;
        this.recentRebuffers = 0;
        this.rebufferWindowStartedAt = 0L;
        this.seekApplied = false;

        Item item = playlist.get(idx);

        // The title and the cached now/next text appear at once, before the forced EPG fetch below
        // answers and before the stream loads, so switching back to a channel shows its last known
        // programme straight away.
        if (titleView != null) titleView.setText(item.title == null ? "" : item.title);

        // natychmiast odśwież overlay z cache
        updateEpgOverlay();
        // równolegle zleć pobranie EPG (chyba że są świeże dane)
        maybeFetchEpg(idx, true);

        playUrl(item.url);
    }

    /** Zapisuje pozycję VOD; blisko końca usuwa zapisaną pozycję. */
    private void savePosition() {
        // Does nothing for live, without a key, or once onStop has released the player.
        if (isLive || resumeKey == null || resumeKey.isEmpty() || player == null) return;
        try {
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            // Positions under 5 s are not written, so opening an item and leaving at once does not
            // overwrite an existing saved position.
            if (pos < 5_000L) return;
            SharedPreferences.Editor ed = getSharedPreferences(PolarPlayerPlugin.RESUME_PREFS, MODE_PRIVATE).edit();
            // Within 60 s of a known end the entry is removed, so the item starts from the
            // beginning next time. Example: duration 3,600,000 ms and position 3,560,000 ms leave
            // 40,000 ms, which is under the limit. When the duration is not positive, the position
            // is stored without a :dur entry.
            if (dur > 0 && dur - pos < 60_000L) {
                ed.remove(resumeKey + ":pos").remove(resumeKey + ":dur");
            } else {
                ed.putLong(resumeKey + ":pos", pos);
                if (dur > 0) ed.putLong(resumeKey + ":dur", dur);
            }
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            ed.apply();
        } catch (Throwable ignore) {}
    }

    private void maybeFetchEpg(int idx, boolean force){
        // tylko kiedy mamy dane do API
        if (xtreamHost.isEmpty() || xtreamUser.isEmpty() || xtreamPass.isEmpty()) return;
        if (idx < 0 || idx >= playlist.size()) return;
        Item it = playlist.get(idx);
        if (it.streamId == null || it.streamId.isEmpty()) return;
        final long now = System.currentTimeMillis();
        // nie odpytuj częściej niż co 2 minuty, jeśli nie wymuszamy
        if (!force && now - it.epgFetchedAt < 120_000L) return;

        // The fetch time is stamped before the request is sent, so a failing or slow server is
        // also asked at most every 2 minutes by the ticker. A fetch stamped at t = 0 is repeated
        // on the first tick at or after 120 s; forced calls from playIndex ignore the stamp.
        it.epgFetchedAt = now;
        fetchEpgAction(idx, it, "get_short_epg"); // 1) spróbuj szybkie 'short_epg'
    }

    private void fetchEpgAction(int idx, Item it, String action){
        // An unparsable host, for example one without a scheme, ends the fetch silently and leaves
        // the cached now/next text in place.
        HttpUrl base = HttpUrl.parse(xtreamHost.endsWith("/") ? xtreamHost : (xtreamHost + "/"));
        if (base == null) return;
        // The credentials and the stream id go into the query string; the same limit of 4 is also
        // sent with the fallback action.
        HttpUrl u = base.newBuilder()
                .addPathSegment("player_api.php")
                .addQueryParameter("username", xtreamUser)
                .addQueryParameter("password", xtreamPass)
                .addQueryParameter("action", action)
                .addQueryParameter("stream_id", it.streamId)
                // limit wpisów: wystarczą "now" i "next"
                .addQueryParameter("limit", "4")
                .build();

        Request req = new Request.Builder().url(u)
                .header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                .build();

        // Runs on OkHttp's threads. Every failure of the short action retries once with
        // get_simple_data_table: a network failure, a non-success status, a body with no usable
        // entries, or an exception. Failures of that second action are dropped.
        httpClient.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // jeśli short_epg się wywalił – spróbuj get_simple_data_table
                if ("get_short_epg".equals(action)) {
                    fetchEpgAction(idx, it, "get_simple_data_table");
                }
            }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // return.
                try (resp) {
                    if (!resp.isSuccessful() || resp.body() == null) {
                        if ("get_short_epg".equals(action)) {
                            fetchEpgAction(idx, it, "get_simple_data_table");
                        }
                        return;
                    }
                    String body = resp.body().string();
                    // Spróbuj wyciągnąć "now" i "next" z kilku możliwych struktur
                    boolean ok = parseAndApplyEpg(it, body);
                    if (!ok && "get_short_epg".equals(action)) {
                        fetchEpgAction(idx, it, "get_simple_data_table");
                    }
                } catch (Throwable t) {
                    if ("get_short_epg".equals(action)) {
                        fetchEpgAction(idx, it, "get_simple_data_table");
                    }
                }
            }
        });
    }

    /** Parsuje odpowiedź EPG w kilku formatach i ustawia epgNow/epgNext + zakres start/end (epoch sec). */
    private boolean parseAndApplyEpg(final Item it, String json) {
        // Runs on the OkHttp thread and returns true as soon as the update is queued. The Item
        // fields are written later in one UI-thread runnable, so the four of them change together
        // as seen from the UI thread.
        try {
            JSONObject root = new JSONObject(json);

            // Typowy format Xtream: { "epg_listings": [...] }
            JSONArray arr = pickEpgListArray(root);
            // A false result, here or when no entry is current or upcoming, makes fetchEpgAction
            // try the other action if this was the short one.
            if (arr == null || arr.length() == 0) return false;

            // Times are compared in epoch seconds. An entry is current when start <= nowSec <
            // stop, and the next entry is the future one with the smallest start, whatever the
            // array order. When only a next entry exists, the start and end stay 0, so the overlay
            // shows only the next title and no bar.
            long nowSec = System.currentTimeMillis() / 1000L;
            String newNow = "", newNext = "";
            long s0 = 0, e0 = 0;
            long nextStart = Long.MAX_VALUE;

            for (int i=0;i<arr.length();i++){
                JSONObject o = arr.getJSONObject(i);
                long start = parseTs(o.opt("start_timestamp"));
                long stop  = parseTs(o.opt("stop_timestamp"));
                // Timestamp keys are tried in order: start_timestamp then start, and
                // stop_timestamp, end, then stop. A missing stop becomes start plus 1,800 s, and
                // entries with no start at all are skipped.
                if (start == 0) start = parseTs(o.opt("start"));
                if (stop  == 0) stop  = parseTs(o.opt("end"));
                if (stop  == 0) stop  = parseTs(o.opt("stop"));
                if (stop  == 0 && start > 0) stop = start + 30*60; // domyślnie 30 min
                if (start == 0) continue;

                String title = decodeB64(o.optString("title", ""));
                // If several entries cover the current time, the last one in array order wins.
                if (nowSec >= start && nowSec < stop) {
                    newNow = title; s0 = start; e0 = stop;
                } else if (start > nowSec && start < nextStart) {
                    newNext = title; nextStart = start;
                }
            }
            if (newNow.isEmpty() && newNext.isEmpty()) return false;

            final String finalNow = newNow, finalNext = newNext;
            final long finalS0 = s0, finalE0 = e0;

            // The identity check skips the redraw when the user has switched channel since the
            // request; the data still lands in its own Item, ready for when that channel is shown
            // again.
            runOnUiThread(() -> {
                it.epgNow  = finalNow;
                it.epgNext = finalNext;
                it.epgStart= finalS0;
                it.epgEnd  = finalE0;
                // Jeśli to aktualnie oglądany – odśwież overlay
                if (playlist.get(currentIndex) == it) updateEpgOverlay();
            });
            return true;
        } catch (Throwable ignore) { return false; }
    }

    /**
     * Checks epg_listings, listings, data and result in that order. It returns the first array it
     * finds, or the first object holding at least one object value, turned into an array of those
     * values in the order its keys iterate. An object with only non-object values is passed over
     * and the next key is tried; null means nothing fitted.
     */
    private static JSONArray pickEpgListArray(JSONObject root){
        // szukamy typowych kluczy
        final String[] keys = {"epg_listings", "listings", "data", "result"};
        for (String k : keys){
            Object o = root.opt(k);
            if (o instanceof JSONArray) return (JSONArray) o;
            if (o instanceof JSONObject) {
                JSONObject ob = (JSONObject)o;
                // niektóre serwery zwracają mapę programów -> traktuj jak tablicę
                JSONArray arr = new JSONArray();
                for (java.util.Iterator<String> it = ob.keys(); it.hasNext();) {
                    Object v = ob.opt(it.next());
                    if (v instanceof JSONObject) arr.put(v);
                }
                if (arr.length() > 0) return arr;
            }
        }
        return null;
    }

    /**
     * Returns epoch seconds, or 0 for null, empty, the text null, or unparsable input, which
     * callers treat as missing.
     */
    private static long parseTs(Object ts){
        if (ts == null) return 0L;
        String s = String.valueOf(ts).trim();
        if (s.isEmpty() || s.equals("null")) return 0L;
        // epoch sekundy/milisekundy
        try {
            long v = Long.parseLong(s);
            // Values above 100,000,000,000 are taken as milliseconds: 1,700,000,000,000 becomes
            // 1,700,000,000, while 1,700,000,000 is kept as seconds.
            return v > 100_000_000_000L ? v / 1000L : v; // > ~1973 w ms -> /1000
        } catch (NumberFormatException ignore) {}
        // ISO8601 -> epoch
        try {
            // wspieramy "yyyy-MM-dd HH:mm:ss" i ISO Z
            if (!s.contains("T")) s = s.replace(' ', 'T');
            // A space between date and time has just become T, and a string with no Z or numeric
            // offset such as +01:00 or +0100 gets Z, so zone-less times are read as UTC.
            if (!s.endsWith("Z") && !s.matches(".*[+-]\\d\\d:?\\d\\d$")) s += "Z";
            return java.time.Instant.parse(s).getEpochSecond();
        } catch (Throwable ignore) { return 0L; }
    }

    /**
     * Returns the decoded text only when the input has Base64 shape and the result looks like
     * text; otherwise the input comes back unchanged.
     */
    private static String decodeB64(String v){
        if (v == null || v.isEmpty()) return "";
        // heurystyka: Base64? (znaki A-Za-z0-9+/= i długość podzielna przez 4)
        // nie tnijmy zwykłych tytułów np. "TVP Info"
        boolean base64Like = v.matches("^[A-Za-z0-9+/]+={0,2}$") && (v.length() % 4 == 0);
        // A title containing a space fails the shape test and is kept as it is. A single word
        // whose length is a multiple of 4 passes, so the checks after decoding decide.
        if (!base64Like) return v;

        try {
            // The decoded text is rejected if UTF-8 decoding produced replacement characters, or
            // if it holds control characters other than tab, line feed, vertical tab, form feed
            // and carriage return. Any decode exception also keeps the original.
            byte[] b = Base64.decode(v, Base64.DEFAULT);
            String s = new String(b, StandardCharsets.UTF_8);
            // jeśli po dekodzie wygląda sensownie — zwróć; inaczej oryginał
            if (!s.isEmpty() && !s.contains("\uFFFD") && !s.matches(".*[\\x00-\\x08\\x0E-\\x1F].*")) return s;
        } catch (Throwable ignore) {}
        return v;
    }

    /**
     * Redraws from the current item's cached fields only and never fetches; both views hide when
     * there is neither a current nor a next title.
     */
    private void updateEpgOverlay(){
        if (epgView == null || playlist.isEmpty()) return;
        Item it = playlist.get(currentIndex);
        boolean hasNow  = it.epgNow  != null && !it.epgNow.isEmpty();
        boolean hasNext = it.epgNext != null && !it.epgNext.isEmpty();
        if (!hasNow && !hasNext) {
            epgView.setVisibility(View.GONE);
            if (epgBar != null) epgBar.setVisibility(View.GONE);
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The lines are Teraz then Potem, with a line break only when both exist.
        if (hasNow) sb.append("Teraz: ").append(it.epgNow);
        if (hasNext) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("Potem: ").append(it.epgNext);
        }
        epgView.setText(sb.toString());
        epgView.setVisibility(View.VISIBLE);

        if (epgBar != null) {
            long now = System.currentTimeMillis() / 1000L;
            long s = it.epgStart, e = it.epgEnd;
            // The bar shows only while the current time falls within the programme, plus 60 s of
            // grace after its end, during which the clamp holds it at 100. Example: start 1,000,
            // end 2,800 and now 1,900 give 100 * 900 / 1,800 = 50 percent.
            if (s > 0 && e > s && now >= s && now <= e + 60) {
                int pct = (int)Math.max(0, Math.min(100, (100L * (now - s)) / (e - s)));
                epgBar.setProgress(pct);
                epgBar.setVisibility(View.VISIBLE);
            } else {
                epgBar.setVisibility(View.GONE);
            }
        }
    }

    // ====== Odtwarzanie i listenery ======

    private void playUrl(String url){
        // Null becomes an empty string, so the extension test below and any later retry never see
        // null.
        this.activeUrl = (url == null) ? "" : url;

        MediaItem mediaItem = buildMediaItem(activeUrl);
        BaseMediaSource source;
        // A URL containing .m3u8 anywhere, including its query string, is treated as HLS.
        // Everything else goes through the progressive source with the TS-aware extractors.
        if (activeUrl.toLowerCase().contains(".m3u8")) {
            // With chunkless preparation off, the HLS source loads media chunks to learn the
            // tracks instead of relying on the playlist alone.
            source = new HlsMediaSource.Factory(httpFactory)
                    .setAllowChunklessPreparation(false)
                    .createMediaSource(mediaItem);
        } else {
            source = new ProgressiveMediaSource.Factory(httpFactory, extractorsFactory).createMediaSource(mediaItem);
        }

        // Stopping and clearing first drops any previous source, so retries, fallbacks and channel
        // switches all restart preparation from scratch with play-when-ready on.
        player.stop();
        player.clearMediaItems();
        player.setMediaSource(source);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private MediaItem buildMediaItem(String url) {
        MediaItem.Builder b = new MediaItem.Builder().setUri(url);
        if (isLive) {
            // Stała prędkość na żywo (bez przyspieszania/zwalniania)
            b.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f)
                    .build());
        }
        return b.build();
    }

    // Rebufor na żywo – bez komunikatów
    private void handleLiveRebuffer() {
        if (!isLive || !hasPlayedReady || playlist.isEmpty()) return;
    }

    /**
     * The presence check counts any group of the given type, supported or not, and shows a toast
     * when there is none.
     */
    private void showTrackDialog(@C.TrackType int type, String title){
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        boolean has = false;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() == type) { has = true; break; }
        }
        if (!has) {
            Toast.makeText(this, type==C.TRACK_TYPE_TEXT? "Brak dostępnych napisów" : "Brak dodatkowych ścieżek audio", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The dialog allows one track at a time, and for subtitles it adds an option to turn
            // them off. If building or showing it throws, the loop below applies the first track
            // of the first supported group of this type as an override.
            TrackSelectionDialogBuilder b = new TrackSelectionDialogBuilder(this, title, player, type);
            b.setAllowAdaptiveSelections(false);
            if (type == C.TRACK_TYPE_TEXT) b.setShowDisableOption(true);
            b.build().show();
            return;
        } catch (Throwable ignore) {}

        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != type || !g.isSupported()) continue;
            TrackGroup tg = g.getMediaTrackGroup();
            if (tg.length == 0) continue;

            // setOverrideForType replaces any earlier override for the same track type and leaves
            // the other parameters as they are.
            TrackSelectionOverride ovr = new TrackSelectionOverride(tg, 0);
            TrackSelectionParameters p = player.getTrackSelectionParameters().buildUpon()
                    .setOverrideForType(ovr)
                    .build();
            player.setTrackSelectionParameters(p);
            Toast.makeText(this, "Wybrano pierwszą dostępną ścieżkę", Toast.LENGTH_SHORT).show();
            break;
        }
    }

    // ====== TV (pełny EPG) ======

    private void showEpgDialog(){
        // Opens a loading dialog, then replaces it with a scrollable list built from fetchFullEpg,
        // or with a no-data message when the result is null or empty.
        if (playlist.isEmpty()) return;
        Item it = playlist.get(currentIndex);
        String safeTitle = (it.title == null || it.title.isEmpty()) ? "Program TV" : it.title;

        // Pokaż okienko „ładowanie…” i pobierz pełne EPG
        AlertDialog loading;
        // If even the loading dialog cannot be shown, no fetch is started.
        try {
            loading = new AlertDialog.Builder(this)
                    .setTitle(safeTitle)
                    .setMessage("Ładowanie programu…")
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Throwable e) { return; }

        fetchFullEpg(it, new FullEpgCallback() {
            @Override public void onResult(final List<EpgEntry> entries) {
                // The callback may arrive on an OkHttp thread, or synchronously on the UI thread
                // when fetchFullEpg gives up early, so all dialog work is posted with
                // runOnUiThread.
                runOnUiThread(() -> {
                    try { loading.dismiss(); } catch (Throwable ignore) {}
                    if (entries == null || entries.isEmpty()) {
                        try {
                            new AlertDialog.Builder(PolarPlayerActivity.this)
                                    .setTitle(safeTitle)
                                    .setMessage("Brak danych EPG dla tego kanału.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } catch (Throwable ignore) {}
                        return;
                    }

                    long now = System.currentTimeMillis() / 1000L;
                    // The day and hour formats follow the device locale and time zone. Entries
                    // arrive sorted by start, so a day header is written only when the day
                    // changes.
                    java.text.SimpleDateFormat dfDay  = new java.text.SimpleDateFormat("EEE dd.MM", java.util.Locale.getDefault());
                    java.text.SimpleDateFormat dfHour = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
                    StringBuilder sb = new StringBuilder();
                    String lastDay = "";

                    for (int i = 0; i < entries.size(); i++) {
                        EpgEntry e = entries.get(i);
                        java.util.Date d = new java.util.Date(e.start * 1000L);
                        String day = dfDay.format(d);
                        if (!day.equals(lastDay)) {
                            if (sb.length() > 0) sb.append("\n");
                            sb.append("── ").append(day).append(" ──\n");
                            lastDay = day;
                        }

                        // Example: an entry from 1,000 to 4,600 with now at 2,800 gets the arrow
                        // marker and shows (50%), since 100 * 1,800 / 3,600 = 50.
                        boolean isNow = now >= e.start && now < e.end;
                        sb.append(isNow ? "▶ " : "  ");
                        sb.append(dfHour.format(d)).append("  ").append(e.title==null ? "" : e.title);

                        if (isNow && e.end > e.start) {
                            int pct = (int)Math.max(0, Math.min(100, (100L*(now - e.start))/(e.end - e.start)));
                            sb.append("  (").append(pct).append("%)");
                        }
                        sb.append("\n");
                    }

                    try {
                        ScrollView sv = new ScrollView(PolarPlayerActivity.this);
                        TextView tv = new TextView(PolarPlayerActivity.this);
                        // 16 dp of padding is converted to pixels using the screen density.
                        int pad = (int)(16 * getResources().getDisplayMetrics().density);
                        tv.setPadding(pad,pad,pad,pad);
                        tv.setTextSize(14);
                        tv.setText(sb.toString());
                        sv.addView(tv);

                        new AlertDialog.Builder(PolarPlayerActivity.this)
                                .setTitle(safeTitle)
                                .setView(sv)
                                .setPositiveButton("OK", null)
                                .show();
                    } catch (Throwable ignore) {}
                });
            }
        });
    }

    /** Wpis pełnego EPG */
    static class EpgEntry { final long start, end; final String title; EpgEntry(long s, long e, String t){ start=s; end=e; title=t; } }

    /**
     * Receives null on any failure and the filtered, sorted list otherwise, on whichever thread
     * finished the work.
     */
    interface FullEpgCallback { void onResult(List<EpgEntry> entries); }

    /** pobiera listę programów EPG (koniec >= teraz-1h, start <= teraz+6 dni), zwraca posortowaną */
    private void fetchFullEpg(Item it, FullEpgCallback cb){
        // Only the host and the stream id are checked here; the user and password are sent as they
        // are, even when empty.
        if (it == null || it.streamId == null || it.streamId.isEmpty() || xtreamHost == null || xtreamHost.isEmpty()) {
            cb.onResult(null); return;
        }
        HttpUrl base = HttpUrl.parse(xtreamHost.endsWith("/") ? xtreamHost : (xtreamHost + "/"));
        if (base == null) { cb.onResult(null); return; }
        // No limit parameter is sent, unlike the short fetch, so the server decides how many
        // entries come back.
        HttpUrl u = base.newBuilder()
                .addPathSegment("player_api.php")
                .addQueryParameter("username", xtreamUser)
                .addQueryParameter("password", xtreamPass)
                .addQueryParameter("action", "get_simple_data_table")
                .addQueryParameter("stream_id", it.streamId)
                .build();

        Request req = new Request.Builder()
                .url(u).header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20").build();

        httpClient.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { cb.onResult(null); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try (resp) {
                    if (!resp.isSuccessful() || resp.body() == null) { cb.onResult(null); return; }
                    String body = resp.body().string();
                    JSONObject root = new JSONObject(body);
                    JSONArray arr = pickEpgListArray(root);
                    if (arr == null) { cb.onResult(null); return; }

                    long now = System.currentTimeMillis() / 1000L;
                    // Keeps entries that end no earlier than one hour ago and start no later than
                    // 6 days (518,400 s) ahead. Example: with now at 10,000, an entry ending at
                    // 6,000 is dropped because 6,000 < 6,400.
                    long from = now - 3600L;
                    long to   = now + 6L*86400L; // 6 dni w przód

                    List<EpgEntry> list = new ArrayList<>();
                    for (int i=0;i<arr.length();i++){
                        JSONObject o = arr.getJSONObject(i);
                        long start = parseTs(o.opt("start_timestamp"));
                        long stop  = parseTs(o.opt("stop_timestamp"));
                        if (start == 0) start = parseTs(o.opt("start"));
                        if (stop  == 0) stop  = parseTs(o.opt("end"));
                        if (stop  == 0) stop  = parseTs(o.opt("stop"));
                        if (start == 0) continue;
                        // The 30-minute default is applied before the window test, so an entry
                        // without a stop is tested as ending 1,800 s after its start.
                        if (stop == 0)  stop  = start + 30*60;

                        if (stop < from || start > to) continue;
                        String title = decodeB64(o.optString("title",""));
                        list.add(new EpgEntry(start, stop, title));
                    }
                    // sort rosnąco wg startu
                    Collections.sort(list, (a,b)-> Long.compare(a.start, b.start));

                    // zaktualizuj mini-overlay (now/next)
                    long tnow = System.currentTimeMillis()/1000L;
                    // Applies the same now/next rule as parseAndApplyEpg to the filtered list, so
                    // opening the TV view also refreshes the mini overlay. If no entry is current
                    // or upcoming, the cached titles are cleared and the overlay hides.
                    String nowTitle = "";
                    String nextTitle = "";
                    long nextStart = Long.MAX_VALUE, s0=0, e0=0;
                    for (EpgEntry e : list) {
                        if (tnow >= e.start && tnow < e.end) {
                            nowTitle = e.title; s0 = e.start; e0 = e.end;
                        } else if (e.start > tnow && e.start < nextStart) {
                            nextTitle = e.title; nextStart = e.start;
                        }
                    }
                    final String fNow = nowTitle, fNext = nextTitle;
                    final long fS0 = s0, fE0 = e0;
                    runOnUiThread(() -> {
                        it.epgNow = fNow; it.epgNext = fNext; it.epgStart=fS0; it.epgEnd=fE0;
                        if (!playlist.isEmpty() && playlist.get(currentIndex) == it) updateEpgOverlay();
                    });

                    cb.onResult(list);
                } catch (Throwable t) {
                    cb.onResult(null);
                }
            }
        });
    }


    // ====== Sterowanie klawiszami / lifecycle ======

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are acted on; everything else goes to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();

            // Channel keys switch item with wrap-around and show the controller. With a single
            // item they fall through to default handling.
            if (code == KeyEvent.KEYCODE_CHANNEL_UP && playlist.size() > 1) {
                playIndex((currentIndex + 1) % playlist.size());
                if (playerView != null) playerView.showController();
                return true;
            }
            if (code == KeyEvent.KEYCODE_CHANNEL_DOWN && playlist.size() > 1) {
                playIndex((currentIndex - 1 + playlist.size()) % playlist.size());
                if (playerView != null) playerView.showController();
                return true;
            }

            // While the controller is hidden, the first D-pad, Enter, Menu or Info press reveals
            // it and focuses the close button. D-pad and Enter are consumed, so that press does
            // not also trigger a control, while Menu and Info go on to default handling. Once the
            // controller is fully visible, these keys pass through for normal focus navigation.
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
                code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT ||
                code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) {
                if (playerView != null) {
                    boolean wasVisible = playerView.isControllerFullyVisible();
                    playerView.showController();
                    if (!wasVisible) {
                        View btn = findViewById(R.id.btn_close);
                        if (btn != null) btn.requestFocus();
                        // pierwsze naciśnięcie tylko pokazuje kontrolkę; MENU/INFO idą dalej
                        if (code != KeyEvent.KEYCODE_MENU && code != KeyEvent.KEYCODE_INFO) {
                            return true;
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes both loops first so neither posts again, saves the VOD position while the player
     * still exists, then releases the player and finishes the activity, so leaving the screen ends
     * playback instead of pausing it.
     */
    @Override protected void onStop() {
        super.onStop();
        epgHandler.removeCallbacks(epgTicker);
        resumeHandler.removeCallbacks(resumeSaver);
        savePosition();
        if (player != null) { player.release(); player = null; }
        finish();
    }

    /**
     * Turns null extras into empty strings, so later checks only need isEmpty.
     */
    private static String safe(String s){ return s==null? "" : s; }
}
