/*
 * Checks the download listener that the app sets on the bridge's WebView. A normal URL becomes one
 * DownloadManager request with the file name from Content-Disposition, the session cookie and user
 * agent as headers, the public Downloads folder as destination, and a toast. A blob: URL adds no
 * request.
 */
package de.brivovia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void legtDownloadInDownloadsAbUndLaesstBlobLiegen() {
        MainActivity activity = WebViewGeraet.starteApp().get();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        String url = "https://localhost/dateien/plan?id=7";
        // The cookie is set for exactly the download URL, so the header assertion below can find
        // it copied into the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "sitzung=abc");

        listener.onDownloadStart(url, "RunioWebView/1.0", "attachment; filename=\"trainingsplan.pdf\"",
                "application/pdf", 1234);

        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("trainingsplan.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        File ziel = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "trainingsplan.pdf");
        assertEquals(Uri.fromFile(ziel), request.getDestination());
        // List equality depends on order: the Cookie header must come before User-Agent.
        assertEquals(List.of(Pair.create("Cookie", "sitzung=abc"), Pair.create("User-Agent", "RunioWebView/1.0")),
                request.getRequestHeaders());
        assertEquals("Download läuft: trainingsplan.pdf", ShadowToast.getTextOfLatestToast());

        // The request count stays at 1, which shows the blob URL was never handed to
        // DownloadManager.
        listener.onDownloadStart("blob:https://localhost/4711", "RunioWebView/1.0", "", "application/pdf", 1);
        assertEquals(1, downloads.getRequestCount());
    }
}
