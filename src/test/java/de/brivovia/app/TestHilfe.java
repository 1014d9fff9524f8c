package de.brivovia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers that call the app as the web app and the user do. */
final class TestHilfe {

    private TestHilfe() {
    }

    /** Calls a RunioTraining method as the web app's JavaScript does and returns Capacitor's answer. */
    static String rufe(Bridge bridge, String callbackId, String methode, JSObject daten) throws Exception {
        Field handler = Bridge.class.getDeclaredField("msgHandler");
        handler.setAccessible(true);
        PluginCall call = new PluginCall((MessageHandler) handler.get(bridge), "RunioTraining", callbackId, methode, daten);
        bridge.callPluginMethod("RunioTraining", methode, call);
        CountDownLatch fertig = new CountDownLatch(1);
        bridge.execute(fertig::countDown);
        assertTrue(fertig.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /** Runs the main looper, while background threads work, until the condition holds. */
    static void warteBis(BooleanSupplier bedingung) throws InterruptedException {
        long ende = System.currentTimeMillis() + 10_000;
        while (!bedingung.getAsBoolean()) {
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < ende);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Title and message of an androidx AlertDialog, as the user reads them. */
    static String text(Dialog dialog) {
        TextView titel = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView nachricht = dialog.findViewById(android.R.id.message);
        return titel.getText() + (nachricht == null ? "" : ": " + nachricht.getText());
    }
}
