/*
 * Keeps two activity controllers and sends each step to whichever is in front. The page's
 * MainActivity is in front until a call starts PolarPlayerActivity, and the player is in front
 * until it finishes. When a call launches the player, the dialog record is cleared and the page is
 * stopped. After any step, a finishing player is destroyed and the page is restarted and resumed.
 * Every step, even one with no known key, is followed by 50 ms of device time and one printed
 * line.
 */
package top.allarix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.allarix.player.plugin.PolarPlayerActivity;

/**
 * Starts the app with Robolectric as its Android host and runs the steps in the file named by
 * -Dsteps, one JSON object a line, printing after each what the front screen shows:
 * {"call":"open","options":{...}}, {"key":"DPAD_LEFT"}, {"click":"btn_next"}, {"wait":3000}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private ActivityController<MainActivity> main;
    /**
     * Null except while a player started by a call is in front; front() and describe() branch on
     * it.
     */
    private ActivityController<PolarPlayerActivity> player;

    @Test
    public void run() throws Exception {
        main = Host.start();
        System.out.println("start | " + describe());
        // The whole file is read up front, so the steps property must be set. Blank lines are
        // skipped, and any other line must parse as a JSON object or the run stops with an
        // exception.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                String reply = Host.call(main.get(), step.getString("call"), step.optJSONObject("options"));
                System.out.println("reply: " + reply);
                // Any call is checked for a launched player, not only open. Host.started returns a
                // controller that is already set up, or null.
                ActivityController<PolarPlayerActivity> started = Host.started(PolarPlayerActivity.class);
                if (started != null) {
                    // describe() reports ShadowDialog's latest dialog, so clearing it here keeps a
                    // dialog left over from the page out of the player's lines.
                    ShadowDialog.reset();
                    // The page is paused and stopped to match it going behind the player, which
                    // Host.started has already resumed.
                    main.pause().stop();
                    player = started;
                }
            } else if (step.has("key")) {
                // Key names are KeyEvent constants without their prefix: "DPAD_LEFT" becomes
                // KEYCODE_DPAD_LEFT, code 21. A name that matches nothing yields KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.getString("key"));
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (step.has("click")) {
                Activity a = front();
                // The click name is resolved as an id resource in the front activity's package,
                // and it must name a view in that activity's current layout.
                a.findViewById(a.getResources().getIdentifier(step.getString("click"), "id", a.getPackageName()))
                        .performClick();
            } else if (step.has("wait")) {
                Host.idle(step.getLong("wait"));
            }
            Host.idle(50);
            System.out.println(line + " | " + describe());
            // This is checked after printing, so the step that closed the player still shows
            // "finished"; the page then becomes the front again.
            if (player != null && player.get().isFinishing()) {
                player.pause().stop().destroy();
                player = null;
                main.restart().resume();
            }
        }
    }

    private Activity front() {
        return player != null ? player.get() : main.get();
    }

    /**
     * On the page, this gives the last evaluated script, which is the latest bridge reply or
     * forwarded key. It adds the preview's margins, size, volume and playback when a preview is
     * shown. On the player, it lists each overlay part in a fixed order.
     */
    private String describe() {
        if (player == null) {
            MainActivity a = main.get();
            String line = "MainActivity js: " + shadowOf(Host.webView(a)).getLastEvaluatedJavascript();
            PlayerView preview = Host.preview(a);
            if (preview != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
                line += " | preview at " + lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height
                        + " px, volume " + preview.getPlayer().getVolume() + ", " + playback(preview.getPlayer());
            }
            return line;
        }
        PolarPlayerActivity a = player.get();
        PlayerView view = a.findViewById(top.allarix.player.plugin.R.id.player_view);
        ProgressBar bar = a.findViewById(top.allarix.player.plugin.R.id.epg_bar);
        StringBuilder buttons = new StringBuilder();
        for (String b : new String[] {"btn_prev", "btn_next", "btn_audio", "btn_subs", "btn_epg", "btn_close"}) {
            // isShown needs the view and every ancestor to be visible, so buttons inside a hidden
            // bar are left out. Every listed name must exist in the layout.
            if (a.findViewById(a.getResources().getIdentifier(b, "id", a.getPackageName())).isShown()) {
                buttons.append(' ').append(b);
            }
        }
        // Prints "none" both when nothing holds focus and when the focused view has no id.
        View focus = a.getWindow().getDecorView().findFocus();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return "PolarPlayerActivity title: " + text(a, top.allarix.player.plugin.R.id.title_view)
                + " | epg: " + text(a, top.allarix.player.plugin.R.id.epg_view).replace('\n', '/')
                + " | bar: " + (bar.getVisibility() == View.VISIBLE ? bar.getProgress() + "%" : "hidden")
                + " | buttons:" + buttons
                + " | controller: " + (view.isControllerFullyVisible() ? "shown" : "hidden")
                + " | focus: " + (focus == null || focus.getId() == View.NO_ID ? "none" : a.getResources().getResourceEntryName(focus.getId()))
                + " | " + (view.getPlayer() == null ? "released" : playback(view.getPlayer()))
                + " | toast: " + ShadowToast.getTextOfLatestToast()
                + (dialog != null && dialog.isShowing() ? " | dialog: " + String.join(" / ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())) : "")
                + (a.isFinishing() ? " | finished" : "");
    }

    /**
     * The array is indexed by Player's state constants, which run from 1 to 4, so index 0 is
     * unused; STATE_READY (3) prints "READY".
     */
    private static String playback(Player p) {
        String[] states = {"", "IDLE", "BUFFERING", "READY", "ENDED"};
        return states[p.getPlaybackState()] + " at " + p.getCurrentPosition() + " ms, url "
                + (p.getCurrentMediaItem() == null ? "none" : p.getCurrentMediaItem().localConfiguration.uri);
    }

    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "hidden";
    }

    /**
     * Walks depth-first and appends to out in layout order. Buttons are TextViews too, so their
     * labels appear alongside the dialog's other texts.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', '/'));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
