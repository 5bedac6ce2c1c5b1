/*
 * Hosts the Capacitor web app, registers the native player plugin, and turns TV remote key presses
 * into synthetic DOM keydown events inside the WebView so the page's own focus navigation can
 * react. Only key-down actions of the arrow pad, the select/enter keys and Back are translated;
 * every other key, and every key when no WebView exists yet, goes through normal Android dispatch.
 */
package top.allarix.player;

import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

import top.allarix.player.plugin.PolarPlayerPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, because the Capacitor bridge and its
        // plugin list are built inside it.
        registerPlugin(PolarPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Mapuj nawigację pilota TV (DPAD + Enter/Back) na zdarzenia klawiatury,
     * które fokusują elementy webowe.
     *
     * IMPORTANT: must use real Android KeyCodes (DPAD_LEFT == 21, not 19).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events are left to the default path, so the page sees one keydown per press (plus
        // repeats while held, which also arrive as ACTION_DOWN).
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        String key = null;
        int jsCode = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:   key = "ArrowLeft";  jsCode = 37; break;
            case KeyEvent.KEYCODE_DPAD_UP:     key = "ArrowUp";    jsCode = 38; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:  key = "ArrowRight"; jsCode = 39; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:   key = "ArrowDown";  jsCode = 40; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: key = "Enter";     jsCode = 13; break;
            case KeyEvent.KEYCODE_BACK:        key = "Escape";     jsCode = 27; break;
            default: break;
        }
        // Unmapped keys fall back to native handling; mapped keys do too if the bridge or WebView
        // is not ready.
        if (key == null || getBridge() == null || getBridge().getWebView() == null) {
            return super.dispatchKeyEvent(event);
        }
        // Key names come only from the fixed switch values, so no escaping is needed; code mirrors
        // key, e.g. {key:'Enter',code:'Enter',keyCode:13}.
        final String js = "window.dispatchEvent(new KeyboardEvent('keydown',"
                + "{key:'" + key + "',code:'" + key + "',keyCode:" + jsCode + ",which:" + jsCode
                + ",bubbles:true,cancelable:true}));";
        // Returning true consumes the native event, so Back does not finish the activity; the page
        // decides what Escape does.
        getBridge().getWebView().post(new Runnable() {
            @Override public void run() {
                getBridge().getWebView().evaluateJavascript(js, null);
            }
        });
        return true;
    }
}
