/*
 * A Robolectric shadow for WebView that keeps every evaluated script, in order, in a public list,
 * while the parent's behaviour stays as it was.
 */
package com.jalbelia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView runs no JavaScript and keeps only the last script: this keeps every script sent to the page. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super keeps the last script and its callback available to the tests that use
        // them.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
