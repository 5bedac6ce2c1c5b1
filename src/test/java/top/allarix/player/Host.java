package top.allarix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.XtreamStub;

/**
 * Robolectric as the Android host: the parts a device supplies (its WebView package, the wall
 * clock), and the page's side of the bridge.
 */
final class Host {
    private static int callbackId = 0;

    private Host() { }

    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The provider's stand-in on a free port, serving stubs/media or, given one, dir. */
    static HttpServer provider(Path dir) throws IOException {
        return XtreamStub.start(0, dir == null ? Paths.get("stubs/media") : dir, "user", "pass");
    }

    static String url(HttpServer provider, String path) {
        return "http://127.0.0.1:" + provider.getAddress().getPort() + "/" + path;
    }

    static WebView webView(MainActivity main) {
        return main.getBridge().getWebView();
    }

    /** The preview the plugin shows over the page, or null. */
    static PlayerView preview(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof PlayerView) return (PlayerView) content.getChildAt(i);
        }
        return null;
    }

    /** Posts a plugin call as the page does and returns the script the bridge answers with. */
    static String call(MainActivity main, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "PolarPlayer")
                .put("methodName", method).put("options", options);
        MessageHandler handler = (MessageHandler) shadowOf(webView(main)).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        String reply = "";
        for (int i = 0; i < 200 && !reply.contains("\"callbackId\":\"" + id + "\""); i++) {
            idle(10);
            String js = shadowOf(webView(main)).getLastEvaluatedJavascript();
            reply = js == null ? "" : js;
        }
        return reply;
    }

    /** The activity a plugin call started, created from its intent, or null. */
    static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup();
    }

    /** Lets ms of device time pass in short steps, so that the player's and the network's threads run. */
    static void idle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
