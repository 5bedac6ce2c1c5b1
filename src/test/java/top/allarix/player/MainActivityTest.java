/*
 * Starts the app and checks two things: the bridge loads the page with the PolarPlayer plugin, and
 * remote keys reach the page as script-dispatched keydown events.
 */
package top.allarix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bridgeLoadsThePageWithThePluginRegistered() throws Exception {
        MainActivity main = Host.start().get();
        assertNotNull(main.getBridge().getPlugin("PolarPlayer"));
        assertEquals("https://localhost", shadowOf(Host.webView(main)).getLastLoadedUrl());
        // The bundled page itself refers to the plugin, read straight from the app's assets.
        assertTrue(new String(main.getAssets().open("public/index.html").readAllBytes()).contains("PolarPlayer"));
    }

    @Test
    public void remoteKeysBecomeKeydownEventsInThePage() throws Exception {
        MainActivity main = Host.start().get();
        ShadowWebView web = shadowOf(Host.webView(main));

        // A handled key returns true and, after a short idle, becomes a script with the browser's
        // key name and code, 37 for ArrowLeft.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        Host.idle(20);
        assertEquals("window.dispatchEvent(new KeyboardEvent('keydown',{key:'ArrowLeft',code:'ArrowLeft',"
                + "keyCode:37,which:37,bubbles:true,cancelable:true}));", web.getLastEvaluatedJavascript());

        // Back maps to Escape, code 27.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle(20);
        assertTrue(web.getLastEvaluatedJavascript().contains("key:'Escape',code:'Escape',keyCode:27"));

        // An unmapped key is not consumed and a key-up produces nothing; the unchanged last script
        // shows that neither evaluated any script.
        String before = web.getLastEvaluatedJavascript();
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle(20);
        assertEquals(before, web.getLastEvaluatedJavascript());
    }
}
