/*
 * Bridges JavaScript to the foreground training service: plugin methods check location or
 * notification permission, then start TrainingsDienst through intents or reach its static instance
 * directly. The service reports ticks, positions and position errors back through the melde
 * methods, finding the live plugin through the static field aktiv, which load sets and
 * handleOnDestroy clears. starte or gpsAn has to run first, since aktualisiere and gpsAus only act
 * on a service that is already running and otherwise do nothing.
 */
package de.brivovia.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Offline-Training: Taktlauf (für den Web-Timer), GPS-Aufzeichnung und
 * Bildschirm anlassen.
 *
 * Taktlauf und GPS laufen im Vordergrunddienst {@link TrainingsDienst} (mit
 * WakeLock), NICHT im WebView.
 *
 * Meldet an JavaScript:
 *   position        − { latitude, longitude, accuracy, timestampMs }
 *   positionFehler  − { code: "KEIN_SIGNAL" }
 *   takt            − ungefähr jede Sekunde, solange der Dienst läuft
 */
@CapacitorPlugin(
        name = "RunioTraining",
        permissions = {
                @Permission(
                        alias = "standort",
                        strings = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }
                ),
                @Permission(
                        alias = "benachrichtigung",
                        strings = { Manifest.permission.POST_NOTIFICATIONS }
                )
        }
)
public class TrainingPlugin extends Plugin {

    /** Aktive Plugin-Instanz, an die der Dienst Ereignisse meldet. */
    static TrainingPlugin aktiv;

    @Override
    public void load() {
        // Overwritten by each newly loaded instance, so the service reports to the most recently
        // loaded plugin.
        aktiv = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only if it still points here, so destroying an older instance does not unhook a
        // newer one that has taken its place.
        if (aktiv == this) aktiv = null;
    }

    /** Startet den Vordergrunddienst − Voraussetzung für GPS und Takt. */
    @PluginMethod
    public void starte(PluginCall call) {
        // Ab Android 13 zuerst die Erlaubnis POST_NOTIFICATIONS anfragen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("benachrichtigung") != PermissionState.GRANTED) {
            // The call is kept and finished in nachBenachrichtigung once the user answers;
            // returning here keeps it from being resolved twice.
            requestPermissionForAlias("benachrichtigung", call, "nachBenachrichtigung");
            return;
        }
        dienstBefehl(TrainingsDienst.AKTION_START, call);
        call.resolve();
    }

    @PermissionCallback
    private void nachBenachrichtigung(PluginCall call) {
        // Auch ohne erteilte Erlaubnis den Dienst starten.
        dienstBefehl(TrainingsDienst.AKTION_START, call);
        call.resolve();
    }

    /** Aktualisiert Titel und Text der Dauerbenachrichtigung. */
    @PluginMethod
    public void aktualisiere(PluginCall call) {
        String titel = call.getString("titel");
        String text = call.getString("text");
        // Runs on the main thread, where the service's handler and location callbacks also run, so
        // the service's fields are not touched from two threads; the call resolves before the
        // update has run.
        getActivity().runOnUiThread(() -> {
            // Null when no service is running; the texts are then dropped, not kept for a later
            // start.
            if (TrainingsDienst.instanz != null) {
                TrainingsDienst.instanz.aktualisiere(titel, text);
            }
        });
        call.resolve();
    }

    /** Beendet den Vordergrunddienst und damit Takt und GPS. */
    @PluginMethod
    public void stoppe(PluginCall call) {
        // If the service is not running, stopService does nothing and the call still resolves.
        getContext().stopService(new Intent(getContext(), TrainingsDienst.class));
        call.resolve();
    }

    @PluginMethod
    public void gpsAn(PluginCall call) {
        // The alias covers fine and coarse location; the dialog appears only when its state is not
        // granted.
        if (getPermissionState("standort") != PermissionState.GRANTED) {
            requestPermissionForAlias("standort", call, "nachStandort");
            return;
        }
        // Creates the service if it is not running yet; its onStartCommand then turns GPS on only
        // if fine location is granted.
        dienstBefehl(TrainingsDienst.AKTION_GPS_AN, call);
        call.resolve();
    }

    @PermissionCallback
    private void nachStandort(PluginCall call) {
        // Checked again because the callback runs whatever the user chose; a refusal rejects with
        // code VERWEIGERT.
        if (getPermissionState("standort") != PermissionState.GRANTED) {
            call.reject("Standort verweigert", "VERWEIGERT");
            return;
        }
        dienstBefehl(TrainingsDienst.AKTION_GPS_AN, call);
        call.resolve();
    }

    @PluginMethod
    public void gpsAus(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (TrainingsDienst.instanz != null) {
                TrainingsDienst.instanz.gpsAus();
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void bildschirmAn(PluginCall call) {
        // A missing "an" defaults to true; Boolean.TRUE.equals also maps a null result to false
        // instead of unboxing it.
        boolean an = Boolean.TRUE.equals(call.getBoolean("an", true));
        getActivity().runOnUiThread(() -> {
            if (an) {
                // The flag acts only while this activity's window is on screen.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        call.resolve();
    }

    private void dienstBefehl(String aktion, PluginCall call) {
        Intent intent = new Intent(getContext(), TrainingsDienst.class).setAction(aktion);
        // Titel und Text mitgeben, damit die Dauerbenachrichtigung gleich stimmt.
        String titel = call.getString("titel");
        String text = call.getString("text");
        // Absent texts are not put, so the service keeps its current or default title and text.
        if (titel != null) intent.putExtra("titel", titel);
        if (text != null) intent.putExtra("text", text);
        // startForegroundService, weil der Dienst in den Vordergrund wechselt.
        ContextCompat.startForegroundService(getContext(), intent);
    }

    // Vom Dienst aufgerufen.

    void meldeTakt() {
        // Empty payload: the event carries only its timing, about once a second from the service's
        // handler.
        notifyListeners("takt", new JSObject());
    }

    // Accuracy is in metres and the time in milliseconds since the epoch, as Location returns
    // them.
    void meldePosition(double breitengrad, double laengengrad, float genauigkeit, long zeitstempel) {
        JSObject daten = new JSObject();
        daten.put("latitude", breitengrad);
        daten.put("longitude", laengengrad);
        daten.put("accuracy", genauigkeit);
        daten.put("timestampMs", zeitstempel);
        notifyListeners("position", daten);
    }

    void meldePositionFehler(String code) {
        JSObject daten = new JSObject();
        daten.put("code", code);
        notifyListeners("positionFehler", daten);
    }
}
