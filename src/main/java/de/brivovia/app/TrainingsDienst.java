/*
 * Keeps a training session alive in a foreground service: from creation it posts a one-second tick
 * on the main looper and holds a partial wake lock, and it forwards GPS fixes and provider loss to
 * the plugin found in TrainingPlugin.aktiv. Each start command, text update or GPS switch ends in
 * aktualisiereVordergrund, which reposts the notification with a matching foreground type and then
 * starts or stops location updates to match the gps flag. The static instanz lets the plugin reach
 * the running service; onDestroy clears it and undoes the tick, GPS and wake lock.
 */
package de.brivovia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Vordergrunddienst für laufende Trainings: hält den Takt für den Web-Timer
 * und den GPS-Empfang am Leben, auch wenn der Bildschirm aus ist.
 */
public class TrainingsDienst extends Service implements LocationListener {

    static final String AKTION_START = "de.brivovia.app.START";
    static final String AKTION_GPS_AN = "de.brivovia.app.GPS_AN";

    /**
     * One fixed ID, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 4711;
    private static final String KANAL = "training";
    private static final long TAKT_MS = 1000L;

    /** Laufende Instanz, solange der Dienst lebt. */
    static TrainingsDienst instanz;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private LocationManager locationManager;

    /**
     * gps is the wanted state, gpsAktiv whether a listener is actually registered;
     * aktualisiereVordergrund brings the second in line with the first.
     */
    private boolean gps = false;
    private boolean gpsAktiv = false;
    private String titel = "Training läuft";
    private String text = "Runio Crew";

    /**
     * Reposts itself after every run, so it fires every 1000 ms until onDestroy removes it; with
     * no live plugin a tick is skipped but the loop goes on.
     */
    private final Runnable takt = new Runnable() {
        @Override
        public void run() {
            TrainingPlugin plugin = TrainingPlugin.aktiv;
            if (plugin != null) plugin.meldeTakt();
            handler.postDelayed(this, TAKT_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instanz = this;
        legeKanalAn();

        // Teil-WakeLock für höchstens vier Stunden, damit Takt und GPS bei
        // gesperrtem Bildschirm weiterlaufen.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrivoVia:Training");
        // Not reference counted, so the single release in onDestroy frees it.
        wakeLock.setReferenceCounted(false);
        // 4 × 60 × 60 × 1000 = 14,400,000 ms; after that the lock lapses on its own even if the
        // service is still running.
        wakeLock.acquire(4 * 60 * 60 * 1000L);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        handler.post(takt);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips text and GPS handling, but the notification is still posted below.
        if (intent != null) {
            uebernimmTexte(intent.getStringExtra("titel"), intent.getStringExtra("text"));

            // Only AKTION_GPS_AN changes gps; a plain AKTION_START leaves a running GPS session
            // on.
            if (AKTION_GPS_AN.equals(intent.getAction())) {
                // GPS nur mit Standort-Erlaubnis.
                gps = darfStandort();
            }
        }

        // Called on every start command, since a service begun with startForegroundService must
        // call startForeground promptly or the system raises an error.
        aktualisiereVordergrund();

        // NOT_STICKY: beendet ihn das System, startet er NICHT von allein neu.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Aktualisiert Titel und Text der Benachrichtigung. */
    void aktualisiere(String titel, String text) {
        uebernimmTexte(titel, text);
        aktualisiereVordergrund();
    }

    void gpsAus() {
        gps = false;
        aktualisiereVordergrund();
    }

    private void uebernimmTexte(String titel, String text) {
        if (titel != null) this.titel = titel;
        if (text != null) this.text = text;
    }

    private void aktualisiereVordergrund() {
        // With GPS wanted the service declares location plus media playback, otherwise media
        // playback only; e.g. gps true gives LOCATION | MEDIA_PLAYBACK.
        int typ = gps
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, baueBenachrichtigung(), typ);

        // Location updates start only after startForeground has declared the location type.
        if (gps) starteGps();
        else stoppeGps();
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still refers to this instance, the same check the plugin uses for
        // aktiv.
        if (instanz == this) instanz = null;
        handler.removeCallbacks(takt);
        stoppeGps();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    // ── GPS ──────────────────────────────────────────────────────────────────

    @Override
    public void onTaskRemoved(Intent intent) {
        // Beim Wischen aus der Liste der letzten Apps den Dienst beenden.
        stopSelf();
    }

    private boolean darfStandort() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void starteGps() {
        // Returns early when already registered, so repeated calls add no duplicate listener, or
        // when fine location has been revoked meanwhile.
        if (gpsAktiv || !darfStandort()) return;
        // With the provider off the plugin gets KEIN_SIGNAL, and the registration below still goes
        // ahead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Kein GPS: melden, statt still zu bleiben.
            TrainingPlugin plugin = TrainingPlugin.aktiv;
            if (plugin != null) plugin.meldePositionFehler("KEIN_SIGNAL");
        }
        // Jede Sekunde, ohne Mindestabstand.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper()
        );
        // Set only after the request, so stoppeGps calls removeUpdates only when updates were
        // requested.
        gpsAktiv = true;
    }

    private void stoppeGps() {
        // Does nothing when no updates are registered, so onDestroy and gpsAus can both reach it.
        if (!gpsAktiv) return;
        locationManager.removeUpdates(this);
        gpsAktiv = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        TrainingPlugin plugin = TrainingPlugin.aktiv;
        if (plugin != null) {
            // Fixes arrive on the main looper; without a live plugin they are dropped, not
            // buffered.
            plugin.meldePosition(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy(),
                    location.getTime()
            );
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        TrainingPlugin plugin = TrainingPlugin.aktiv;
        // Switching location off mid-session gives the same KEIN_SIGNAL code as starting with it
        // off.
        if (plugin != null) plugin.meldePositionFehler("KEIN_SIGNAL");
    }

    // ── Benachrichtigung ─────────────────────────────────────────────────────

    private void legeKanalAn() {
        // Channels exist from Android 8 on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel kanal = new NotificationChannel(
                KANAL, "Laufendes Training", NotificationManager.IMPORTANCE_LOW
        );
        kanal.setDescription("Zeigt an, dass ein Training läuft, auch bei gesperrtem Bildschirm.");
        kanal.setShowBadge(false);
        // Creating a channel that already exists does not reset the user's changes to it, so this
        // can run on every service creation.
        getSystemService(NotificationManager.class).createNotificationChannel(kanal);
    }

    private Notification baueBenachrichtigung() {
        // Tippen öffnet die App.
        Intent oeffnen = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required from Android 12 on.
        PendingIntent tippen = PendingIntent.getActivity(
                this, 0, oeffnen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing, silent and alerting only once, so each repost stays quiet; while gps is set the
        // text gets " · GPS an" appended, and FOREGROUND_SERVICE_IMMEDIATE asks the system to show
        // it without the usual delay.
        return new NotificationCompat.Builder(this, KANAL)
                .setSmallIcon(R.drawable.ic_stat_training)
                .setContentTitle(titel)
                .setContentText(gps ? text + " · GPS an" : text)
                .setContentIntent(tippen)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_WORKOUT)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }
}
