package com.jalbelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The updater against an https server on 127.0.0.1 with the test's own certificate, which the test trusts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    private static final String STATUS = "window.KGMPhoneUpdateResult&&window.KGMPhoneUpdateResult(\"";
    /**
     * Its first two bytes are set to P and K; the /text path serves 2048 zero bytes instead and is
     * expected to give not-apk.
     */
    private static final byte[] APK = new byte[4096];
    private static SSLContext tls;
    private static HttpsServer server;
    private MainActivity activity;
    private RecordingWebView page;

    @BeforeClass
    public static void startServer() throws Exception {
        APK[0] = 'P';
        APK[1] = 'K';
        File keys = new File(Files.createTempDirectory("update-tls").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start();
        // A failed keytool stops the class before any server starts.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so clients using this context trust the
        // certificate the server presents.
        trust.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        // Port 0 lets the system choose a free port, which is read back through getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // HttpServer picks the longest matching context, so / answers 404 for every path not
        // listed below.
        server.createContext("/", exchange -> respond(exchange, 404, new byte[0]));
        server.createContext("/good/kgmtv.apk", exchange -> respond(exchange, 200, APK));
        server.createContext("/text/kgmtv.apk", exchange -> respond(exchange, 200, new byte[2048]));
        server.createContext("/moved/kgmtv.apk", exchange -> {
            exchange.getResponseHeaders().add("Location", "/good/kgmtv.apk");
            respond(exchange, 302, new byte[0]);
        });
        server.start();
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        // A length of -1 tells HttpServer there is no body, since 0 would mean a chunked body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void start() throws Exception {
        // Set before the activity starts, so the updater's HttpsURLConnection uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Shadow.extract(activity.webView);
        PackageInfo installed = packageInfo(activity.getPackageName(), 1, "0a0b");
        // Providers are copied from the real package entry so reinstalling it does not drop
        // AppFileProvider, which the install test reads through.
        installed.providers = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        shadowOf(activity.getPackageManager()).installPackage(installed);
    }

    private PackageInfo packageInfo(String packageName, long versionCode, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = activity.getApplicationInfo();
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /** What the archive at the download's place says of itself: the part of the host that Robolectric can't read. */
    private void downloadWillBe(String packageName, long versionCode, String certificate) {
        File download = new File(new File(activity.getCacheDir(), "updates"), "kgmtv.apk");
        // Keyed by the path in the cache's updates folder, where the download lands.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), packageInfo(packageName, versionCode, certificate));
    }

    /** Calls the updater and gives the statuses it sends to the page, up to the one that ends the job. */
    private List<String> updater(String method, String until, String... args) throws Exception {
        int from = page.scripts.size();
        Console.call(activity, "JalbeLiaUpdater", method, args);
        List<String> statuses = new ArrayList<>();
        // Polls for up to 15 seconds of real time, running the main looper every 20 ms so work
        // posted to it runs; it stops at the until status or at the time limit.
        for (long end = System.currentTimeMillis() + 15000; !statuses.contains(until) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; from < page.scripts.size(); from++) {
                String script = page.scripts.get(from);
                // The last two characters are the closing quote and parenthesis, so a script
                // ending ("failed") gives failed.
                if (script.startsWith(STATUS)) statuses.add(script.substring(STATUS.length(), script.length() - 2));
            }
        }
        return statuses;
    }

    private String address(String folder) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + folder;
    }

    @Test
    public void refusesWhatIsNotANewerUpdateOfThisApp() throws Exception {
        // Plain http is refused and gives failed.
        assertEquals(Arrays.asList("downloading", "failed"), updater("update", "failed", "http://127.0.0.1:" + server.getAddress().getPort() + "/good"));
        assertEquals(Arrays.asList("downloading", "not-found"), updater("update", "not-found", address("missing")));
        assertEquals(Arrays.asList("downloading", "not-apk"), updater("update", "not-apk", address("text")));
        // Each refusal is set up by what the download reports: another package, another
        // certificate, then the same version 1.
        downloadWillBe("org.example.other", 2, "0a0b");
        assertEquals(Arrays.asList("downloading", "wrong-package"), updater("update", "wrong-package", address("good")));
        downloadWillBe(activity.getPackageName(), 2, "0c0d");
        assertEquals(Arrays.asList("downloading", "wrong-signature"), updater("update", "wrong-signature", address("good")));
        downloadWillBe(activity.getPackageName(), 1, "0a0b");
        assertEquals(Arrays.asList("downloading", "same-version"), updater("update", "same-version", address("good")));
        // install with nothing downloaded gives download-missing.
        assertEquals(Arrays.asList("checking-install", "download-missing"), updater("install", "download-missing"));
    }

    @Test
    public void downloadsANewerUpdateAndOpensTheInstaller() throws Exception {
        downloadWillBe(activity.getPackageName(), 2, "0a0b");
        // The trailing slash checks that a base address ending in a slash still reaches
        // moved/kgmtv.apk, which redirects to the archive.
        assertEquals(Arrays.asList("downloading", "download-ready", "install-opened"), updater("update", "install-opened", address("moved/")));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the cached file through AppFileProvider's update-cache path, and
        // reading that URI gives back the served bytes.
        assertEquals("content://com.jalbelia.app.provider/update-cache/kgmtv.apk", install.getData().toString());
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        // A later install call uses the download already in the cache.
        assertEquals(Arrays.asList("checking-install", "install-opened"), updater("install", "install-opened"));
    }
}
