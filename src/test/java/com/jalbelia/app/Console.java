/*
 * Starts MainActivity under Robolectric and reads commands from standard input, one per line,
 * acting as both the page and the device: bridge calls written as Name.method(args), remote keys,
 * Back with the page's reply, URL loads and waits. After every command, report runs the main
 * looper's due tasks and prints new scripts, started activities and toasts, keeping counters so
 * each is printed once. The static call method is shared with the tests, which reach the bridges
 * through it the same way the page does.
 */
package com.jalbelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: MainActivity under Robolectric, with standard input playing the page's part of the WebView
 * (which runs no JavaScript here) and the device's. Not a test; run it with JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * The first two groups must be word characters, and everything inside the outer parentheses
     * becomes the argument list.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
    private MainActivity activity;
    private RecordingWebView page;
    /**
     * How many scripts and toasts have already been printed; report prints only what lies beyond
     * these counts.
     */
    private int scriptsShown;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Shadow.extract(activity.webView);
        System.out.println("loaded " + page.getLastLoadedUrl());
        // Robolectric loads nothing, so the finished load is signalled by hand and the app's
        // on-finish work runs as it would on a device.
        page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                perform(line.trim());
            } catch (Exception e) {
                // Reflection wraps a bridge's own exception, so its cause is printed when there is
                // one.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
    }

    private void perform(String line) throws Exception {
        // The first space-separated word picks the command, and rest is what follows it, trimmed.
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).trim();
        Matcher call = CALL.matcher(line);
        if (word.equals("key")) {
            // The name after key is joined to KEYCODE_, so key DPAD_UP sends KEYCODE_DPAD_UP.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + rest));
            System.out.println("consumed: " + activity.dispatchKeyEvent(event));
        } else if (word.equals("back")) {
            int before = page.scripts.size();
            activity.onBackPressed();
            report();
            // The reply typed after back goes to the callback only if Back sent a new script, so
            // an older script's callback is not answered again.
            if (page.scripts.size() > before && page.getLastEvaluatedJavascriptCallback() != null) {
                page.getLastEvaluatedJavascriptCallback().onReceiveValue(rest);
            }
            System.out.println("finishing: " + activity.isFinishing());
        } else if (word.equals("open")) {
            boolean blocked = page.getWebViewClient().shouldOverrideUrlLoading(activity.webView, rest);
            System.out.println(blocked ? "blocked" : "allowed");
        } else if (word.equals("wait")) {
            // Waits in real time and moves Robolectric's clock by the same 100 ms steps, reporting
            // after each; wait 1.5 makes fifteen steps, so timers due in that span run.
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                report();
            }
        } else if (call.matches()) {
            // The arguments are parsed as a JSON array, so Name.m("x", 3, null) passes "x", "3"
            // and null: non-null values go as their string forms.
            JSONArray args = new JSONArray("[" + call.group(3) + "]");
            String[] values = new String[args.length()];
            for (int i = 0; i < values.length; i++) values[i] = args.isNull(i) ? null : String.valueOf(args.get(i));
            Object result = call(activity, call.group(1), call.group(2), values);
            if (result != NOTHING) System.out.println(result);
        } else if (line.length() > 0) {
            System.out.println("lines: Name.method(\"arg\", ...), key NAME, back REPLY, open URL, wait SECONDS, quit");
        }
    }

    /**
     * Marks a void bridge method so that nothing is printed for it, while a method that returns
     * null still prints null.
     */
    static final Object NOTHING = new Object();

    /** Calls a bridge's {@code @JavascriptInterface} method as the page does; a void method gives NOTHING. */
    static Object call(MainActivity activity, String bridgeName, String methodName, String... args) throws Exception {
        Object bridge = ((RecordingWebView) Shadow.extract(activity.webView)).getJavascriptInterface(bridgeName);
        if (bridge == null) throw new IllegalArgumentException("no bridge " + bridgeName);
        for (Method method : bridge.getClass().getMethods()) {
            // Matches on name, argument count and the annotation, so overloads with another count
            // and methods the page cannot call are skipped; every argument is passed as a String.
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, (Object[]) args);
                return method.getReturnType() == void.class ? NOTHING : result;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments");
    }

    /** Runs the main looper's due tasks one at a time and prints what each sends to the page, starts or shows. */
    private void report() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Prints before each task and once more when the looper is idle, so output appears in the
        // order the tasks cause it.
        do {
            while (scriptsShown < page.scripts.size()) System.out.println("page: " + page.scripts.get(scriptsShown++));
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("started: " + describe(started));
            }
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (looper.isIdle()) return;
            looper.runOneTask();
        } while (true);
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("action=" + intent.getAction());
        if (intent.getData() != null) out.append(" data=").append(intent.getData());
        if (intent.getType() != null) out.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            out.append(" extras={");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // A nested Intent, such as a chooser's target, is described inside brackets.
                out.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
            out.append(" }");
        }
        return out.toString();
    }
}
