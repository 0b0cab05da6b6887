/*
 * Checks that MainActivity loads its bundled index page from the assets, that this asset exists
 * and is not empty, and that all five bridges are registered on the WebView under the names the
 * page calls.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnThePageWithEveryBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordingWebView page = Shadow.extract(activity.webView);
        assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
        try (InputStream html = activity.getAssets().open("www/index.html")) {
            // read returns -1 at the end of an empty file, so a positive byte shows there is
            // content.
            assertTrue(html.read() > 0);
        }
        for (String name : new String[] {"JalbeLiaShare", "JalbeLiaService", "JalbeLiaCompetition", "JalbeLiaSpeech", "JalbeLiaUpdater"}) {
            assertNotNull(name, page.getJavascriptInterface(name));
        }
    }
}
