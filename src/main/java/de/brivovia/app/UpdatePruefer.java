/*
 * Checks a server for a newer build of the app and, with the user's consent, downloads it and
 * hands it to the system installer. beimFortsetzen is the entry point: it limits checks to one per
 * six hours of elapsed realtime, runs pruefe on a shared background thread, and the ui handler
 * posts the offer dialog back to the main thread. Accepting goes through starte, which may first
 * send the user to the install-permission settings and then continues on the next beimFortsetzen
 * through wartetAufErlaubnis. lade streams the APK to the cache directory, compares its SHA-256
 * hex digest with the JSON field and calls installiere. All network reads go through oeffne, which
 * rejects any status other than 200.
 */
package de.brivovia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Selbstupdate-Prüfung gegen version.json auf dem Server. Die Datei wird bei
 * jeder Prüfung ohne Cache geholt (Cache-Control: no-cache); die geladene APK
 * wird vor der Installation per SHA-256 geprüft.
 */
class UpdatePruefer {

    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms; the product fits in int and is widened to
     * long.
     */
    private static final long ERNEUT_PRUEFEN_MS = 6 * 60 * 60 * 1000;
    /**
     * Used as both connect and read timeout, so a download fails after 8 s without new data rather
     * than after 8 s in total.
     */
    private static final int ZEITLIMIT_MS = 8000;

    private final Activity activity;
    private final String basisUrl; // nur Schema://Host
    /**
     * Static, so all instances share one worker thread, and checks and downloads run one after
     * another in the order they were submitted.
     */
    private static final ExecutorService hintergrund = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Elapsed-realtime timestamp of the last started check; 0 means none yet.
     */
    private long letztePruefung = 0;
    /**
     * Cleared by the offer dialog's dismiss listener; while true, a resume neither checks nor
     * stacks a second offer.
     */
    private boolean dialogOffen = false;
    /**
     * Holds the accepted offer while the user is in the settings screen and is consumed on the
     * next resume.
     */
    private JSONObject wartetAufErlaubnis; // fragt nach Erlaubnis-Rückkehr gleich weiter

    UpdatePruefer(Activity activity, String otaUrl) {
        this.activity = activity;
        // ursprung keeps only scheme and authority and returns null for a URL without them, which
        // turns every later check into a no-op.
        this.basisUrl = ursprung(otaUrl);
    }

    /** Wird in onResume gerufen; prüft selbst, ob sich ein Lauf lohnt. */
    void beimFortsetzen() {
        // Returning from the permission screen takes priority and skips the timed check. The field
        // is cleared first, so if the permission is still missing the offer is dropped instead of
        // being retried on every resume.
        if (wartetAufErlaubnis != null) {
            JSONObject angebot = wartetAufErlaubnis;
            wartetAufErlaubnis = null;
            if (darfInstallieren()) lade(angebot);
            return;
        }
        if (basisUrl == null || dialogOffen) return;
        long jetzt = SystemClock.elapsedRealtime();
        // Example: last check at 1,000 ms and now 21,601,000 ms gives a difference of exactly
        // 21,600,000, so a new check starts. The timestamp is set before the request, so a check
        // that fails silently also waits the full interval.
        if (letztePruefung == 0 || jetzt - letztePruefung >= ERNEUT_PRUEFEN_MS) {
            letztePruefung = jetzt;
            hintergrund.execute(this::pruefe);
        }
    }

    private void pruefe() {
        try {
            // A bad HTTP status, malformed JSON, a missing versionCode or a failed package lookup
            // all land in the empty catch.
            JSONObject angebot = new JSONObject(
                    new String(ladeBytes(basisUrl + "/android/version.json"), "UTF-8"));
            // Only a strictly higher versionCode leads to an offer; an equal or older server build
            // stays silent.
            if (angebot.getLong("versionCode") > installierteVersion()) {
                ui.post(() -> zeigeAngebot(angebot));
            }
        } catch (Exception ignoriert) {
            // kein Internet/kein Server: leise überspringen
        }
    }

    private void zeigeAngebot(JSONObject angebot) {
        // Checked again on the main thread, because the post may arrive after the activity is
        // finishing or after another offer has opened.
        if (activity.isFinishing() || dialogOffen) return;
        dialogOffen = true;
        // Both optional fields fall back to empty strings, and an empty hinweis adds no blank
        // lines to the message.
        String hinweis = angebot.optString("hinweis", "");
        String text = "Version " + angebot.optString("versionName", "")
                + " von Runio Crew ist da."
                + (hinweis.isEmpty() ? "" : "\n\n" + hinweis);
        new AlertDialog.Builder(activity)
                .setTitle("Update verfügbar")
                .setMessage(text)
                .setPositiveButton("Jetzt aktualisieren", (d, w) -> starte(angebot))
                .setNegativeButton("Später", null)
                .setOnDismissListener(d -> dialogOffen = false)
                .show();
    }

