/*
 * Runs the self-update flow against a com.sun HttpServer on localhost:8080: version.json offers
 * versionCode 2, and runio.apk returns fixed bytes. Each test starts the app and waits, idling the
 * main looper, for a dialog with a given title. It then clicks the dialog's positive button and
 * checks the resulting intent and the APK in the cache folder. versionJson and cacheControl are
 * shared between the server's handler threads and the test thread, so they are volatile.
 */
package de.brivovia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The self-update against a server on this machine, at the configured server URL. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Served as the APK; sha256() hashes these same bytes, so an offer built from it matches the
     * download.
     */
    private final byte[] apk = "nicht wirklich eine APK".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private volatile String versionJson;
    /**
     * Holds the Cache-Control header of the latest version.json request, for the assertion that
     * the check asks for no-cache.
     */
    private volatile String cacheControl;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots that it read in a static cache; each test has a new cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A backlog of 0 lets HttpServer pick its default. The fixed port has to be free, because
        // the app is expected to reach the server there.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/android/runio.apk", austausch -> sende(austausch, apk));
        server.createContext("/android/version.json", austausch -> {
            cacheControl = austausch.getRequestHeaders().getFirst("Cache-Control");
            sende(austausch, versionJson.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void sende(HttpExchange austausch, byte[] inhalt) throws IOException {
        // The length is announced up front, so exactly inhalt.length bytes must follow before
        // close.
        austausch.sendResponseHeaders(200, inhalt.length);
        austausch.getResponseBody().write(inhalt);
        austausch.close();
    }

    /** version.json with versionCode 2 (the manifest's is 1) and the given checksum. */
    private void bieteAn(String sha256) {
        versionJson = "{\"versionCode\": 2, \"versionName\": \"1.1\", \"apk\": \"runio.apk\", \"sha256\": \""
                + sha256 + "\", \"hinweis\": \"Neue Pläne\"}";
    }

    private String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Produces uppercase hex. The second test offers the lowercase form and still reaches
        // installation, so the checksum comparison must ignore case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static Dialog warteAufDialog(String titel) throws InterruptedException {
        // Matches by prefix because text() appends the message after the title. warteBis fails the
        // test after ten seconds.
        TestHilfe.warteBis(() -> ShadowDialog.getLatestDialog() != null
                && TestHilfe.text(ShadowDialog.getLatestDialog()).startsWith(titel));
        return ShadowDialog.getLatestDialog();
    }

    private static void klicke(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before the test looks for the
        // next dialog or intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowPackageManager paketManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    @Test
    public void bietetAnLaedtPrueftUndInstalliert() throws Exception {
        bieteAn(sha256());
        // With install permission already granted, clicking the offer goes straight to the
        // download.
        paketManager().setCanRequestPackageInstalls(true);
        MainActivity activity = WebViewGeraet.starteApp().get();

        Dialog angebot = warteAufDialog("Update verfügbar");
        assertEquals("no-cache", cacheControl);
        assertTrue(TestHilfe.text(angebot).contains("Version 1.1 von Runio Crew ist da.\n\nNeue Pläne"));
        klicke(angebot);

        // The download runs off the main thread, so warteBis keeps idling the looper until the
        // install intent has been started.
        TestHilfe.warteBis(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installieren = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installieren.getAction());
        assertEquals("application/vnd.android.package-archive", installieren.getType());
        // The content URI names the fileprovider authority and the updates path. The file check
        // below finds the same name under the cache folder.
        assertEquals("content://de.brivovia.app.fileprovider/updates/runio-crew-update.apk",
                installieren.getData().toString());
        // The installer can read the content URI only through this grant flag.
        assertTrue((installieren.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File datei = new File(activity.getCacheDir(), "updates/runio-crew-update.apk");
        assertArrayEquals(apk, Files.readAllBytes(datei.toPath()));
    }

    @Test
    public void falschePruefsummeUndFehlendeErlaubnis() throws Exception {
        // A wrong checksum deletes the file and reports the failure.
        bieteAn("0".repeat(64));
        paketManager().setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> app = WebViewGeraet.starteApp();
        klicke(warteAufDialog("Update verfügbar"));
        warteAufDialog("Update fehlgeschlagen");
        // The file must be gone after the failed check, so no unverified APK stays in the cache.
        assertFalse(new File(app.get().getCacheDir(), "updates/runio-crew-update.apk").exists());

        // The failure allows a new check at once; without the install permission it first asks.
        bieteAn(sha256().toLowerCase(Locale.ROOT));
        paketManager().setCanRequestPackageInstalls(false);
        // Pausing and resuming triggers a new check, which the failure above must allow at once.
        app.pause().resume();
        klicke(warteAufDialog("Update verfügbar"));
        // Without install permission, the positive button opens an explanation dialog, and its
        // button opens the system settings for unknown app sources of this package.
        klicke(warteAufDialog("Einmalig erlauben"));
        Intent einstellung = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, einstellung.getAction());
        assertEquals("package:de.brivovia.app", einstellung.getDataString());

        // Back from the settings with the permission, the load starts without asking again.
        paketManager().setCanRequestPackageInstalls(true);
        // On resume with the permission now granted, the pending download goes on without another
        // dialog and ends in the install intent.
        app.pause().resume();
        TestHilfe.warteBis(() -> shadowOf(app.get()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.get()).getNextStartedActivity().getAction());
    }
}
