/*
 * A foreground service that runs beacon monitoring through the AltBeacon library for a region
 * filtered by major. The plugin drives it with package-scoped start and stop broadcasts, caught by
 * a receiver registered in onCreate. When the region is entered, ranging begins; the first beacon
 * ranged is reported back as a "minor" broadcast, and ranging then stops until the next entry.
 * beaconManager is assigned only in onStartCommand, and startScan, stopScan and onDestroy depend
 * on that having run.
 */
package es.gallevan.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Collection;
import java.util.NoSuchElementException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconScannerService extends Service implements MonitorNotifier, RangeNotifier {
    public static final String ACTION_STOP_MONITORING = "es.gallevan.ibeacon.ACTION_STOP_MONITORING";
    public static final String ACTION_START_MONITORING = "es.gallevan.ibeacon.ACTION_START_MONITORING";
    private static final String CHANNEL_ID = "BeaconForegroundServiceChannel";
    /**
     * Handed to BeaconParser.setBeaconLayout in startScan.
     */
    private static final String BEACON_PARSER_IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private BroadcastReceiver serviceReceiver;
    /**
     * onBind returns this, so a bound client can reach the service instance through getService.
     */
    MyBinder binder = new MyBinder();
    private BeaconManager beaconManager;
    /**
     * Holds the region from the last startScan; stopScan uses it, and it is null until the first
     * start.
     */
    private Region region;

    @Override
    public void onCreate() {

        super.onCreate();

        createNotificationChannel();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+ the service type is taken from the manifest. Failures are only
                // logged, so onCreate goes on to register the receiver.
                startForeground(1, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                startForeground(1, getNotification());
            }
        } catch (SecurityException e) {
            Log.e("ForegroundService", "No se tiene el permiso para iniciar el servicio", e);
        } catch (IllegalArgumentException e) {
            Log.e("ForegroundService", "Error al iniciar el servicio: tipo de servicio inválido", e);
        } catch (Exception e) {
            Log.e("ForegroundService", "Error al iniciar el servicio", e);
        }

        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    // The filter below admits only the two actions, so the action here is one of
                    // them.
                    switch (action) {
                        case ACTION_STOP_MONITORING:
                            stopScan();
                            break;
                        case ACTION_START_MONITORING:
                            String major = intent.getStringExtra("major");
                            startScan(major);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Registrar el BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_MONITORING);
        filter.addAction(ACTION_STOP_MONITORING);
        ContextCompat.registerReceiver(this, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private Notification getNotification() {
        Intent notificationIntent = new Intent(this, getMainActivityClass(this));
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; a fixed request code is enough
        // for this single notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Beacon Monitoring")
                .setContentText("Monitoring for beacons in the background")
                .setContentIntent(pendingIntent)
                .build();

    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing monitoring notification silent.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Beacon Monitoring Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Channel for beacon monitoring notifications");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Returns the app-wide manager, so repeated start commands assign the same instance.
        // START_STICKY makes the system recreate the service after it is killed.
        beaconManager = BeaconManager.getInstanceForApplication(this);

        return START_STICKY;
    }

    public void startScan(String major) {
        // The region leaves the first and third identifiers null, which act as wildcards, so it
        // matches any beacon with this major. A major of "100" matches every beacon whose second
        // identifier is 100.
        Identifier majorIdentifier = Identifier.parse(major);

        // Crear la región
        region = new Region("backgroundRegion", null, majorIdentifier, null);

        // Aquí debemos añadir el beacon parser para detectar beacons específicos
        BeaconParser parser = new BeaconParser().setBeaconLayout(BEACON_PARSER_IBEACON);
        // Each startScan appends another parser to the manager's shared list.
        beaconManager.getBeaconParsers().add(parser);

        try {

            // The library can throw here once scanning is already set up; that case is only
            // logged, and setup continues.
            beaconManager.setEnableScheduledScanJobs(false);
        } catch (Exception e) {
            Log.d("SCANJOBS", "ALready enabled");
        }

        // Outside the foreground each cycle scans for 5 s and then pauses for 30 s, a 35 s period.
        beaconManager.setBackgroundBetweenScanPeriod(30000);
        beaconManager.setBackgroundScanPeriod(5000);

        // The service itself takes the region callbacks, and onDestroy removes it from both
        // notifier lists.
        beaconManager.addRangeNotifier(this);
        beaconManager.addMonitorNotifier(this);
        beaconManager.startMonitoring(region);
    }

    public void stopScan() {
        // Nothing is monitored before the first startScan.
        if (region == null) {
            return;
        }
        // Ranging is stopped too, since a region entry may have started it.
        beaconManager.stopRangingBeacons(region);
        beaconManager.stopMonitoring(region);
    }

    /**
     * Entering the region starts ranging with that same region, which leads to
     * didRangeBeaconsInRegion.
     */
    @Override
    public void didEnterRegion(Region region) {
        // Aquí se maneja la entrada a una nueva región monitoreada
        beaconManager.startRangingBeacons(region);
    }

    @Override
    public void didExitRegion(Region region) {
        // Aquí se maneja la salida de una región monitoreada
        beaconManager.stopRangingBeacons(region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    /**
     * Ranging can deliver an empty collection, and next() then throws NoSuchElementException,
     * which is caught and logged. Only the first beacon is reported, with its third identifier as
     * "minor", and ranging stops right after.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        try {
            Beacon beacon = beacons.iterator().next();
            Identifier minorId = beacon.getId3();

            Log.d("IBEACON","Encontrado nuevo ibeacon con identificador " + minorId.toString());
            Intent intent = new Intent(BeaconRangerPlugin.ACTION_BEACON_RANGED);
            intent.setPackage(getPackageName());
            intent.putExtra("minor", minorId.toString());
            sendBroadcast(intent);
            beaconManager.stopRangingBeacons(region);
        } catch (NoSuchElementException e) {
            Log.d("IBEACON ERROR", "no such element");
        }
    }

    /**
     * Detaches the receiver and both notifiers; beaconManager must already be set by
     * onStartCommand.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(serviceReceiver);
        beaconManager.removeRangeNotifier(this);
        beaconManager.removeMonitorNotifier(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
      return binder;
    }

    public class MyBinder extends Binder {

        public BeaconScannerService getService(){

            return BeaconScannerService.this;

        }

    }


    /**
     * Static, so it can run with any Context; it returns null when "<package>.MainActivity" cannot
     * be loaded.
     */
    public static Class<?> getMainActivityClass(Context context) {
        try {
            // Obtener el nombre del paquete dinámicamente
            String packageName = context.getPackageName();
            // Construir el nombre de la clase completamente calificado
            String className = packageName + ".MainActivity";
            // Cargar la clase
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
