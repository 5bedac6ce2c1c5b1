/*
 * Plays vod.mp4 from a temporary folder served by Host.provider and checks the programme overlay,
 * its progress bar and the programme dialog. Every schedule time is an offset from now, taken once
 * per test, so the expected current and next programmes do not depend on the date. Programmes for
 * stream 101 come from epg.tsv in that folder. The /custom/player_api.php context answers from the
 * custom map by action, so a test can feed exact bodies to the player.
 */
package top.allarix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import top.allarix.player.plugin.PolarPlayerActivity;
import top.allarix.player.plugin.R;

/** The EPG overlay and dialog, with programme data from the provider's stand-in or the test. */
@RunWith(RobolectricTestRunner.class)
public class PolarPlayerEpgTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer provider;
    private MainActivity main;
    /**
     * Epoch seconds when setUp ran, read after Host.start has set the device clock from the wall
     * clock.
     */
    private long now;
    /** What player_api.php under /custom answers, by action. */
    private final Map<String, String> custom = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Path dir = folder.getRoot().toPath();
        // The server reads only from this folder, so the media is copied in next to epg.tsv.
        Files.copy(Paths.get("stubs/media/vod.mp4"), dir.resolve("vod.mp4"));
        main = Host.start().get();
        now = System.currentTimeMillis() / 1000L;
        // Each row is a stream id, a start and an end in epoch seconds, and a title, tab
        // separated. For stream 101, two programmes have ended and one runs from 600 s ago to 1200
        // s ahead. One follows it, and one starts a week later.
        Files.writeString(dir.resolve("epg.tsv"), String.join("\n",
                "101\t" + (now - 9000) + "\t" + (now - 7200) + "\tDawno",
                "101\t" + (now - 3000) + "\t" + (now - 1800) + "\tPoranek",
                "101\t" + (now - 600) + "\t" + (now + 1200) + "\tWiadomości",
                "101\t" + (now + 1200) + "\t" + (now + 3000) + "\tPogoda",
                "101\t" + (now + 7 * 86400) + "\t" + (now + 7 * 86400 + 1800) + "\tZa tydzień"));
        provider = Host.provider(dir);
        provider.createContext("/custom/player_api.php", exchange -> {
            // The regex replaces the whole query with its action value. A query without one is
            // left whole, matches no key and gets "{}".
            String action = exchange.getRequestURI().getQuery().replaceAll(".*action=([a-z_]+).*", "$1");
            byte[] body = custom.getOrDefault(action, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        provider.stop(0);
    }

    /**
     * host is a path on the server: "" for its root or "custom" for the handler above. The 1 s
     * idle runs before the overlay is read.
     */
    private PolarPlayerActivity open(String host, String pass, String streamId) throws Exception {
        JSONObject item = new JSONObject().put("url", Host.url(provider, "vod.mp4")).put("title", "Jeden")
                .put("streamId", streamId);
        Host.call(main, "open", new JSONObject().put("playlist", new JSONArray().put(item))
                .put("xtreamHost", Host.url(provider, host)).put("xtreamUser", "user").put("xtreamPass", pass));
        PolarPlayerActivity player = Host.started(PolarPlayerActivity.class).get();
        Host.idle(1000);
        return player;
    }

    private static String overlay(PolarPlayerActivity a) {
        TextView epg = a.findViewById(R.id.epg_view);
        return epg.getVisibility() == View.VISIBLE ? epg.getText().toString() : "hidden";
    }

    @Test
    public void overlayShowsNowAndNextWithProgress() throws Exception {
        PolarPlayerActivity a = open("", "pass", "101");
        assertEquals("Teraz: Wiadomości\nPotem: Pogoda", overlay(a));
        ProgressBar bar = a.findViewById(R.id.epg_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 600 s into an 1800 s programme gives 33%. The six minutes plus the idles bring it to
        // about 962 s, or 53%.
        assertEquals(33, bar.getProgress());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Host.idle(1000);
        assertEquals(53, bar.getProgress());
    }

    @Test
    public void wrongPasswordLeavesTheOverlayHiddenAndPlays() throws Exception {
        PolarPlayerActivity a = open("", "wrong", "101");
        assertEquals("hidden", overlay(a));
        // An EPG failure does not stop playback: the stream still reaches READY.
        assertEquals(Player.STATE_READY, ((PlayerView) a.findViewById(R.id.player_view)).getPlayer().getPlaybackState());
    }

    @Test
    public void readsTheFormatsProvidersSend() throws Exception {
        SimpleDateFormat text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        // Text times are formatted in UTC, matching how the player reads them.
        text.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String[] bodies = {
            // an object of entries, epoch milliseconds, a plain title that looks like Base64
            "{\"listings\":{\"a\":{\"title\":\"Info\",\"start_timestamp\":" + (now - 600) * 1000 + ",\"stop_timestamp\":"
                    + (now + 1200) * 1000 + "},\"b\":{\"title\":\"TVP Info\",\"start\":\"" + (now + 1200) + "\"}}}",
            // text times read as UTC, and a missing end taken as 30 minutes
            "{\"data\":[{\"title\":\"" + b64("Sport") + "\",\"start\":\"" + text.format(new Date((now - 600) * 1000))
                    + "\",\"end\":\"" + text.format(new Date((now + 1200) * 1000)) + "\"},"
                    + "{\"title\":\"Film\",\"start\":\"" + text.format(new Date((now + 1200) * 1000)) + "\"}]}",
            "{\"result\":[{\"title\":\"" + b64("Nocne") + "\",\"start_timestamp\":\"" + (now - 60) + "\"}]}",
        };
        // Expected overlays, in the order of the bodies; the last body has one entry, so its
        // overlay has no second line.
        String[] overlays = {"Teraz: Info\nPotem: TVP Info", "Teraz: Sport\nPotem: Film", "Teraz: Nocne"};
        for (int i = 0; i < bodies.length; i++) {
            custom.put("get_short_epg", bodies[i]);
            // Each round opens a new player on the same page with stream id 7.
            assertEquals(overlays[i], overlay(open("custom", "pass", "7")));
        }

        // get_short_epg with nothing usable falls back to get_simple_data_table
        custom.put("get_short_epg", "{\"epg_listings\":[{\"title\":\"" + b64("Dawno") + "\",\"start_timestamp\":\""
                + (now - 9000) + "\",\"stop_timestamp\":\"" + (now - 7200) + "\"}]}");
        // The short EPG's only entry ended 7200 s ago, so the simple data table is asked, and its
        // body decides the overlay.
        custom.put("get_simple_data_table", bodies[2]);
        assertEquals("Teraz: Nocne", overlay(open("custom", "pass", "7")));
    }

    @Test
    public void dialogListsTheProgrammesByDay() throws Exception {
        PolarPlayerActivity a = open("", "pass", "101");
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_epg).getVisibility());
        a.findViewById(R.id.btn_epg).performClick();
        Host.idle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView whose first child holds the whole list as text.
        String list = ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();

        SimpleDateFormat day = new SimpleDateFormat("EEE dd.MM", Locale.getDefault());
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The list opens with a day heading for the first programme shown, 3000 s ago, and times
        // use the default locale. The current programme is marked with ▶ and its 33%. Neither the
        // programme that ended 7200 s ago nor the one a week ahead is listed.
        assertTrue(list, list.startsWith("── " + day.format(new Date((now - 3000) * 1000)) + " ──\n"));
        assertTrue(list, list.contains("  " + hour.format(new Date((now - 3000) * 1000)) + "  Poranek\n"));
        assertTrue(list, list.contains("▶ " + hour.format(new Date((now - 600) * 1000)) + "  Wiadomości  (33%)\n"));
        assertTrue(list, list.contains("  " + hour.format(new Date((now + 1200) * 1000)) + "  Pogoda\n"));
        assertFalse(list, list.contains("Dawno") || list.contains("Za tydzień"));

        // Stream 202 has no rows, so the dialog shows a message instead of a list.
        a = open("", "pass", "202");
        a.findViewById(R.id.btn_epg).performClick();
        Host.idle(500);
        assertEquals("Brak danych EPG dla tego kanału.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Titles in provider bodies are sent as UTF-8 Base64, which the player decodes.
     */
    private static String b64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
