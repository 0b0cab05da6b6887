/*
 * Checks how MainActivity hands the device's controls to the page. Key presses become a call to
 * window.KGM_TV_KEY, and Back asks window.KGMGoBack and finishes only on the reply exit. The
 * WebView client lets only the app's index page, blank and data pages, and loopback or
 * private-network HTTP addresses load. Voice typing reports through window.KGMVoiceError.
 * RecordingWebView records every evaluated script, so each step can count them.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private MainActivity activity;
    private RecordingWebView page;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Shadow.extract(activity.webView);
    }

    /**
     * Each mapped key must be consumed and send exactly one script, whose text is returned.
     */
    private String keySent(int keyCode) {
        int before = page.scripts.size();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        assertEquals(before + 1, page.scripts.size());
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void remoteKeysGoToThePage() {
        assertEquals("window.KGM_TV_KEY&&window.KGM_TV_KEY(\"DPAD_UP\")", keySent(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(keySent(KeyEvent.KEYCODE_DPAD_CENTER).endsWith("(\"DPAD_CENTER\")"));
        // Enter is sent as DPAD_CENTER, the same as the centre button.
        assertTrue(keySent(KeyEvent.KEYCODE_ENTER).endsWith("(\"DPAD_CENTER\")"));
        assertTrue(keySent(KeyEvent.KEYCODE_PAGE_DOWN).endsWith("(\"PageDown\")"));
        assertTrue(keySent(KeyEvent.KEYCODE_ESCAPE).endsWith("(\"Escape\")"));
        int before = page.scripts.size();
        // An unmapped key is not consumed and sends nothing.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(before, page.scripts.size());
    }

    @Test
    public void backAsksThePage() {
        activity.onBackPressed();
        assertEquals("(window.KGMGoBack&&window.KGMGoBack())||'exit'", page.getLastEvaluatedJavascript());
        // The callback receives the reply as a JSON string, quotes included, as evaluateJavascript
        // delivers it.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageGoesOnlyWhereTheAppAllows() {
        WebViewClient client = page.getWebViewClient();
        for (String url : new String[] {"file:///android_asset/www/index.html", "about:blank", "data:text/html,x",
                "http://127.0.0.1:8787/", "http://localhost/", "http://192.168.1.5:8787/", "http://10.0.0.2/", "http://172.16.0.3/"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, url));
        }
        for (String url : new String[] {"http://example.org/", "https://example.org/", "http://172.217.1.1/", "file:///sdcard/x.html", "file:///android_asset/other.html", "javascript:alert(1)", null}) {
            assertTrue(String.valueOf(url), client.shouldOverrideUrlLoading(activity.webView, url));
        }
    }

    @Test
    public void voiceTypingTellsThePageToUseTheKeyboard() throws Exception {
        Console.call(activity, "JalbeLiaSpeech", "start", "certificateName", "en-US");
        // The field name given to start comes back as the first argument of the error call.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window.KGMVoiceError&&window.KGMVoiceError(\"certificateName\",\"Use the connected keyboard on TV."));
    }
}
