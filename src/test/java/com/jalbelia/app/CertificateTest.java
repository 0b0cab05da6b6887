/*
 * Drives the JalbeLiaShare bridge through Console.call and checks the certificate image paths.
 * These are the template asset returned as a PNG data URL, JPEG saving into MediaStore with its
 * name and folder, sharing through the app's own provider, and printing that falls back to saving.
 * MediaStoreStandIn is registered under the media authority before the activity starts, so inserts
 * get numbered URIs whose bytes can be read back. Robolectric's ShadowContentResolver records
 * every insert and ShadowToast every toast, which lets the tests check messages and count what
 * happened.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    /**
     * Small fixed bytes; every saved or shared file must give back exactly these.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
    /**
     * The form the page hands to the bridge: a data URL carrying the bytes above as base64.
     */
    private static final String DATA_URL = "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(JPEG);
    private MainActivity activity;

    @Before
    public void start() {
        // Must come before the activity is built, so any MediaStore insert the activity makes
        // reaches this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object share(String method, String... args) throws Exception {
        return Console.call(activity, "JalbeLiaShare", method, args);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Gives the values of the newest insert; it throws if nothing has been inserted yet.
     */
    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void templateIsTheAssetAsADataUrl() throws Exception {
        String url = (String) share("certificateTemplateDataUrl");
        assertTrue(url.startsWith("data:image/png;base64,"));
        try (InputStream asset = activity.getAssets().open("www/assets/certificate.png")) {
            // Only what follows the first comma, the data URL's payload, is decoded and compared
            // byte for byte with the asset.
            assertArrayEquals(asset.readAllBytes(), Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
        }
    }

    @Test
    public void savesToPicturesOrQuietlyToDownloads() throws Exception {
        assertEquals("{\"ok\":true,\"folder\":\"Pictures\"}", share("saveJpeg", "Ann Lee", DATA_URL));
        // From the name Ann Lee the test expects the space turned into an underscore and .jpg
        // appended.
        assertEquals("Ann_Lee.jpg", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/Know God More", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(JPEG, read(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        assertEquals("Certificate saved as JPG in Pictures.", ShadowToast.getTextOfLatestToast());

        // autoSaveJpeg must show no toast, so the count is taken before the call and compared
        // after it.
        int toasts = ShadowToast.shownToastCount();
        assertEquals("{\"ok\":true,\"folder\":\"Downloads\"}", share("autoSaveJpeg", "ann.jpg", DATA_URL));
        assertEquals("Download/Know God More", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A payload of one character cannot be decoded, and the failure shows both in the returned
        // JSON and in a toast.
        assertEquals("{\"ok\":false,\"message\":\"Certificate could not be saved.\"}", share("saveJpeg", "ann.jpg", "data:image/jpeg;base64,A"));
        assertEquals("Certificate could not be saved. Try Share JPG instead.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThroughTheAppsProviderAndPrintsBySaving() throws Exception {
        share("shareJpeg", "Certificate", "For Ann", "ann.jpg", DATA_URL);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI carries only the file name, which AppFileProvider resolves in the cache's share
        // folder.
        assertEquals("content://com.jalbelia.app.provider/ann.jpg", stream.toString());
        assertArrayEquals(JPEG, read(stream));
        assertEquals("image/jpeg", activity.getContentResolver().getType(stream));

        // Sharing text alone is checked only by its toast.
        share("share", "Certificate", "For Ann");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("TV share apps may be unavailable."));

        // Printing is checked by one more insert, meaning the image was saved, together with the
        // toast.
        int inserts = shadowOf(activity.getContentResolver()).getInsertStatements().size();
        share("printJpeg", "ann.jpg", DATA_URL);
        assertEquals(inserts + 1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals("Printing is not available on many TVs. Certificate saved instead.", ShadowToast.getTextOfLatestToast());
    }
}
