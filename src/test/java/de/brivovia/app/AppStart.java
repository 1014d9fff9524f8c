package de.brivovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, Robolectric: `mvn -q test -Dtest=AppStart`. It launches MainActivity
 * with the shipped config, runs the main looper for five seconds so that the update check can
 * reach the server on this machine, and prints what the app shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Bridge bridge = WebViewGeraet.starteApp().get().getBridge();
        System.out.println("WebView lädt: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        long ende = System.currentTimeMillis() + 5000;
        TestHilfe.warteBis(() -> System.currentTimeMillis() >= ende);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog: " + TestHilfe.text(dialog));
        }
    }
}