    private void starte(JSONObject angebot) {
        // Before Android O there is no per-app install permission, so darfInstallieren is true
        // there and the download starts at once.
        if (darfInstallieren()) {
            lade(angebot);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Einmalig erlauben")
                .setMessage("Damit Runio Crew sich selbst aktualisieren kann, erlaube im nächsten "
                        + "Schritt „Apps aus dieser Quelle installieren“. Danach geht es "
                        + "automatisch weiter.")
                .setPositiveButton("Weiter", (d, w) -> {
                    // Stored before leaving, so beimFortsetzen can continue with the same offer
                    // when the activity resumes.
                    wartetAufErlaubnis = angebot;
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                })
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    private void lade(JSONObject angebot) {
        ProgressBar leiste = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        leiste.setMax(100);
        TextView prozent = new TextView(activity);
        prozent.setText("Wird geladen …");
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels: with a density of 2.0 this gives 48 px at the sides and 24 px at the
        // top.
        int innen = (int) (24 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(innen, innen / 2, innen, 0);
        box.addView(leiste);
        box.addView(prozent);

        // Not cancelable, so it stays until the worker's success or failure post dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Update wird geladen")
                .setView(box)
                .setCancelable(false)
                .show();

        hintergrund.execute(() -> {
            try {
                // If the apk or sha256 field is missing, getString throws here and the failure
                // dialog is shown.
                String datei = angebot.getString("apk");
                // Lowercased because ladeDatei returns lowercase hex; an uppercase digest from the
                // server would otherwise never match.
                String erwartet = angebot.getString("sha256").toLowerCase(Locale.ROOT);
                File zielverzeichnis = new File(activity.getCacheDir(), "updates");
                if (!zielverzeichnis.exists() && !zielverzeichnis.mkdirs()) {
                    throw new IllegalStateException("Kein Speicher");
                }
                // The fixed file name means each download overwrites the previous one.
                File ziel = new File(zielverzeichnis, "runio-crew-update.apk");
                // The progress callback runs on the worker, so each value is posted and the views
                // are changed only on the main thread.
                String erzeugt = ladeDatei(basisUrl + "/android/" + datei, ziel,
                        p -> ui.post(() -> {
                            leiste.setProgress(p);
                            prozent.setText(p + " %");
                        }));
                // On a mismatch the file is deleted before the failure path, so it never reaches
                // the installer.
                if (!erzeugt.equals(erwartet)) {
                    ziel.delete();
                    throw new IllegalStateException("Prüfsumme stimmt nicht");
                }
                ui.post(() -> {
                    dialog.dismiss();
                    installiere(ziel);
                });
            } catch (Exception fehler) {
                ui.post(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle("Update fehlgeschlagen")
                            .setMessage("Das Update konnte nicht geladen werden. Prüfe die "
                                    + "Internetverbindung, beim nächsten Start fragt die App erneut.")
                            .setPositiveButton("OK", null)
                            .show();
                    letztePruefung = 0; // nächste Prüfung sofort wieder erlauben
                });
            }
        });
    }

    private void installiere(File apk) {
        // getUriForFile throws unless a provider with this authority exists and its configured
        // paths cover the updates cache directory.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", apk);
        // Inhalts-URI über den FileProvider, damit der Installer die Datei lesen darf.
        Intent installieren = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(installieren);
    }

    private boolean darfInstallieren() {
        // canRequestPackageInstalls exists only from API 26 on; the short-circuit keeps it from
        // being called on older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private long installierteVersion() throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        // PackageInfoCompat gives the long version code on every API level, so it compares
        // directly with the server's long value.
        return PackageInfoCompat.getLongVersionCode(
                pm.getPackageInfo(activity.getPackageName(), 0));
    }

    // ---------- Netzwerkhilfen ----------

    private static HttpURLConnection oeffne(String url) throws Exception {
        // Reading the status here means callers receive only connections that answered 200; any
        // other status disconnects and throws.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(ZEITLIMIT_MS);
        con.setReadTimeout(ZEITLIMIT_MS);
        con.setUseCaches(false);
        con.setRequestProperty("Cache-Control", "no-cache");
        int status = con.getResponseCode();
        if (status != 200) {
            con.disconnect();
            throw new IllegalStateException("HTTP " + status);
        }
        return con;
    }

    /**
     * Reads the whole body into memory in 8 KB chunks, and finally closes the connection even when
     * reading fails.
     */
    private static byte[] ladeBytes(String url) throws Exception {
        HttpURLConnection con = oeffne(url);
        try (InputStream in = con.getInputStream();
             ByteArrayOutputStream aus = new ByteArrayOutputStream()) {
            byte[] puffer = new byte[8192];
            int n;
            while ((n = in.read(puffer)) != -1) aus.write(puffer, 0, n);
            return aus.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /**
     * The same bytes are written to ziel and fed to SHA-256, so the digest covers exactly what was
     * written to the file.
     */
    private static String ladeDatei(String url, File ziel, Fortschritt fortschritt) throws Exception {
        HttpURLConnection con = oeffne(url);
        try {
            // This is -1 when the server sends no Content-Length; then no progress is reported and
            // the bar stays at zero.
            long gesamt = con.getContentLengthLong();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = con.getInputStream();
                 FileOutputStream aus = new FileOutputStream(ziel)) {
                byte[] puffer = new byte[65536];
                long geladen = 0;
                int n;
                int letzterProzent = -1;
                while ((n = in.read(puffer)) != -1) {
                    aus.write(puffer, 0, n);
                    sha.update(puffer, 0, n);
                    geladen += n;
                    if (gesamt > 0) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25. The multiplication is
                        // done in long, so it does not overflow for files larger than about 21 MB.
                        int p = (int) (geladen * 100 / gesamt);
                        // Reports only when the whole percentage changes, so roughly 101 posts
                        // reach the main thread no matter how many chunks arrive.
                        if (p != letzterProzent) {
                            letzterProzent = p;
                            fortschritt.melde(p);
                        }
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            // %02x keeps leading zeros, so the 32-byte digest becomes 64 hex characters.
            for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } finally {
            con.disconnect();
        }
    }

    /** Basis-URL (nur Schema://Host) aus der übergebenen URL. */
    private static String ursprung(String url) {
        if (url == null) return null;
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || u.getAuthority() == null) return null;
        return u.getScheme() + "://" + u.getAuthority();
    }

    private interface Fortschritt {
        void melde(int prozent);
    }
}
