/*
 * Hosts the bundled web app in a full-screen WebView and gives it native features through
 * JavaScript bridge objects. These cover remote-key forwarding, update download, checking and
 * install hand-off, and saving or sharing certificate images. They also cover a usage-time
 * allowance kept in shared preferences and a small HTTP quiz server that other devices on the
 * local network join. The page calls into Java through the bridges, and Java answers by evaluating
 * calls to window functions such as KGMPhoneUpdateResult and KGMVoiceError. Work that blocks runs
 * on its own threads and passes results back through runOnUiThread. Pending speech and update
 * fields carry a request across a permission dialog or activity result until the matching callback
 * uses them.
 */
package com.jalbelia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * A compile-time true, so dispatchKeyEvent always hands mapped remote keys to the page;
     * setting it false returns every key to default Activity and WebView handling.
     */
    private static final boolean TV_BUILD = true;
    WebView webView;
    private WebView printWebView;
    private SpeechRecognizer speechRecognizer;
    /**
     * Holds the WebView file-chooser callback until onActivityResult answers it once and clears
     * it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * These request codes tell onActivityResult and onRequestPermissionsResult which branch should
     * handle a result, so they must stay distinct from each other.
     */
    private static final int REQUEST_FILE_CHOOSER = 44;
    private static final int REQUEST_SPEECH = 45;
    private static final int REQUEST_RECORD_AUDIO = 46;
    private static final int REQUEST_WRITE_STORAGE = 47;
    /**
     * Holds the page's target id from the moment speech is requested until a result or error is
     * reported. The activity-result, permission-denial and fallback-failure paths read it and then
     * reset it to empty.
     */
    private String pendingSpeechTarget = "";
    /**
     * Used when no language is given, and kept so the recognizer can restart with the same
     * language after a permission grant.
     */
    private String pendingSpeechLanguage = "en-US";
    /**
     * This flag and pendingUpdateBaseUrl remember an update request across the storage permission
     * dialog. onRequestPermissionsResult acts only while the flag is true and clears both in
     * either outcome.
     */
    private boolean pendingUpdateAfterStoragePermission = false;
    private String pendingUpdateBaseUrl = "";
    /**
     * The last content URI known to hold a checked or found update. downloadUpdate and
     * presentLatestDownloadedUpdate write it from worker threads, and lookups read it before
     * querying MediaStore.
     */
    private Uri lastPublicUpdateUri = null;
    /**
     * One name serves as the cache file name, the provider file segment, the Downloads display
     * name, the MediaStore lookup key and the system search query. Changing it changes all of
     * these together, and copies saved under an earlier name will no longer be found.
     */
    static final String UPDATE_APK_NAME = "kgmtv.apk";
    static final String UPDATE_APK_MIME = "application/vnd.android.package-archive";

    /**
     * The authority is derived from the package name, so the content URIs built below follow the
     * application id.
     */
    private String providerAuthority() {
        return getPackageName() + ".provider";
    }

    private Uri providerUri(String pathName, String fileName) {
        return Uri.parse("content://" + providerAuthority() + "/" + pathName + "/" + Uri.encode(fileName));
    }

    /**
     * Unlike providerUri there is no leading path segment, so the encoded file name sits directly
     * under the authority; shareJpeg uses this form for its share-cache files.
     */
    private Uri providerFileUri(String fileName) {
        return Uri.parse("content://" + providerAuthority() + "/" + Uri.encode(fileName));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(MainActivity.this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.rgb(8, 7, 5));
        // The client routes every navigation request through shouldBlockNavigation and tags each
        // finished page for TV styling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the load, so only the targets that shouldBlockNavigation
                // answers false for are ever opened in this WebView.
                return shouldBlockNavigation(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, not only the first. The chained && checks turn the
                // script into a no-op when the document has no body yet.
                if (view != null) {
                    view.evaluateJavascript("document.body&&document.body.classList&&document.body.classList.add('kgm-tv-mode')", null);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // DOM storage and databases let the page keep data such as localStorage between launches.
        // The participant page served by CompetitionBridge relies on the same feature in the
        // joining browsers.
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(true);
        // Pages loaded over HTTPS may not pull in plain HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Lets page audio or video start without a user gesture, because remote-key input is
        // forwarded through script rather than arriving as a touch.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Each object becomes a global on the page, and only its @JavascriptInterface methods can
        // be called. Those calls arrive on a WebView background thread, which is why the bridges
        // post view and Toast work through runOnUiThread.
        webView.addJavascriptInterface(new ShareBridge(), "JalbeLiaShare");
        webView.addJavascriptInterface(new ServiceBridge(), "JalbeLiaService");
        webView.addJavascriptInterface(new CompetitionBridge(), "JalbeLiaCompetition");
        webView.addJavascriptInterface(new SpeechBridge(), "JalbeLiaSpeech");
        webView.addJavascriptInterface(new UpdateBridge(), "JalbeLiaUpdater");
        setContentView(webView);
        // Focus is requested so remote-control key events reach this activity's dispatchKeyEvent
        // as soon as the view is shown.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        // The start page comes from the APK assets; its prefix is the first one
        // shouldBlockNavigation allows.
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are forwarded. The key-up events for the same keys still fall
        // through to super, so the WebView sees an up without a matching down.
        if (TV_BUILD && event != null && event.getAction() == KeyEvent.ACTION_DOWN && webView != null) {
            String key = tvKeyName(event.getKeyCode());
            if (key != null) {
                // The key is consumed even when the page has not defined KGM_TV_KEY, because the
                // && guard just makes the call a no-op. Mapped keys therefore never reach the
                // WebView's own focus navigation.
                webView.evaluateJavascript("window.KGM_TV_KEY&&window.KGM_TV_KEY(" + jsString(key) + ")", null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Translates a key code into the name the page expects, with the three Enter-style keys
     * collapsing to "DPAD_CENTER". A null result tells dispatchKeyEvent to leave that key to the
     * system.
     */
    private String tvKeyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return "DPAD_UP";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "DPAD_DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "DPAD_LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "DPAD_RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "DPAD_CENTER";
            case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            case KeyEvent.KEYCODE_ESCAPE: return "Escape";
            case KeyEvent.KEYCODE_MOVE_HOME: return "Home";
            case KeyEvent.KEYCODE_MOVE_END: return "End";
            default: return null;
        }
    }

    /**
     * Returns true to stop a load. Allowed targets are the bundled www assets, about:blank, data:
     * URLs, and plain http to loopback or to 192.168.x, 10.x and 172.16–172.31 hosts. Any other
     * target is refused, https included. A null URL is also refused.
     */
    private boolean shouldBlockNavigation(String url) {
        if (url == null) return true;
        String value = url.trim().toLowerCase();
        if (value.startsWith("file:///android_asset/www/")) return false;
        if (value.startsWith("about:blank")) return false;
        if (value.startsWith("data:")) return false;
        if (value.startsWith("https://")) return true;
        if (value.startsWith("http://127.0.0.1") || value.startsWith("http://localhost")) return false;
        // The pattern only admits a second octet of 16 through 31. A host at 172.20.x.x therefore
        // passes, while one at 172.32.x.x falls through to the final true.
        if (value.startsWith("http://192.168.") || value.startsWith("http://10.") || value.matches("http://172\\.(1[6-9]|2[0-9]|3[01])\\..*")) return false;
        return true;
    }

    /**
     * Both methods are called on the bridge thread and return at once. The actual work runs on
     * threads started by downloadUpdate and openVerifiedDownloadedUpdate, which report progress
     * through sendUpdateStatus.
     */
    private class UpdateBridge {
        @JavascriptInterface
        public void update(String baseUrl) {
            downloadUpdate(baseUrl);
        }

        @JavascriptInterface
        public void install() {
            openVerifiedDownloadedUpdate();
        }
    }

    /**
     * Reports "downloading", then on a worker thread builds the APK URL, fetches it into the app
     * cache and checks it, then opens the installer. Each failure stops the run and reports a
     * status instead: "not-found", "not-apk", the validateDownloadedUpdate state, or "failed" for
     * any exception. A removed file does not count as a successful download.
     */
    private void downloadUpdate(final String updateBaseUrl) {
        sendUpdateStatus("downloading");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty URL, meaning a missing or non-https base, throws here and is caught
                    // below. The page therefore sees the generic "failed", not a separate status.
                    String apkUrl = cloudflareUpdateApkUrl(updateBaseUrl);
                    if (apkUrl.length() == 0) throw new Exception("Update server is not configured");
                    File dir = updateCacheDir();
                    if (!dir.exists() && !dir.mkdirs()) throw new Exception("Could not prepare update storage");
                    File file = updateCacheFile();
                    // The old file is removed before fetching. A download that ends in "not-found"
                    // writes nothing, so without this step an older APK would stay behind for
                    // install() to pick up.
                    if (file.exists() && !file.delete()) throw new Exception("Could not clear old update file");
                    // downloadHttpsFile returns "ok" or "not-found"; every other error is thrown
                    // and surfaces as "failed".
                    String downloadState = downloadHttpsFile(apkUrl, file);
                    if (!"ok".equals(downloadState)) {
                        sendUpdateStatus(downloadState);
                        return;
                    }
                    // The cheap size-and-header check runs before PackageManager has to parse the
                    // archive. A rejected file is deleted so install() cannot reuse it.
                    if (!looksLikeApk(file)) {
                        file.delete();
                        sendUpdateStatus("not-apk");
                        return;
                    }
                    String verifyState = validateDownloadedUpdate(file);
                    if (!"ok".equals(verifyState)) {
                        file.delete();
                        sendUpdateStatus(verifyState);
                        return;
                    }
                    // The cache URI is recorded so searchLatestUpdateFileUri can offer this same
                    // file later without querying MediaStore.
                    lastPublicUpdateUri = providerUri("update-cache", UPDATE_APK_NAME);
                    sendUpdateStatus("download-ready");
                    openUpdateInstallerFromCache();
                } catch (Exception e) {
                    sendUpdateStatus("failed");
                }
            }
        }, "KGM-tv-update").start();
    }

    /**
     * The cache subfolder holding the one downloaded update; downloadUpdate creates it when
     * missing.
     */
    private File updateCacheDir() {
        return new File(getCacheDir(), "updates");
    }

    private File updateCacheFile() {
        return new File(updateCacheDir(), UPDATE_APK_NAME);
    }

    /**
     * The shared Downloads location. It is only read directly below Android Q, where
     * openVerifiedDownloadedUpdate falls back to it.
     */
    private File publicUpdateFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), UPDATE_APK_NAME);
    }

    /**
     * Re-checks whichever update file is at hand on a worker thread, then opens the installer. The
     * cache copy is preferred when present. Otherwise the legacy public Downloads file is used
     * before Q, served through the provider's "update-download" path.
     */
    private void openVerifiedDownloadedUpdate() {
        sendUpdateStatus("checking-install");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = updateCacheFile();
                    boolean hasCache = file.exists();
                    Uri publicUri = lastPublicUpdateUri != null ? lastPublicUpdateUri : findDownloadedUpdateUri();
                    // Below Q a missing cache file is swapped for the public Downloads file. From
                    // Q on the variable keeps the missing cache path, so the next check reports
                    // "download-missing".
                    if (!hasCache && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        file = publicUpdateFile();
                    }
                    if (!file.exists()) {
                        sendUpdateStatus("download-missing");
                        return;
                    }
                    if (!looksLikeApk(file)) {
                        sendUpdateStatus("not-apk");
                        return;
                    }
                    // Validation repeats on every install request, because the file may have been
                    // replaced or rebuilt since it was downloaded.
                    String verifyState = validateDownloadedUpdate(file);
                    if (!"ok".equals(verifyState)) {
                        sendUpdateStatus(verifyState);
                        return;
                    }
                    // The flag taken before any fallback decides which installer path runs, so the
                    // URI handed on always matches the file that was just checked.
                    if (hasCache) openUpdateInstallerFromCache();
                    else openDownloadedUpdate(providerUri("update-download", UPDATE_APK_NAME));
                } catch (Exception e) {
                    sendUpdateStatus("installer-unavailable");
                }
            }
        }, "KGM-tv-install").start();
    }

    /**
     * Probes the candidate URIs on a worker thread, because opening content streams is blocking
     * I/O. It then switches to the UI thread, sends "restart-warning", and three seconds later
     * presents the file and closes the app. When nothing is found it only reports
     * "download-missing".
     */
    private void presentLatestDownloadedUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri found = searchLatestUpdateFileUri();
                if (found == null) {
                    sendUpdateStatus("download-missing");
                    return;
                }
                lastPublicUpdateUri = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendUpdateStatus("restart-warning");
                        final Runnable presentAndClose = new Runnable() {
                            @Override
                            public void run() {
                                sendUpdateStatus("presenting-update");
                                presentUpdateFileAndClose(found);
                            }
                        };
                        // Give the page time to show the restart warning before handing off.
                        if (webView != null) webView.postDelayed(presentAndClose, 3000);
                        else presentAndClose.run();
                    }
                });
            }
        }, "KGM-present-update").start();
    }

    /**
     * Tries candidates in a fixed order and returns the first whose content starts like an APK.
     * The order is the remembered URI, the newest Downloads entry by name, any MediaStore file
     * with that name, and finally the legacy provider path before Q. It returns null when none
     * qualify.
     */
    private Uri searchLatestUpdateFileUri() {
        Uri current = lastPublicUpdateUri;
        if (uriLooksLikeApk(current)) return current;
        Uri downloaded = findDownloadedUpdateUri();
        if (uriLooksLikeApk(downloaded)) return downloaded;
        Uri byName = findMediaStoreFileByName();
        if (uriLooksLikeApk(byName)) return byName;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Uri fallback = providerUri("update-download", UPDATE_APK_NAME);
            if (uriLooksLikeApk(fallback)) return fallback;
        }
        return null;
    }

    /**
     * Reads only the first two bytes through the ContentResolver and compares them with the ZIP
     * signature "PK". Unlike looksLikeApk there is no minimum-size check. Any failure to open or
     * read counts as false.
     */
    private boolean uriLooksLikeApk(Uri uri) {
        if (uri == null) return false;
        InputStream input = null;
        try {
            input = getContentResolver().openInputStream(uri);
            if (input == null) return false;
            int first = input.read();
            int second = input.read();
            return first == 0x50 && second == 0x4b;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (input != null) try { input.close(); } catch (Exception ignored2) {}
        }
    }

    private Uri findMediaStoreFileByName() {
        // Looks up the update by file name across the whole external files collection.
        Cursor cursor = null;
        try {
            Uri filesUri = MediaStore.Files.getContentUri("external");
            // The id comes from column 0 of the newest row by DATE_MODIFIED, and ContentUris
            // appends it to the Files collection URI.
            cursor = getContentResolver().query(filesUri, new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{UPDATE_APK_NAME}, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                return ContentUris.withAppendedId(filesUri, id);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Exception ignored2) {}
        }
        return null;
    }

    /**
     * Opens the given URI with an APK viewer. If that throws or the URI is null, it opens a system
     * search for the file name instead. Either way the app is then closed.
     */
    private void presentUpdateFileAndClose(final Uri found) {
        boolean opened = false;
        if (found != null) {
            try {
                Intent file = new Intent(Intent.ACTION_VIEW);
                file.setDataAndType(found, UPDATE_APK_MIME);
                // The ClipData carries the URI so the read grant flag below covers it when the
                // receiving app resolves the intent.
                file.setClipData(ClipData.newRawUri(UPDATE_APK_NAME, found));
                file.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                file.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(file);
                sendUpdateStatus("file-presented");
                opened = true;
            } catch (Exception ignored) {
                opened = false;
            }
        }
        if (!opened) {
            openSystemFileSearchNow();
        }
        // The app closes whether or not a viewer or the search screen actually opened.
        closeAppAfterUpdateHandoff();
    }

    /**
     * Sends a global search for the update file name. It returns true and reports "search-opened"
     * on success, or reports "download-ready" and returns false when no activity accepts the
     * search.
     */
    private boolean openSystemFileSearchNow() {
        try {
            Intent search = new Intent(Intent.ACTION_SEARCH);
            search.putExtra(SearchManager.QUERY, UPDATE_APK_NAME);
            search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(search);
            sendUpdateStatus("search-opened");
            return true;
        } catch (Exception ignored) {
            sendUpdateStatus("download-ready");
            return false;
        }
    }

    private void closeAppAfterUpdateHandoff() {
        try {
            // finishAndRemoveTask also removes the task from recents on Lollipop and later. Older
            // versions finish every activity of the task, and finish() is the last resort if
            // either call throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
            else finishAffinity();
        } catch (Exception ignored) {
            try { finish(); } catch (Exception ignored2) {}
        }
    }

    private String cloudflareUpdateApkUrl(String baseUrl) {
        String value = baseUrl == null ? "" : baseUrl.trim();
        if (value.length() == 0 || !value.startsWith("https://")) return "";
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        String lower = value.toLowerCase();
        if (lower.endsWith("/latest.json")) return value.substring(0, value.length() - "/latest.json".length()) + "/" + UPDATE_APK_NAME;
        if (lower.endsWith(".apk") || lower.contains(".apk?")) return value;
        return value + "/" + UPDATE_APK_NAME;
    }

    /**
     * Fetches the URL into output and follows at most five redirects by hand. It returns "ok" when
     * the body was written, or "not-found" on 404. It throws on any other non-2xx code, on an
     * empty redirect target, when the body exceeds the size cap, and after the fifth redirect.
     */
    private String downloadHttpsFile(String startUrl, File output) throws Exception {
        String url = startUrl;
        for (int redirect = 0; redirect < 5; redirect++) {
            HttpURLConnection conn = null;
            InputStream input = null;
            FileOutputStream out = null;
            try {
                URL current = new URL(url);
                conn = (HttpURLConnection) current.openConnection();
                // Redirects are followed manually so each hop can be counted and a relative
                // Location resolved against the current URL.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(120000);
                // With no version name available, the agent is just "JalbeLiaTV/".
                conn.setRequestProperty("User-Agent", "JalbeLiaTV/" + getInstalledVersionName());
                int code = conn.getResponseCode();
                // Covers 301, 302, 303, 307 and 308. The loop retries with the new URL and writes
                // nothing from a redirect response.
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = conn.getHeaderField("Location");
                    // A missing Location header turns into "", and new URL("") then throws
                    // MalformedURLException in the next round.
                    url = absoluteUrl(url, location);
                    continue;
                }
                if (code == HttpURLConnection.HTTP_NOT_FOUND) return "not-found";
                if (code < 200 || code >= 300) throw new Exception("Update server returned " + code);
                input = conn.getInputStream();
                out = new FileOutputStream(output);
                byte[] buffer = new byte[32 * 1024];
                int count;
                long total = 0;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // The cap is 260 MiB, which is 272,629,760 bytes. It is checked after each
                    // write, so the partial file can pass the cap by up to one 32 KiB buffer
                    // before the exception ends the download.
                    if (total > 260L * 1024L * 1024L) throw new Exception("Update file is too large");
                }
                out.flush();
                return "ok";
            } finally {
                if (input != null) try { input.close(); } catch (Exception ignored) {}
                if (out != null) try { out.close(); } catch (Exception ignored) {}
                if (conn != null) conn.disconnect();
            }
        }
        // Reached only when all five rounds were redirects.
        throw new Exception("Too many update redirects");
    }

    /**
     * A file shorter than 1024 bytes is rejected outright. Otherwise the first two bytes must be
     * the ZIP signature "PK" that every APK archive starts with.
     */
    private boolean looksLikeApk(File file) {
        if (file == null || !file.exists() || file.length() < 1024) return false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int first = in.read();
            int second = in.read();
            return first == 0x50 && second == 0x4b;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored2) {}
        }
    }

    /**
     * Compares the archive with the installed app and returns "ok" only when the package name, a
     * signing certificate and a newer version code all line up. Otherwise it returns "not-apk",
     * "wrong-package", "wrong-signature" or "same-version".
     */
    private String validateDownloadedUpdate(File file) {
        try {
            // On P and later the signing-certificate flag fills signingInfo, which
            // packageSignatures reads. Older releases only fill the signatures array.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
            PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
            // A null archive means PackageManager could not parse the file at all.
            if (archive == null || installed == null) return "not-apk";
            if (archive.packageName == null || !archive.packageName.equals(getPackageName())) return "wrong-package";
            if (!sameSigningCertificate(archive, installed)) return "wrong-signature";
            long archiveCode = packageVersionCode(archive);
            long installedCode = packageVersionCode(installed);
            // "same-version" also covers downgrades. With version code 12 installed, an archive at
            // 12 or 11 is refused and one at 13 passes.
            if (archiveCode <= installedCode) return "same-version";
            return "ok";
        } catch (Exception ignored) {
            return "not-apk";
        }
    }

    /**
     * Returns true when any certificate of the archive equals any certificate of the installed
     * app. An empty or null list on either side never matches.
     */
    private boolean sameSigningCertificate(PackageInfo archive, PackageInfo installed) {
        Signature[] archiveSigs = packageSignatures(archive);
        Signature[] installedSigs = packageSignatures(installed);
        if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0 || installedSigs.length == 0) return false;
        for (Signature archiveSig : archiveSigs) {
            for (Signature installedSig : installedSigs) {
                if (archiveSig != null && archiveSig.equals(installedSig)) return true;
            }
        }
        return false;
    }

    /**
     * On P and later, an APK with several signers yields its current signers. A single signer
     * yields the signing-certificate history, so a certificate from an older key in the lineage
     * can still match. Older releases use the deprecated signatures array.
     */
    private Signature[] packageSignatures(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            if (info.signingInfo.hasMultipleSigners()) return info.signingInfo.getApkContentsSigners();
            return info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * getLongVersionCode includes the major version bits on P and later; earlier releases only
     * have the int versionCode.
     */
    @SuppressWarnings("deprecation")
    private long packageVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
        return info.versionCode;
    }

    /**
     * An absolute http or https Location is used as given. A relative one is resolved by
     * java.net.URL against the URL that redirected: "c.apk" from ".../a/b.apk" gives
     * ".../a/c.apk", and "/x" goes to the host root.
     */
    private String absoluteUrl(String base, String location) throws Exception {
        if (location == null || location.length() == 0) return "";
        if (location.startsWith("https://") || location.startsWith("http://")) return location;
        URL baseUrl = new URL(base);
        return new URL(baseUrl, location).toString();
    }

    /**
     * Callable from any thread, since the script always runs on the UI thread. It does nothing
     * once onDestroy has nulled webView, and also when the page has no KGMPhoneUpdateResult.
     * jsString quotes the status so it reaches the page as one string argument.
     */
    private void sendUpdateStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript("window.KGMPhoneUpdateResult&&window.KGMPhoneUpdateResult(" + jsString(status) + ")", null);
                }
            }
        });
    }

    /**
     * Used only for the download User-Agent, and returns "" on any lookup failure.
     */
    private String getInstalledVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Publishes a copy of the given file in the shared Downloads folder and returns a content URI
     * for it, or null on any failure. Before Q it copies the file directly, has it scanned and
     * registers it with DownloadManager. From Q on it writes through a MediaStore row instead.
     */
    private Uri copyUpdateToDownloads(File file) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) return null;
                File out = new File(dir, UPDATE_APK_NAME);
                copyFile(file, out);
                MediaScannerConnection.scanFile(this, new String[]{out.getAbsolutePath()}, new String[]{UPDATE_APK_MIME}, null);
                registerCompletedDownload(out);
                return providerUri("update-download", UPDATE_APK_NAME);
            }

            // Earlier rows with the same name are removed, so the new row is the only one
            // findDownloadedUpdateUri can match by display name.
            deleteExistingDownloadEntries();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, UPDATE_APK_NAME);
            values.put(MediaStore.MediaColumns.MIME_TYPE, UPDATE_APK_MIME);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // The row stays pending while bytes are written, and IS_PENDING is switched back to 0
            // once the copy finishes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri target = getContentResolver().insert(downloadsCollectionUri(), values);
            if (target == null) return null;
            InputStream input = null;
            OutputStream output = null;
            try {
                input = new FileInputStream(file);
                output = getContentResolver().openOutputStream(target);
                if (output == null) return null;
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                output.flush();
            } finally {
                if (input != null) try { input.close(); } catch (Exception ignored) {}
                if (output != null) try { output.close(); } catch (Exception ignored) {}
            }
            // Clearing the values first means the update below only touches the pending column.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(target, values, null, null);
            return target;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The Downloads collection on external storage, used both to insert and to look up by display
     * name.
     */
    private Uri downloadsCollectionUri() {
        return Uri.parse("content://media/external/downloads");
    }

    /**
     * From Q on, returns the newest Downloads row with the update's display name, by DATE_ADDED.
     * Before Q, returns the provider "update-download" URI only when the public file exists and is
     * larger than 1024 bytes. It returns null otherwise or on any error.
     */
    private Uri findDownloadedUpdateUri() {
        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor = getContentResolver().query(downloadsCollectionUri(), new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{UPDATE_APK_NAME}, MediaStore.MediaColumns.DATE_ADDED + " DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    return ContentUris.withAppendedId(downloadsCollectionUri(), id);
                }
                return null;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), UPDATE_APK_NAME);
            if (file.exists() && file.length() > 1024) return providerUri("update-download", UPDATE_APK_NAME);
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * True only on API 23 through 28 while the write permission is missing. Earlier releases grant
     * it at install time, and Q and later store the file through MediaStore instead.
     */
    private boolean needsLegacyStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Has no effect below Q. Failures are swallowed, so a row that cannot be deleted just stays.
     */
    private void deleteExistingDownloadEntries() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
            getContentResolver().delete(downloadsCollectionUri(), MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{UPDATE_APK_NAME});
        } catch (Exception ignored) {}
    }

    /**
     * Below Q, lists the copied file in the system Downloads app. The two true arguments ask for
     * it to be media-scannable and to show a completion notification.
     */
    private void registerCompletedDownload(File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null || file == null || !file.exists()) return;
            dm.addCompletedDownload(UPDATE_APK_NAME, "Know God More TV update", true, UPDATE_APK_MIME, file.getAbsolutePath(), file.length(), true);
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites output with the full content of input in 32 KiB chunks.
     */
    private void copyFile(File input, File output) throws Exception {
        FileInputStream in = new FileInputStream(input);
        FileOutputStream out = new FileOutputStream(output);
        try {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            out.flush();
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Tries the system Downloads screen first, then a folder view of the public Downloads path. It
     * reports "downloads" when either opens, or "download-ready" when neither can.
     */
    private void openDownloadsFolderOnly() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent downloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    downloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(downloads);
                    sendUpdateStatus("downloads");
                } catch (Exception ignored) {
                    try {
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        Intent file = new Intent(Intent.ACTION_VIEW);
                        file.setDataAndType(Uri.parse("file://" + dir.getAbsolutePath() + "/"), "resource/folder");
                        file.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(file);
                        sendUpdateStatus("downloads");
                    } catch (Exception ignored2) {
                        sendUpdateStatus("download-ready");
                    }
                }
            }
        });
    }

    /**
     * The cache copy is only reachable through the provider URI, so the read grant is needed for
     * the installer to open it. It reports "install-opened", or "installer-unavailable" when no
     * activity accepts the intent.
     */
    private void openUpdateInstallerFromCache() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = providerUri("update-cache", UPDATE_APK_NAME);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, UPDATE_APK_MIME);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                    sendUpdateStatus("install-opened");
                } catch (Exception ignored) {
                    sendUpdateStatus("installer-unavailable");
                }
            }
        });
    }

    /**
     * Opens the installer for a public copy. A null URI or a failed start falls back to showing
     * the Downloads folder, so the user can still find the file by hand.
     */
    private void openDownloadedUpdate(final Uri updateUri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateUri == null) {
                    openDownloadsFolderOnly();
                    return;
                }
                try {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(updateUri, UPDATE_APK_MIME);
                    install.setClipData(ClipData.newRawUri(UPDATE_APK_NAME, updateUri));
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                    sendUpdateStatus("install-opened");
                } catch (Exception ignored) {
                    openDownloadsFolderOnly();
                }
            }
        });
    }

    /**
     * Certificate helpers for the page. Templates are read from assets, and JPEG data URLs from
     * the page are saved to shared folders or handed to a share target. Printing and plain sharing
     * only show notices on this build.
     */
    private class ShareBridge {
        @JavascriptInterface
        public void share(String title, String text) {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // Shows a short notice instead of opening share apps.
                    Toast.makeText(MainActivity.this, "TV share apps may be unavailable. Certificates are saved inside Know God More TV.", Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Reads the whole bundled template into memory and returns it as a PNG data URL. NO_WRAP
         * keeps the Base64 on one line, as a data URL needs. Any read failure returns "".
         */
        @JavascriptInterface
        public String certificateTemplateDataUrl() {
            try {
                InputStream input = getAssets().open("www/assets/certificate.png");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, count);
                }
                input.close();
                return "data:image/png;base64," + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
            } catch (Exception ignored) {
                return "";
            }
        }

        @JavascriptInterface
        public void shareJpeg(final String title, final String text, final String fileName, final String dataUrl) {
            // Saves the certificate quietly, then offers it as a JPG share; falls back to a text share.
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    try {
                        // This runs on the UI thread, so the saving and decoding below block it
                        // for the size of the image. The quiet Pictures save happens first and its
                        // result is ignored, so the certificate is kept even when sharing fails.
                        saveCertificateJpeg(fileName, dataUrl, Environment.DIRECTORY_PICTURES, true);
                        // A null dataUrl throws here, which skips the image share and leads
                        // straight to the text-only fallback.
                        String safeData = dataUrl;
                        int comma = safeData.indexOf(',');
                        if (comma >= 0) safeData = safeData.substring(comma + 1);
                        byte[] jpg = Base64.decode(safeData, Base64.DEFAULT);
                        File cacheFolder = new File(getCacheDir(), "share");
                        if (!cacheFolder.exists()) cacheFolder.mkdirs();
                        String safeName = fileName == null || fileName.length() == 0 ? "know-god-more-certificate.jpg" : fileName;
                        // Any character outside letters, digits, dot, underscore and hyphen
                        // becomes "_", so "My cert!.jpg" is stored as "My_cert_.jpg". Unlike
                        // saveCertificateJpeg, no ".jpg" is appended here.
                        safeName = safeName.replaceAll("[^A-Za-z0-9._-]", "_");
                        File out = new File(cacheFolder, safeName);
                        FileOutputStream fos = new FileOutputStream(out);
                        try { fos.write(jpg); } finally { fos.close(); }
                        // The root-level provider URI is used for files in the "share" cache
                        // folder, and the read grant lets the chosen app open it.
                        Uri uri = providerFileUri(out.getName());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Share certificate"));
                    } catch (Exception e) {
                        // Any failure in the image path falls back to sharing just the title and
                        // text. If even that cannot start, the user only gets a toast.
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(Intent.createChooser(intent, "Share certificate"));
                        } catch (Exception ignored) {
                            Toast.makeText(MainActivity.this, "Certificate saved. Sharing is not available on this TV.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public String saveJpeg(String fileName, String dataUrl) {
            // Saves straight to Pictures without a save-location picker.
            return saveJpegToPictures(fileName, dataUrl);
        }

        @JavascriptInterface
        public String saveJpegToPictures(String fileName, String dataUrl) {
            return saveCertificateJpeg(fileName, dataUrl, Environment.DIRECTORY_PICTURES, false);
        }

        /**
         * Saves to Downloads without any toast; the page learns the outcome only from the returned
         * JSON.
         */
        @JavascriptInterface
        public String autoSaveJpeg(String fileName, String dataUrl) {
            return saveCertificateJpeg(fileName, dataUrl, Environment.DIRECTORY_DOWNLOADS, true);
        }

        /**
         * Decodes a JPEG data URL and writes it under a "Know God More" subfolder of Pictures, or
         * of Downloads when type is DIRECTORY_DOWNLOADS. It returns {"ok":true,"folder":...} or
         * {"ok":false,...}. When quiet is false, a toast reports the outcome too.
         */
        private String saveCertificateJpeg(String fileName, String dataUrl, String type, boolean quiet) {
            try {
                String safeData = dataUrl == null ? "" : dataUrl;
                int comma = safeData.indexOf(',');
                // Everything up to and including the first comma is the data-URL header. Input
                // without a comma is decoded whole, and malformed Base64 throws and becomes the
                // ok:false result.
                if (comma >= 0) safeData = safeData.substring(comma + 1);
                byte[] jpg = Base64.decode(safeData, Base64.DEFAULT);
                String safeName = fileName == null || fileName.length() == 0 ? "know-god-more-certificate.jpg" : fileName;
                safeName = safeName.replaceAll("[^A-Za-z0-9._-]", "_");
                // The extension check ignores case: "report" becomes "report.jpg", while "a
                // b.JPEG" becomes "a_b.JPEG" unchanged.
                if (!safeName.toLowerCase().endsWith(".jpg") && !safeName.toLowerCase().endsWith(".jpeg")) {
                    safeName = safeName + ".jpg";
                }
                // The folder label depends only on type. It is the same on every Android version,
                // although the two branches below write to different places.
                String location = Environment.DIRECTORY_DOWNLOADS.equals(type) ? "Downloads" : "Pictures";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    Uri collection;
                    if (Environment.DIRECTORY_DOWNLOADS.equals(type)) {
                        // From Q on, the MediaStore row places the file in a subfolder of the
                        // public collection, with no storage permission needed.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Know God More");
                        collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    } else {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Know God More");
                        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    Uri uri = getContentResolver().insert(collection, values);
                    // A null insert result or stream is turned into an exception, so it takes the
                    // same ok:false path as a decode error.
                    if (uri == null) throw new Exception("Could not create certificate file");
                    OutputStream out = getContentResolver().openOutputStream(uri);
                    if (out == null) throw new Exception("Could not open certificate file");
                    try { out.write(jpg); } finally { out.close(); }
                } else {
                    // Before Q the file goes to this app's own external files folder for type, not
                    // to the shared public folder.
                    File folder = new File(getExternalFilesDir(type), "Know God More");
                    if (!folder.exists()) folder.mkdirs();
                    File out = new File(folder, safeName);
                    FileOutputStream fos = new FileOutputStream(out);
                    try { fos.write(jpg); } finally { fos.close(); }
                }
                if (!quiet) {
                    showToast("Certificate saved as JPG in " + location + ".");
                }
                // The JSON is built by hand with a fixed label, so no escaping is needed;
                // printJpeg tests this exact prefix.
                return "{\"ok\":true,\"folder\":\"" + location + "\"}";
            } catch (Exception e) {
                if (!quiet) {
                    showToast("Certificate could not be saved. Try Share JPG instead.");
                }
                return "{\"ok\":false,\"message\":\"Certificate could not be saved.\"}";
            }
        }

        /**
         * Bridge methods run off the UI thread, so the toast is posted there.
         */
        private void showToast(final String message) {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void printJpeg(final String fileName, final String dataUrl) {
            // Saves the certificate instead of printing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Success is detected by the leading text of saveCertificateJpeg's JSON,
                        // so the two must change together. Any other result throws into the
                        // window.print() fallback.
                        String saved = saveCertificateJpeg(fileName, dataUrl, Environment.DIRECTORY_PICTURES, false);
                        if (!saved.startsWith("{\"ok\":true")) throw new Exception(saved);
                        Toast.makeText(MainActivity.this, "Printing is not available on many TVs. Certificate saved instead.", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                        webView.evaluateJavascript("window.print()", null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void printHtml(final String title, final String html) {
            // Shows a notice instead of printing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The print fallback runs only if showing the toast itself throws.
                    try {
                        Toast.makeText(MainActivity.this, "Printing is not available on many TVs. Open certificates from the app to save them.", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                        webView.evaluateJavascript("window.print()", null);
                    }
                }
            });
        }

        /**
         * Replaces disallowed characters and then deletes every ".jpg" or ".jpeg" anywhere in the
         * name. "cert.jpg" becomes "cert", and "a.jpg.b" becomes "a.b".
         */
        private String cleanPrintName(String value) {
            String safe = value == null || value.length() == 0 ? "know-god-more-certificate.jpg" : value;
            safe = safe.replaceAll("[^A-Za-z0-9._-]", "_");
            safe = safe.replace(".jpg", "").replace(".jpeg", "");
            return safe;
        }

        /**
         * The ampersand is replaced first so the entities added for quotes and "<" are not escaped
         * a second time.
         */
        private String htmlAttribute(String value) {
            return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        }
    }

    /**
     * Lets the page handle Back first, then WebView history, and only then the default action of
     * finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            webView.evaluateJavascript("(window.KGMGoBack&&window.KGMGoBack())||'exit'", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                    // evaluateJavascript returns the result JSON-encoded, so a page answer of
                    // handled arrives with its quotes. Any other value, including true, falls
                    // through to history navigation.
                    if ("\"handled\"".equals(value)) return;
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }
                    // MainActivity.super is needed because this runs inside an anonymous callback,
                    // where a plain super would refer to the callback's own class.
                    MainActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles file-chooser and speech-activity results; any other request code goes to the default
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            Uri[] results = null;
            // Only a single data URI is read; a cancel or an empty result is passed on as null.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[] { data.getData() };
            }
            // The callback is answered exactly once, null included, and then cleared, so the
            // WebView can open a chooser again.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        }
        if (requestCode == REQUEST_SPEECH) {
            // The target is cleared before reporting, so a later recognizer callback cannot send
            // to the same field.
            String target = pendingSpeechTarget;
            pendingSpeechTarget = "";
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spoken = matches != null && matches.size() > 0 ? matches.get(0) : "";
                if (spoken != null && spoken.trim().length() > 0) {
                    sendSpeechResult(target, spoken.trim());
                } else {
                    sendSpeechError(target, "No clear words were heard. Tap the microphone and try again.");
                }
            } else {
                sendSpeechError(target, "Microphone typing was cancelled or did not hear clear words.");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Voice input is disabled on this build. start() ignores the language and always reports an
     * error to the given target.
     */
    private class SpeechBridge {
        @JavascriptInterface
        public void start(final String target, final String language) {
            // Voice typing is not offered on TV; the page is told to use the keyboard.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null target becomes "", so the page still receives a string argument.
                    sendSpeechError(target == null ? "" : target, "Use the connected keyboard on TV. Voice typing is not available on many Android TV devices.");
                }
            });
        }
    }

    /**
     * Resumes the speech or update request that was waiting on a permission dialog, using the
     * pending fields stored before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // startNativeSpeech checks the permission again before listening, so this call
                // cannot loop back into another request once access is granted.
                startNativeSpeech(pendingSpeechTarget, pendingSpeechLanguage);
            } else {
                String target = pendingSpeechTarget;
                pendingSpeechTarget = "";
                sendSpeechError(target, "Microphone permission was denied. Allow microphone access to use speech typing.");
            }
            return;
        }
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // Results arriving while no update is pending are ignored. Either outcome clears the
            // pending URL before acting, so a second result cannot start a second download.
            if (pendingUpdateAfterStoragePermission && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String updateBaseUrl = pendingUpdateBaseUrl;
                pendingUpdateAfterStoragePermission = false;
                pendingUpdateBaseUrl = "";
                downloadUpdate(updateBaseUrl);
            } else if (pendingUpdateAfterStoragePermission) {
                pendingUpdateAfterStoragePermission = false;
                pendingUpdateBaseUrl = "";
                sendUpdateStatus("storage-denied");
            }
        }
    }

    /**
     * Keeps a usage allowance in private shared preferences, measured with the elapsed-since-boot
     * clock, and returns it as JSON. All three entry points are synchronized on the bridge, so
     * each read-modify-write of the stored values runs alone.
     */
    private class ServiceBridge {
        private static final String PREFS = "know_god_more_service";
        private static final String KEY_ALLOWED_MS = "allowed_ms";
        private static final String KEY_USED_MS = "used_ms";
        private static final String KEY_LAST_ELAPSED_MS = "last_elapsed_ms";
        private static final String KEY_CLIENT_ID = "client_id";
        /**
         * A fresh install starts with 5 minutes (300,000 ms). A renewal without a valid hour count
         * adds 720 hours.
         */
        private static final long INITIAL_SERVICE_MS = 5L * 60L * 1000L;
        private static final long DEFAULT_RENEWAL_HOURS = 30L * 24L;

        @JavascriptInterface
        public synchronized String getState() {
            return updateAndBuildState(0L);
        }

        /**
         * The argument is parsed as whole hours with a floor of 1. "2" adds 7,200,000 ms; "0" and
         * "-3" add one hour; an unparsable value such as "abc" adds 720 hours, which is
         * 2,592,000,000 ms.
         */
        @JavascriptInterface
        public synchronized String addHours(String hours) {
            long h = DEFAULT_RENEWAL_HOURS;
            try {
                h = Math.max(1L, Long.parseLong(hours));
            } catch (Exception e) {
                h = DEFAULT_RENEWAL_HOURS;
            }
            long add = h * 60L * 60L * 1000L;
            return updateAndBuildState(add);
        }

        /**
         * Returned as a string from the same clock used for accounting, so the page can measure
         * intervals that match the stored values.
         */
        @JavascriptInterface
        public synchronized String elapsedRealtimeMs() {
            return String.valueOf(SystemClock.elapsedRealtime());
        }

        /**
         * Adds the time elapsed since the previous call to used, then adds any renewal, caps used
         * at allowed, and stores everything with the current clock reading. Example: the first
         * call stores last=now with used=0. A call 60,000 ms later reports usedMs 60,000 and
         * remainingMs 240,000.
         */
        private String updateAndBuildState(long addMs) {
            SharedPreferences p = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = SystemClock.elapsedRealtime();
            long allowed = p.getLong(KEY_ALLOWED_MS, INITIAL_SERVICE_MS);
            long used = p.getLong(KEY_USED_MS, 0L);
            long last = p.getLong(KEY_LAST_ELAPSED_MS, -1L);
            // The client id is generated once and then persisted by the first stored edit, so
            // later calls return the same value.
            String id = p.getString(KEY_CLIENT_ID, null);
            if (id == null || id.length() == 0) {
                id = "KGM-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            }
            // Time is only counted while the elapsed clock keeps running forward (not across reboots).
            if (last >= 0 && now >= last) used += now - last;
            // Negative additions are ignored, so a renewal can never shrink the allowance.
            allowed += Math.max(0L, addMs);
            // Capping used means a renewal after running out buys the full new time. Time spent
            // past expiry is not carried over as debt.
            if (used > allowed) used = allowed;
            long remaining = Math.max(0L, allowed - used);
            // apply() writes in the background, but the in-memory preferences update at once, so
            // the next synchronized call already sees these values.
            p.edit()
                    .putLong(KEY_ALLOWED_MS, allowed)
                    .putLong(KEY_USED_MS, used)
                    .putLong(KEY_LAST_ELAPSED_MS, now)
                    .putString(KEY_CLIENT_ID, id)
                    .apply();
            // totalMs and allowedMs always carry the same number; "expired" is true once remaining
            // reaches 0.
            return "{"
                    + "\"totalMs\":" + allowed + ","
                    + "\"allowedMs\":" + allowed + ","
                    + "\"usedMs\":" + used + ","
                    + "\"remainingMs\":" + remaining + ","
                    + "\"clientId\":\"" + id + "\","
                    + "\"expired\":" + (remaining <= 0L ? "true" : "false") + ","
                    + "\"source\":\"android-elapsed-realtime\""
                    + "}";
        }
    }

    /**
     * Runs a small HTTP server on the local network. Other devices load the participant page, join
     * and answer the current question, while the host page reads the full state through this
     * bridge. The lock guards the players, the current question, the running flag and the server
     * socket, and is shared by bridge calls and client threads.
     */
    private class CompetitionBridge {
        private static final int DEFAULT_PORT = 8787;
        private static final int MAX_PLAYERS = 200;
        private final Object lock = new Object();
        /**
         * Players are kept in join order, which is also the order of the players array in the host
         * state.
         */
        private final Map<String, Player> players = new LinkedHashMap<String, Player>();
        private ServerSocket serverSocket;
        private Thread serverThread;
        private boolean running = false;
        private int port = DEFAULT_PORT;
        private String hostName = "Know God More";
        private CompetitionQuestion currentQuestion;

        /**
         * Opens the server on port 8787, or on any free port if that one is taken, and starts the
         * accept loop. It returns the state JSON, or an error JSON when no port can be opened. A
         * second call while running only renames the host.
         */
        @JavascriptInterface
        public String startHost(String name) {
            synchronized (lock) {
                hostName = cleanValue(name, "Know God More");
                if (running) return buildStateJson();
                try {
                    serverSocket = new ServerSocket(DEFAULT_PORT);
                } catch (Exception e) {
                    try {
                        // Port 0 lets the system choose a free port, so the actual number is read
                        // back from the socket below.
                        serverSocket = new ServerSocket(0);
                    } catch (Exception e2) {
                        return "{\"running\":false,\"error\":\"" + jsonEscape(e2.getMessage()) + "\"}";
                    }
                }
                port = serverSocket.getLocalPort();
                running = true;
                serverThread = new Thread(new Runnable() {
            @Override
            public void run() { serveLoop(); }
        }, "JalbeLiaCompetitionServer");
                // Daemon threads do not keep the process alive on their own.
                serverThread.setDaemon(true);
                serverThread.start();
                return buildStateJson();
            }
        }

        /**
         * Closing the socket makes the blocked accept() throw, which ends serveLoop. All players
         * and the current question are dropped, so a restarted host begins empty.
         */
        @JavascriptInterface
        public String stopHost() {
            synchronized (lock) {
                running = false;
                try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
                serverSocket = null;
                serverThread = null;
                players.clear();
                currentQuestion = null;
                return buildStateJson();
            }
        }

        @JavascriptInterface
        public String getState() {
            synchronized (lock) {
                return buildStateJson();
            }
        }

        /**
         * Replaces the current question with one parsed from the host's JSON. Answers stay stored
         * per question id, so switching back to an earlier id keeps the answers already given to
         * it.
         */
        @JavascriptInterface
        public String setQuestion(String json) {
            synchronized (lock) {
                try {
                    JSONObject o = new JSONObject(json == null ? "{}" : json);
                    currentQuestion = parseCompetitionQuestion(o);
                    return buildStateJson();
                } catch (Exception e) {
                    // Malformed JSON leaves the previous question in place and returns only the
                    // running flag and the parser's message.
                    return "{\"running\":" + (running ? "true" : "false") + ",\"error\":\"" + jsonEscape(e.getMessage()) + "\"}";
                }
            }
        }

        /**
         * Falls back to the general settings screen when the Wi-Fi screen cannot be opened.
         */
        @JavascriptInterface
        public void openWifiSettings() {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Accepts connections until the host stops and gives each one its own daemon thread.
         */
        private void serveLoop() {
            while (true) {
                // Only the running check takes the lock; accept() blocks outside it, so stopHost
                // can take the lock and close the socket to end the wait.
                synchronized (lock) {
                    if (!running || serverSocket == null) return;
                }
                try {
                    final Socket socket = serverSocket.accept();
                    Thread client = new Thread(new Runnable() {
            @Override
            public void run() { handleClient(socket); }
        }, "JalbeLiaCompetitionClient");
                    client.setDaemon(true);
                    client.start();
                } catch (Exception e) {
                    synchronized (lock) {
                        // Any accept failure, including the one caused by stopHost closing the
                        // socket, ends the loop and leaves running false.
                        if (running) running = false;
                    }
                    return;
                }
            }
        }

        /**
         * Parses one HTTP request by hand: the request line, then headers up to the blank line,
         * then a body of Content-Length. It routes the request and writes one response. The socket
         * is always closed afterwards, so every connection carries exactly one request.
         */
        private void handleClient(Socket socket) {
            try {
                // Reads give up after 8 seconds, so a silent client cannot hold its thread
                // indefinitely.
                socket.setSoTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = reader.readLine();
                if (requestLine == null || requestLine.length() == 0) {
                    socket.close();
                    return;
                }
                // Missing parts default to GET and "/", so a bare request line still gets routed.
                String[] parts = requestLine.split(" ");
                String method = parts.length > 0 ? parts[0] : "GET";
                String target = parts.length > 1 ? parts[1] : "/";
                int length = 0;
                String header;
                while ((header = reader.readLine()) != null && header.length() > 0) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        try { length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim()); } catch (Exception ignored) { length = 0; }
                    }
                }
                String body = "";
                if (length > 0) {
                    StringBuilder received = new StringBuilder();
                    char[] buffer = new char[8192];
                    int read = 0;
                    // Content-Length counts bytes, but the reader yields characters, so each
                    // character adds its estimated UTF-8 size. Example: the body "né" is 3 bytes,
                    // and reading 'n' adds 1 while 'é' adds 2, which stops the loop at 3. Each
                    // half of a surrogate pair adds 2, so the pair counts 4.
                    while (read < length) {
                        int n = reader.read(buffer, 0, Math.min(buffer.length, length - read));
                        if (n < 0) break;
                        received.append(buffer, 0, n);
                        for (int i = 0; i < n; i++) read += buffer[i] < 0x80 ? 1 : buffer[i] < 0x800 || Character.isSurrogate(buffer[i]) ? 2 : 3;
                    }
                    body = received.toString();
                }
                // Only the part before "?" is routed; the query is used only for the playerId of
                // /state.
                String path = target;
                String query = "";
                int q = target.indexOf('?');
                if (q >= 0) {
                    path = target.substring(0, q);
                    query = target.substring(q + 1);
                }
                // GET of "/" or "/index.html" serves the participant page. OPTIONS gets an empty
                // 204 for cross-origin preflight. The JSON routes are GET /state, POST /join and
                // POST /answer, and anything else is a 404.
                if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                    send(socket, 200, "text/html; charset=utf-8", participantPage());
                } else if ("OPTIONS".equals(method)) {
                    send(socket, 204, "text/plain; charset=utf-8", "");
                } else if ("GET".equals(method) && "/state".equals(path)) {
                    send(socket, 200, "application/json; charset=utf-8", buildParticipantStateJson(queryValue(query, "playerId")));
                } else if ("POST".equals(method) && "/join".equals(path)) {
                    send(socket, 200, "application/json; charset=utf-8", joinPlayer(body));
                } else if ("POST".equals(method) && "/answer".equals(path)) {
                    send(socket, 200, "application/json; charset=utf-8", recordAnswer(body));
                } else {
                    send(socket, 404, "text/plain; charset=utf-8", "Not found");
                }
            } catch (Exception e) {
                // Errors become a JSON 500. If even that write fails, for example on a reset
                // socket, it is silently dropped.
                try { send(socket, 500, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"" + jsonEscape(e.getMessage()) + "\"}"); } catch (Exception ignored) {}
            } finally {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }

        /**
         * Adds a player under a new random id and returns it with the cleaned name. The 200-player
         * limit is checked before the body is parsed. The same person joining twice gets two
         * entries.
         */
        private String joinPlayer(String body) {
            synchronized (lock) {
                if (players.size() >= MAX_PLAYERS) return "{\"ok\":false,\"error\":\"Competition full. Maximum 200 users can join.\"}";
                try {
                    JSONObject o = new JSONObject(body == null ? "{}" : body);
                    String name = cleanValue(o.optString("name", ""), "Guest");
                    // Names and passwords are trimmed and cut to 40 characters; an empty name
                    // becomes "Guest" and an empty password "0000".
                    String password = cleanValue(o.optString("password", ""), "0000");
                    String id = "P-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                    Player player = new Player();
                    player.id = id;
                    player.name = name;
                    player.password = password;
                    player.joinedAt = System.currentTimeMillis();
                    player.lastSeen = player.joinedAt;
                    players.put(id, player);
                    return "{\"ok\":true,\"playerId\":\"" + jsonEscape(id) + "\",\"name\":\"" + jsonEscape(name) + "\"}";
                } catch (Exception e) {
                    return "{\"ok\":false,\"error\":\"" + jsonEscape(e.getMessage()) + "\"}";
                }
            }
        }

        /**
         * Accepts one answer per player per question and returns whether it was correct. The
         * checks run in a fixed order: the player must exist, the question id must be current, the
         * deadline must not have passed, no earlier answer may exist, and the choice must be A, B
         * or C. The first check that fails decides the error.
         */
        private String recordAnswer(String body) {
            synchronized (lock) {
                try {
                    JSONObject o = new JSONObject(body == null ? "{}" : body);
                    String playerId = o.optString("playerId", "");
                    String questionId = o.optString("questionId", "");
                    // The choice is upper-cased, so "b" counts as "B".
                    String choice = o.optString("choice", "").toUpperCase();
                    Player player = players.get(playerId);
                    if (player == null) return "{\"ok\":false,\"error\":\"Player not joined\"}";
                    if (currentQuestion == null || !currentQuestion.id.equals(questionId)) return "{\"ok\":false,\"error\":\"Question changed\"}";
                    // A deadline of 0 or less means no time limit. Otherwise it is compared with
                    // this device's millisecond clock.
                    if (currentQuestion.deadlineAt > 0 && System.currentTimeMillis() > currentQuestion.deadlineAt) return "{\"ok\":false,\"error\":\"Time finished for this question\"}";
                    if (player.answers.containsKey(questionId)) return "{\"ok\":false,\"error\":\"Answer already sent for this question\"}";
                    if (!"A".equals(choice) && !"B".equals(choice) && !"C".equals(choice)) return "{\"ok\":false,\"error\":\"Choose A, B, or C\"}";
                    Answer answer = new Answer();
                    answer.questionId = questionId;
                    answer.choice = choice;
                    // The comparison is exact, so a host question whose correctLetter is not upper
                    // case never scores as correct.
                    answer.correct = choice.equals(currentQuestion.correctLetter);
                    answer.answeredAt = System.currentTimeMillis();
                    player.answers.put(questionId, answer);
                    player.lastSeen = answer.answeredAt;
                    return "{\"ok\":true,\"correct\":" + (answer.correct ? "true" : "false") + "}";
                } catch (Exception e) {
                    return "{\"ok\":false,\"error\":\"" + jsonEscape(e.getMessage()) + "\"}";
                }
            }
        }

        private String buildStateJson() {
            String ip = localIpAddress();
            String url = running ? "http://" + ip + ":" + port + "/" : "";
            StringBuilder out = new StringBuilder();
            out.append("{\"running\":").append(running ? "true" : "false")
                    .append(",\"hostName\":\"").append(jsonEscape(hostName)).append("\"")
                    .append(",\"serverNow\":").append(System.currentTimeMillis())
                    .append(",\"address\":\"").append(jsonEscape(ip)).append("\"")
                    .append(",\"port\":").append(port)
                    .append(",\"url\":\"").append(jsonEscape(url)).append("\"")
                    .append(",\"playerCount\":").append(players.size())
                    .append(",\"maxPlayers\":").append(MAX_PLAYERS)
                    .append(",\"question\":").append(currentQuestion == null ? "null" : currentQuestion.toJson(true))
                    .append(",\"players\":[");
            boolean first = true;
            for (Player p : players.values()) {
                if (!first) out.append(",");
                out.append(p.toJson(currentQuestion));
                first = false;
            }
            out.append("]}");
            return out.toString();
        }

        /**
         * Builds the view for one participant and refreshes that player's lastSeen. An unknown or
         * missing id still returns ok:true, with an empty name and no answer.
         */
        private String buildParticipantStateJson(String playerId) {
            synchronized (lock) {
                Player player = players.get(playerId);
                if (player != null) player.lastSeen = System.currentTimeMillis();
                StringBuilder out = new StringBuilder();
                // The correct answer is revealed to a participant only after that player has
                // answered the current question.
                Answer answer = player == null || currentQuestion == null ? null : player.answers.get(currentQuestion.id);
                out.append("{\"ok\":true")
                        .append(",\"hostName\":\"").append(jsonEscape(hostName)).append("\"")
                        .append(",\"serverNow\":").append(System.currentTimeMillis())
                        .append(",\"playerId\":\"").append(jsonEscape(playerId == null ? "" : playerId)).append("\"")
                        .append(",\"playerName\":\"").append(jsonEscape(player == null ? "" : player.name)).append("\"")
                        .append(",\"question\":").append(currentQuestion == null ? "null" : currentQuestion.toJson(answer != null))
                        .append(",\"answeredChoice\":\"").append(jsonEscape(answer == null ? "" : answer.choice)).append("\"")
                        .append(",\"playerCount\":").append(players.size())
                        .append(",\"maxPlayers\":").append(MAX_PLAYERS)
                        .append("}");
                return out.toString();
            }
        }

        /**
         * Missing fields get defaults. The question id is the current time in milliseconds, the
         * phase is "quiz", deadlineAt is 0 for no limit, and options is an empty array.
         */
        private CompetitionQuestion parseCompetitionQuestion(JSONObject o) {
            CompetitionQuestion q = new CompetitionQuestion();
            q.id = o.optString("questionId", String.valueOf(System.currentTimeMillis()));
            q.phase = o.optString("phase", "quiz");
            q.reference = o.optString("reference", "");
            q.question = o.optString("question", "");
            q.correctLetter = o.optString("correctLetter", "");
            q.durationSeconds = o.optInt("durationSeconds", 0);
            q.deadlineAt = o.optLong("deadlineAt", 0);
            q.options = o.optJSONArray("options");
            if (q.options == null) q.options = new JSONArray();
            return q;
        }

        /**
         * One joined device. The answers map holds at most one Answer per question id, as enforced
         * by recordAnswer.
         */
        private class Player {
            String id;
            String name;
            String password;
            long joinedAt;
            long lastSeen;
            Map<String, Answer> answers = new LinkedHashMap<String, Answer>();

            /**
             * Totals count every stored answer across all questions. The "answered" and "current"
             * fields describe only the given question. Only whether a password is set is reported,
             * never the password itself.
             */
            String toJson(CompetitionQuestion question) {
                int correct = 0;
                for (Answer a : answers.values()) if (a.correct) correct++;
                Answer current = question == null ? null : answers.get(question.id);
                return "{\"id\":\"" + jsonEscape(id) + "\",\"name\":\"" + jsonEscape(name) + "\",\"passwordSet\":" + (password == null || password.length() == 0 ? "false" : "true") +
                        ",\"answered\":" + (current == null ? "false" : "true") +
                        ",\"currentChoice\":\"" + jsonEscape(current == null ? "" : current.choice) + "\"" +
                        ",\"currentCorrect\":" + (current != null && current.correct ? "true" : "false") +
                        ",\"totalAnswered\":" + answers.size() +
                        ",\"totalCorrect\":" + correct +
                        ",\"lastSeen\":" + lastSeen + "}";
            }
        }

        private class Answer {
            String questionId;
            String choice;
            boolean correct;
            long answeredAt;
        }

        private class CompetitionQuestion {
            String id;
            String phase;
            String reference;
            String question;
            JSONArray options;
            String correctLetter;
            int durationSeconds;
            long deadlineAt;

            /**
             * Serializes the question for one viewer. With revealCorrect false, each option's
             * correct flag and the correctLetter are left out.
             */
            String toJson(boolean revealCorrect) {
                StringBuilder out = new StringBuilder();
                out.append("{\"id\":\"").append(jsonEscape(id)).append("\"")
                        .append(",\"phase\":\"").append(jsonEscape(phase)).append("\"")
                        .append(",\"reference\":\"").append(jsonEscape(reference)).append("\"")
                        .append(",\"question\":\"").append(jsonEscape(question)).append("\"")
                        .append(",\"durationSeconds\":").append(durationSeconds)
                        .append(",\"deadlineAt\":").append(deadlineAt)
                        .append(",\"options\":[");
                for (int i = 0; i < options.length(); i++) {
                    JSONObject o = options.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (o == null) continue;
                    if (i > 0) out.append(",");
                    out.append("{\"letter\":\"").append(jsonEscape(o.optString("letter", ""))).append("\"")
                            .append(",\"text\":\"").append(jsonEscape(o.optString("text", ""))).append("\"");
                    if (revealCorrect) out.append(",\"correct\":").append(o.optBoolean("correct", false) ? "true" : "false");
                    out.append("}");
                }
                out.append("]");
                if (revealCorrect) out.append(",\"correctLetter\":\"").append(jsonEscape(correctLetter)).append("\"");
                out.append("}");
                return out.toString();
            }
        }

        /**
         * A self-contained page for participants. It keeps the player id in localStorage so a
         * reload skips the join form, and it polls /state every 1.2 seconds. The countdown uses
         * the server's serverNow, so the joining device's own clock does not matter: 65,400 ms
         * remaining rounds up to 66 s and shows "01:06". Keys A, B and C or Enter pick an answer.
         */
        private String participantPage() {
            return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Know God More Competition</title>" +
                    "<style>body{margin:0;background:#050403;color:#fff4cf;font-family:Arial,sans-serif}main{max-width:560px;margin:0 auto;padding:22px}h1{font-family:Georgia,serif;color:#ffd86b;font-size:2rem;line-height:1;margin:0 0 14px;text-transform:uppercase}.card{border:1px solid rgba(255,216,107,.42);border-radius:10px;background:#11100d;padding:16px;margin:14px 0;box-shadow:0 0 26px rgba(246,189,56,.12)}label{display:block;margin:10px 0 6px;font-weight:800}input{width:100%;box-sizing:border-box;min-height:50px;border:1px solid rgba(255,216,107,.5);border-radius:8px;background:#050403;color:#fff;padding:0 12px;font-size:1rem}button{width:100%;min-height:56px;margin-top:12px;border:1px solid #ffe68a;border-radius:8px;background:linear-gradient(180deg,#ffe68a,#d38a09 56%,#9b5c03);color:#201200;font-weight:1000;text-transform:uppercase;font-size:1rem}.answers{display:grid;gap:12px}.answer{display:grid;grid-template-columns:42px 1fr 30px;gap:10px;align-items:center;text-align:left;font-size:1.25rem}.answer.done{filter:brightness(.82)}.answer.selected{border-color:#ffd86b;box-shadow:0 0 0 2px rgba(255,216,107,.3) inset}.answer.correct{background:linear-gradient(180deg,rgba(84,213,159,.34),rgba(12,70,45,.9));color:#fff4cf;border-color:#54d59f}.answer.wrong{border-color:#ff7979;box-shadow:0 0 0 2px rgba(255,121,121,.22) inset}.mark{font-size:1.35rem;text-align:center}.answer.correct .mark{color:#54d59f;text-shadow:0 0 10px rgba(84,213,159,.7)}.answer.wrong .mark{color:#ff7979}.muted{color:#cfc2aa}.pill{display:inline-block;padding:5px 9px;border-radius:999px;background:#2a2111;color:#ffd86b;font-weight:900}</style></head>" +
                    "<body><main><h1>Know God More</h1><div class=\"card\"><span class=\"pill\">Competition</span><p id=\"status\" class=\"muted\">Join the host to answer A, B, or C.</p></div>" +
                    "<form id=\"join\" class=\"card\"><label>Name</label><input id=\"name\" required placeholder=\"Your name\"><label>Password</label><input id=\"password\" required placeholder=\"Simple password\"><button>Join Competition</button></form>" +
                    "<section id=\"play\" class=\"card\" style=\"display:none\"><h2 id=\"ref\"></h2><p id=\"timer\" class=\"pill\"></p><p id=\"question\" class=\"muted\"></p><div id=\"answers\" class=\"answers\"></div><p id=\"sent\" class=\"muted\"></p></section>" +
                    "<script>const $=s=>document.querySelector(s);let playerId=localStorage.kgmPlayerId||'';let name=localStorage.kgmPlayerName||'';if(playerId){$('#join').style.display='none';$('#play').style.display='block'}" +
                    "$('#join').onsubmit=async e=>{e.preventDefault();const r=await fetch('/join',{method:'POST',headers:{'content-type':'application/json'},body:JSON.stringify({name:$('#name').value,password:$('#password').value})});const j=await r.json();if(j.ok){playerId=j.playerId;name=j.name;localStorage.kgmPlayerId=playerId;localStorage.kgmPlayerName=name;$('#join').style.display='none';$('#play').style.display='block';tick()}else alert(j.error||'Could not join')};" +
                    "function clock(n){n=Math.max(0,Number(n)||0);return String(Math.floor(n/60)).padStart(2,'0')+':'+String(n%60).padStart(2,'0')}function leftFor(q,s){return q&&q.deadlineAt?Math.max(0,Math.ceil((q.deadlineAt-(s.serverNow||Date.now()))/1000)):0}async function answer(qid,choice){const r=await fetch('/answer',{method:'POST',headers:{'content-type':'application/json'},body:JSON.stringify({playerId,questionId:qid,choice})});const j=await r.json();$('#sent').textContent=j.ok?'Answer sent: '+choice:(j.error||'Could not send answer');tick()}" +
                    "async function tick(){try{const r=await fetch('/state?playerId='+encodeURIComponent(playerId));const s=await r.json();const max=s.maxPlayers||200;$('#status').textContent=s.playerName?'Joined as '+s.playerName+' with '+s.playerCount+'/'+max+' players':'Waiting for join. Limit '+s.playerCount+'/'+max;const q=s.question;if(!q){$('#ref').textContent='Waiting';$('#timer').textContent='';$('#question').textContent='The host has not asked a question yet.';$('#answers').innerHTML='';return}$('#ref').textContent=q.reference||'Question';const left=leftFor(q,s);if(q.phase==='reading'){$('#timer').textContent='';$('#question').textContent='Host is reading now. Wait for A, B, or C.';$('#answers').innerHTML='';$('#sent').textContent='';return}if(q.phase==='paused'||q.phase==='completed'){$('#timer').textContent='';$('#question').textContent=q.question||'Competition paused or completed.';$('#answers').innerHTML='';return}const locked=s.answeredChoice||(q.deadlineAt&&left<=0);const chosen=(s.answeredChoice||'').toUpperCase();const correct=(q.correctLetter||'').toUpperCase();$('#timer').textContent=q.deadlineAt?'Time left: '+clock(left):'';$('#question').textContent=q.question||'Choose your answer';$('#answers').innerHTML=(q.options||[]).map(o=>{const l=(o.letter||'').toUpperCase();const selected=chosen&&l===chosen;const good=correct&&l===correct;const bad=(chosen||correct)&&!good;const mark=(chosen||correct)?(good?'&#10003;':'x'):'';const cls='answer '+(locked?'done ':'')+(selected?'selected ':'')+(good?'correct ':'')+(bad?'wrong ':'');return '<button class=\"'+cls+'\" '+(locked?'disabled':'')+' onclick=\"answer(\\''+q.id.replace(/'/g,'')+'\\',\\''+o.letter+'\\')\"><strong>'+l+'.</strong><span>'+o.text+'</span><span class=\"mark\">'+mark+'</span></button>'}).join('');$('#sent').textContent=s.answeredChoice?'Answer sent: '+s.answeredChoice:(locked?'Time finished. Wait for the host.':'')}catch(e){$('#status').textContent='Waiting for host connection...'}}</script>" +
                    "<script>document.addEventListener('keydown',e=>{const t=e.target&&e.target.tagName;if(t==='INPUT'||t==='TEXTAREA'||t==='SELECT')return;const k=(e.key||'').toUpperCase();if(k==='A'||k==='B'||k==='C'){const b=[...document.querySelectorAll('.answer')].find(x=>!x.disabled&&x.textContent.trim().toUpperCase().startsWith(k+'.'));if(b){e.preventDefault();b.click()}}else if(e.key==='Enter'){const b=[...document.querySelectorAll('.answer')].find(x=>!x.disabled);if(b){e.preventDefault();b.click()}}else if(e.key==='Home'){e.preventDefault();scrollTo(0,0)}else if(e.key==='End'){e.preventDefault();scrollTo(0,document.body.scrollHeight)}else if(e.key==='PageUp'){e.preventDefault();scrollBy(0,-innerHeight*.8)}else if(e.key==='PageDown'){e.preventDefault();scrollBy(0,innerHeight*.8)}})</script>" +
                    "<script>setInterval(tick,1200);tick()</script></main></body></html>";
        }

        /**
         * Writes a complete response and leaves closing to the caller. Content-Length counts the
         * UTF-8 bytes, not the characters. The CORS headers answer every origin, and no-store
         * keeps the polled state from being cached.
         */
        private void send(Socket socket, int code, String type, String body) throws Exception {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String response = "HTTP/1.1 " + code + " OK\r\n" +
                    "Content-Type: " + type + "\r\n" +
                    "Content-Length: " + bytes.length + "\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: Content-Type\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(response.getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        }

        /**
         * Returns the URL-decoded value of the first pair matching key. For "playerId=P-1A2B&x=1"
         * it returns "P-1A2B". A missing key, a key with no "=", or a decoding error each give "".
         */
        private String queryValue(String query, String key) {
            if (query == null) return "";
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                String k = eq >= 0 ? pair.substring(0, eq) : pair;
                if (key.equals(k)) {
                    try { return URLDecoder.decode(eq >= 0 ? pair.substring(eq + 1) : "", "UTF-8"); } catch (Exception e) { return ""; }
                }
            }
            return "";
        }

        private String localIpAddress() {
            String fallback = "";
            String best = "";
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    String nameLower = nif.getName() == null ? "" : nif.getName().toLowerCase();
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        if (addr.isLoopbackAddress() || !(addr instanceof Inet4Address)) continue;
                        String ip = addr.getHostAddress();
                        if (ip == null || ip.length() == 0) continue;
                        if (fallback.length() == 0) fallback = ip;
                        if (ip.startsWith("192.168.")) return ip;
                        if ((nameLower.contains("wlan") || nameLower.contains("ap") || nameLower.contains("wifi")) && (ip.startsWith("10.") || ip.startsWith("172."))) return ip;
                        if (best.length() == 0 && (ip.startsWith("10.") || ip.startsWith("172."))) best = ip;
                    }
                }
            } catch (Exception ignored) {}
            if (best.length() > 0) return best;
            if (fallback.length() > 0) return fallback;
            return "127.0.0.1";
        }

        /**
         * Trims the value and limits it to 40 characters; a null or blank value returns the
         * fallback.
         */
        private String cleanValue(String v, String fallback) {
            if (v == null) return fallback;
            String clean = v.trim();
            if (clean.length() == 0) return fallback;
            if (clean.length() > 40) clean = clean.substring(0, 40);
            return clean;
        }

        /**
         * JSONObject.quote escapes quotes, backslashes and control characters; stripping the
         * surrounding quotes leaves text that can be placed inside a hand-built JSON string. A
         * null value becomes "".
         */
        private String jsonEscape(String v) {
            if (v == null) return "";
            return JSONObject.quote(v).replaceAll("^\"|\"$", "");
        }
    }

    /**
     * Stores the target and language, makes sure microphone permission is granted, then listens
     * through an in-process SpeechRecognizer. If recognition is unavailable, or setting it up
     * throws, it falls back to the system speech activity.
     */
    private void startNativeSpeech(String target, String language) {
        pendingSpeechTarget = target == null ? "" : target;
        pendingSpeechLanguage = language == null || language.length() == 0 ? "en-US" : language;
        try {
            // The request returns straight away; onRequestPermissionsResult calls this method
            // again with the stored pending values once the user answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
                return;
            }
            if (!SpeechRecognizer.isRecognitionAvailable(MainActivity.this)) {
                startSpeechActivityFallback();
                return;
            }
            // Any earlier recognizer is cancelled and destroyed first, so only one is ever
            // listening.
            stopNativeSpeech();
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {}

            @Override
            public void onBeginningOfSpeech() {}

            @Override
            public void onRmsChanged(float rmsdB) {}

            @Override
            public void onBufferReceived(byte[] buffer) {}

            @Override
            public void onEndOfSpeech() {}

            // The target is read before stopping, and the error code is turned into a user message
            // by speechErrorMessage.
            @Override
            public void onError(int error) {
                    String target = pendingSpeechTarget;
                    stopNativeSpeech();
                    sendSpeechError(target, speechErrorMessage(error));
                }

            @Override
            public void onResults(Bundle results) {
                    // Only the first, trimmed match is used; an empty result is reported as not
                    // hearing clear words.
                    String target = pendingSpeechTarget;
                    String spoken = firstSpeechResult(results);
                    stopNativeSpeech();
                    if (spoken.length() > 0) {
                        sendSpeechResult(target, spoken);
                    } else {
                        sendSpeechError(target, "No clear words were heard. Tap the microphone and try again.");
                    }
                }

            @Override
            public void onPartialResults(Bundle partialResults) {}

            @Override
            public void onEvent(int eventType, Bundle params) {}
        });
            // Free-form model, one result, and no partial results, matching the listener that only
            // handles final results.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pendingSpeechLanguage);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            speechRecognizer.startListening(intent);
        } catch (Exception ignored) {
            stopNativeSpeech();
            startSpeechActivityFallback();
        }
    }

    /**
     * Safe to call at any time; the recognizer is released and the field nulled, so later calls do
     * nothing.
     */
    private void stopNativeSpeech() {
        if (speechRecognizer != null) {
            try { speechRecognizer.cancel(); } catch (Exception ignored) {}
            try { speechRecognizer.destroy(); } catch (Exception ignored) {}
            speechRecognizer = null;
        }
    }

    /**
     * Hands recognition to the system speech activity, whose result arrives in onActivityResult
     * under REQUEST_SPEECH. If no such activity exists, the target is cleared and an error is
     * sent.
     */
    private void startSpeechActivityFallback() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pendingSpeechLanguage);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(intent, REQUEST_SPEECH);
        } catch (Exception fallbackError) {
            String target = pendingSpeechTarget;
            pendingSpeechTarget = "";
            sendSpeechError(target, "Microphone typing is not available on this device. Check internet, Google speech service, and microphone permission.");
        }
    }

    /**
     * Returns the first recognized phrase, trimmed, or "" when the bundle or its list is missing
     * or empty.
     */
    private String firstSpeechResult(Bundle results) {
        if (results == null) return "";
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String spoken = matches != null && matches.size() > 0 ? matches.get(0) : "";
        return spoken == null ? "" : spoken.trim();
    }

    /**
     * Maps recognizer error codes to user messages. Both network codes share one message, and
     * unlisted codes get a general one.
     */
    private String speechErrorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
                return "Microphone typing needs internet on this device. Connect and try again.";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Microphone could not record clearly. Try again.";
            case SpeechRecognizer.ERROR_SERVER:
                return "Speech service is not ready. Check internet and try again.";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Microphone typing stopped. Tap the microphone and try again.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech was heard. Tap the microphone and speak clearly.";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No clear words were heard. Tap the microphone and try again.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "Microphone is busy. Wait a moment and try again.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Microphone permission is needed before speech can be typed.";
            default:
                return "Microphone typing stopped. Check internet and microphone permission.";
        }
    }

    /**
     * Must be called on the UI thread, as its callers are. Nothing is sent once webView is null or
     * when the page has no KGMReceiveVoiceText.
     */
    private void sendSpeechResult(String target, String result) {
        if (webView == null) return;
        String call = "window.KGMReceiveVoiceText&&window.KGMReceiveVoiceText(" + jsString(target) + "," + jsString(result) + ")";
        webView.evaluateJavascript(call, null);
    }

    private void sendSpeechError(String target, String message) {
        if (webView == null) return;
        String call = "window.KGMVoiceError&&window.KGMVoiceError(" + jsString(target) + "," + jsString(message) + ")";
        webView.evaluateJavascript(call, null);
    }

    /**
     * JSONObject.quote produces a double-quoted literal with quotes, backslashes and line breaks
     * escaped, which JavaScript parses as one string argument. A null value becomes the empty
     * string literal.
     */
    private String jsString(String value) {
        return JSONObject.quote(value == null ? "" : value);
    }

    /**
     * webView is nulled after destroy, so status, speech and key callbacks that arrive later see
     * null and skip their script calls.
     */
    @Override
    protected void onDestroy() {
        stopNativeSpeech();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
