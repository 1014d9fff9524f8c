/*
 * Drives the RunioTraining plugin the way JavaScript would. rufe builds a PluginCall around the
 * bridge's private message handler and runs it. It then waits for the bridge's executor, idles the
 * main looper and reads the last JavaScript the WebView evaluated, which carries either the call's
 * answer or an event. Tests then create TrainingsDienst from the start intent the plugin queued,
 * and inspect its foreground notification, wake lock, location listeners and the window's flags.
 * Each test gets a fresh activity in setUp, and tearDown destroys any service built by
 * starteDienst unless the test already cleared dienst.
 */
package de.brivovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** RunioTraining, called through the bridge as the web app's JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow location manager: tests switch the GPS provider on or off and push fixes through it,
     * while location permissions are granted or denied per test.
     */
    private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    private MainActivity activity;
    private Bridge bridge;
    /**
     * Set by starteDienst, so tearDown can destroy a service that a test left running.
     */
    private ServiceController<TrainingsDienst> dienst;

    @Before
    public void setUp() {
        activity = WebViewGeraet.starteApp().get();
        bridge = activity.getBridge();
    }

    @After
    public void tearDown() {
        // This is null when no service was built, or when a test destroyed the service itself, as
        // starteTaktAktualisiereStoppe does.
        if (dienst != null) dienst.destroy();
    }

    /** Calls a RunioTraining method as the web app's JavaScript does and returns Capacitor's answer. */
    private String rufe(String callbackId, String methode, String daten) throws Exception {
        // The handler field is private in Bridge, but PluginCall needs it to send its result back
        // to the WebView as JavaScript.
        Field handler = Bridge.class.getDeclaredField("msgHandler");
        handler.setAccessible(true);
        PluginCall call = new PluginCall((MessageHandler) handler.get(bridge), "RunioTraining", callbackId, methode,
                new JSObject(daten));
        bridge.callPluginMethod("RunioTraining", methode, call);
        CountDownLatch fertig = new CountDownLatch(1);
        // Plugin methods run on the bridge's background handler. Queuing a countDown there and
        // awaiting it means the call queued before it has finished.
        bridge.execute(fertig::countDown);
        assertTrue(fertig.await(5, TimeUnit.SECONDS));
        // Answers reach the WebView through the main looper, so the looper is idled before the
        // last JavaScript is read.
        shadowOf(Looper.getMainLooper()).idle();
        return letztesJs();
    }

    /** Creates the service from the intent that the plugin started, as the system does. */
    private TrainingsDienst starteDienst(String aktion) {
        // This takes the oldest queued start intent and consumes it, so a second call sees only
        // intents started later.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(aktion, intent.getAction());
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would
        // after create.
        dienst = Robolectric.buildService(TrainingsDienst.class, intent).create().startCommand(0, 1);
        return dienst.get();
    }

    private Notification benachrichtigung() {
        // 4711 is the notification id that the tests expect the service to post under.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
    }

    private String letztesJs() {
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /** Lets the main looper run for the given time, with a mark in the WebView to see what came since. */
    private String nach(Duration zeit) {
        // Evaluating "marke" first means the returned string is exactly "marke" when nothing else
        // was evaluated during idleFor. This lets a test assert that no events came.
        bridge.getWebView().evaluateJavascript("marke", null);
        shadowOf(Looper.getMainLooper()).idleFor(zeit);
        return letztesJs();
    }

    /** Answers the permission dialog that the last call opened. */
    private void antworte(int ergebnis) {
        ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same result, so a single answer grants or denies the
        // whole request.
        int[] ergebnisse = new int[frage.requestedPermissions.length];
        Arrays.fill(ergebnisse, ergebnis);
        // Feeds the stored request code and permissions back to the activity, as the system does
        // when the user answers the dialog.
        activity.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, ergebnisse);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void starteTaktAktualisiereStoppe() throws Exception {
        // Notification permission is granted in advance, so starte answers at once without opening
        // a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registers a listener for the takt event. Its callback id takt-1 then shows up in every
        // takt event the WebView evaluates.
        rufe("takt-1", "addListener", "{\"eventName\": \"takt\"}");
        assertTrue(rufe("1", "starte", "{\"titel\": \"Intervalle\", \"text\": \"Runde 1\"}").contains("\"success\":true"));
        TrainingsDienst laufend = starteDienst(TrainingsDienst.AKTION_START);

        assertEquals(4711, shadowOf(laufend).getLastForegroundNotificationId());
        assertEquals("training", benachrichtigung().getChannelId());
        assertEquals("Intervalle", benachrichtigung().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Runde 1", benachrichtigung().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(benachrichtigung().contentIntent).getSavedIntent().getComponent().getClassName());
        // While training runs, the service must hold the latest wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(letztesJs().contains("takt-1"));
        // One more second on the looper must produce at least one further takt event.
        assertTrue(nach(Duration.ofSeconds(1)).contains("takt-1"));

        // aktualisiere with only a titel changes the title and keeps the earlier text, as the next
        // two asserts show.
        rufe("2", "aktualisiere", "{\"titel\": \"Pause\"}");
        assertEquals("Pause", benachrichtigung().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Runde 1", benachrichtigung().extras.getString(Notification.EXTRA_TEXT));

        rufe("3", "stoppe", "{}");
        // stoppe must request a stop of TrainingsDienst. Robolectric only records that request, so
        // the test destroys the service itself below.
        assertEquals(TrainingsDienst.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        dienst.destroy();
        // Cleared so that tearDown does not destroy the same controller a second time.
        dienst = null;
        // Three seconds that evaluate nothing but "marke" show that the takt events ended with the
        // service.
        assertEquals("marke", nach(Duration.ofSeconds(3)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void starteFragtNachErlaubnisStartetAuchNachAblehnungUndEndetMitDerAufgabe() throws Exception {
        // No notification grant here, so starte first asks for POST_NOTIFICATIONS, and no service
        // is queued until the answer comes.
        rufe("1", "starte", "{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        // A denial still resolves call 1 successfully and then starts the service.
        antworte(PackageManager.PERMISSION_DENIED);
        assertTrue(letztesJs().contains("\"callbackId\":\"1\"") && letztesJs().contains("\"success\":true"));
        TrainingsDienst laufend = starteDienst(TrainingsDienst.AKTION_START);

        // When the app's task is removed, the service must stop itself.
        laufend.onTaskRemoved(null);
        assertTrue(shadowOf(laufend).isStoppedBySelf());
    }

    /** With location permission and the GPS provider on or off, listens for the event and calls gpsAn. */
    private TrainingsDienst gpsAn(boolean empfang, String ereignis) throws Exception {
        // Both location permissions are granted so gpsAn skips its permission dialog. empfang
        // decides whether the GPS provider is enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, empfang);
        // The event name is also used as the listener's callback id, which tests then search for
        // in the evaluated JavaScript.
        rufe(ereignis, "addListener", "{\"eventName\": \"" + ereignis + "\"}");
        rufe("1", "gpsAn", "{\"titel\": \"Lauf\", \"text\": \"5 km\"}");
        return starteDienst(TrainingsDienst.AKTION_GPS_AN);
    }

    @Test
    public void gpsAnMeldetPositionenBisGpsAus() throws Exception {
        TrainingsDienst laufend = gpsAn(true, "position");
        assertEquals("5 km · GPS an", benachrichtigung().extras.getString(Notification.EXTRA_TEXT));
        // While GPS is on, the service must run with the location foreground service type.
        assertTrue((laufend.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0);

        for (double breite : new double[] {52.52, 52.53}) {
            // Advances the clock one second before each fix. The fix's elapsed realtime is read
            // afterwards, so each fix is stamped at the current simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(breite);
            fix.setLongitude(13.4);
            fix.setAccuracy(4f);
            fix.setTime(1700000000000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            // Expected JSON: the latitude as given, the float accuracy 4f written as 4, and the
            // fix's time as timestampMs. On failure the message shows the actual JavaScript.
            assertTrue(letztesJs(), letztesJs().contains("\"latitude\":" + breite + ",\"longitude\":13.4,"
                    + "\"accuracy\":4,\"timestampMs\":1700000000000"));
        }

        rufe("2", "gpsAus", "{}");
        // gpsAus must remove the location listener and drop the GPS suffix from the text, while
        // the service stays in the foreground.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertEquals("5 km", benachrichtigung().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(laufend).isForegroundStopped());
    }

    @Test
    public void gpsOhneSignalUndOhneErlaubnis() throws Exception {
        // With the provider off, gpsAn still starts the service and reports KEIN_SIGNAL to the
        // positionFehler listener.
        gpsAn(false, "positionFehler");
        assertTrue(letztesJs().contains("\"callbackId\":\"positionFehler\"") && letztesJs().contains("{\"code\":\"KEIN_SIGNAL\"}"));
        // Switching the provider on and then off makes it go disabled again, so a second
        // KEIN_SIGNAL must arrive after the mark.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(nach(Duration.ZERO).contains("KEIN_SIGNAL"));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        rufe("2", "gpsAn", "{}");
        // Denying the location dialog must reject call 2 with code VERWEIGERT.
        antworte(PackageManager.PERMISSION_DENIED);
        assertTrue(letztesJs().contains("\"success\":false") && letztesJs().contains("\"code\":\"VERWEIGERT\""));
    }

    @Test
    public void bildschirmAnAusUndWiederAn() throws Exception {
        // The third case sends no an field, and its expected flag shows that a missing field keeps
        // the screen on.
        int[] erwartet = {WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON};
        String[] daten = {"{\"an\": true}", "{\"an\": false}", "{}"};
        for (int i = 0; i < daten.length; i++) {
            // The loop index gives the callback ids 0, 1 and 2.
            assertTrue(rufe("" + i, "bildschirmAn", daten[i]).contains("\"success\":true"));
            assertEquals(erwartet[i],
                    activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
