/*
 * Hosts the web app in a bridge activity: the training plugin is registered before the bridge is
 * built, WebView file downloads are handed to the system DownloadManager, and an UpdatePruefer is
 * created from the bridge's server URL and told each time the activity resumes.
 */
package de.brivovia.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private UpdatePruefer updatePruefer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Eigenes Plugin VOR super.onCreate() anmelden − so ist
        // window.Capacitor.Plugins.RunioTraining schon beim ersten Laden der Seite da.
        registerPlugin(TrainingPlugin.class);
        super.onCreate(savedInstanceState);

        // Datei-Downloads im Systemordner „Downloads" ablegen.
        richteDownloadsEin();

        // Runs after super.onCreate() because getBridge() only returns a bridge once the base
        // class has built it.
        updatePruefer = new UpdatePruefer(this, getBridge().getServerUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updatePruefer != null) {
            updatePruefer.beimFortsetzen();
        }
    }

    private void richteDownloadsEin() {
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Only URLs beginning with "http" (so http and https) are queued; blob:, data: and
            // other schemes are dropped with no feedback.
            if (!url.startsWith("http")) return;
            String dateiname = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(dateiname)
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dateiname);
            // Sitzungs-Cookies mitgeben.
            String cookie = CookieManager.getInstance().getCookie(url);
            // DownloadManager fetches outside the WebView, so the WebView's cookies and user agent
            // are copied in to keep the server session; with no cookie for the URL the header is
            // left out.
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);

            DownloadManager manager = getSystemService(DownloadManager.class);
            if (manager != null) {
                manager.enqueue(request);
                Toast.makeText(this, "Download läuft: " + dateiname, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
