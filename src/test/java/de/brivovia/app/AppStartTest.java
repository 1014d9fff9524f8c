/*
 * Launches MainActivity through WebViewGeraet.starteApp and checks three results of a normal
 * start: the bridge has the RunioTraining plugin registered, the WebView last loaded the server at
 * localhost:8080, and the ic_stat_training drawable is packaged under that name.
 */
package de.brivovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startetBridgeMitPluginUndLaedtServer() {
        MainActivity activity = WebViewGeraet.starteApp().get();
        Bridge bridge = activity.getBridge();

        assertNotNull(bridge.getPlugin("RunioTraining"));
        assertEquals("http://localhost:8080", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("ic_stat_training", activity.getResources().getResourceEntryName(R.drawable.ic_stat_training));
    }
}
