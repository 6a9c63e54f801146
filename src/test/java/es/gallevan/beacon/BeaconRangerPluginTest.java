/*
 * Drives each plugin method through Capacitor's bridge as the web layer would, using a freshly
 * started Host per test. Each test then checks the reply script the WebView evaluated and the side
 * effects in Android's shadows and AltBeacon's shared manager. Host.answer settles permission
 * prompts and flushes the resulting reply. Region entry and ranged batches are fed by hand to
 * whatever notifiers the plugin registered with AltBeacon.
 */
package es.gallevan.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.drasaRex.app.Host;
import com.drasaRex.app.MainActivity;

import java.util.Collection;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each job of the plugin, called through Capacitor's bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowServiceWorkerController.class)
public class BeaconRangerPluginTest {

    /**
     * An inline PNG data URI used as the notification image; the test only checks that a large
     * icon results.
     */
    private static final String PNG = "data:image/png;base64,"
        + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    /**
     * JUnit makes a new instance for each test, so every test gets its own started Host with
     * AltBeacon's statics reset.
     */
    private final Host host = new Host().start();

    @Test
    public void initializeAsksForEachGroupInTurnAndSettlesOnTheLast() {
        host.call("initialize", "{}");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, host.answer(true));
        // The second group is checked only by its size of four, not by the permission names.
        assertEquals(4, host.answer(true).length);
        boolean enablePrompt = false;
        // Drains every started activity, since the Bluetooth enable request need not be the last
        // one.
        for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            enablePrompt |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction());
        }
        assertTrue("the Bluetooth-enable prompt", enablePrompt);
        // Each prompt appears only after the previous one is answered, so these answer calls must
        // follow the plugin's order.
        assertArrayEquals(new String[] {Manifest.permission.FOREGROUND_SERVICE}, host.answer(true));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, host.answer(false));
        // The first reply() only supplies the assertion's failure message; denying location
        // rejects initialize with this text.
        assertTrue(host.reply(), host.reply().contains("\"message\":\"Location permission denied\""));

        host.call("initialize", "{}");
        // Grants from the first round stay in the shadow app, so a single answered prompt is
        // enough for this call to resolve.
        host.answer(true);
        assertTrue(host.reply(), host.reply().contains("\"methodName\":\"initialize\",\"success\":true"));
    }

    @Test
    public void sendNotificationAsksFirstThenPostsAndReplacesByItsId() {
        // The body carries an HTML tag, which the shown text below is expected to lose.
        String options = "{\"id\":\"n1\",\"title\":\"Hello\",\"body\":\"<b>Doors</b> open\",\"image\":\"" + PNG + "\"}";
        host.call("sendNotification", options);
        host.answer(false);
        assertTrue(host.reply(), host.reply().contains("Permission not granted"));

        host.call("sendNotification", options);
        host.answer(true);
        assertTrue(host.reply(), host.reply().contains("\"methodName\":\"sendNotification\",\"success\":true"));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // Posting again with the same id must replace rather than add, because the id's hashCode
        // is the notification id.
        int shown = shadowOf(manager).size();
        host.call("sendNotification", options.replace("Hello", "Again"));
        assertEquals(shown, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification("n1".hashCode());
        assertEquals("Again", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Doors open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.getLargeIcon() != null);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens MainActivity with the original string id, not its hash.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("n1", tap.getStringExtra("notificationId"));
    }

    @Test
    public void startScanMonitorsTheRegionOfTheMajor() {
        assertTrue(host.call("startScan", "{\"major\":\"100\"}").contains("\"success\":true"));
        Region region = beaconManager().getMonitoredRegions().iterator().next();
        // The major becomes the region's second identifier.
        assertEquals("100", region.getId2().toString());

        // Once Android destroys the service, neither its receiver nor AltBeacon holds it.
        host.service.onDestroy();
        host.call("startScan", "{\"major\":\"100\"}");
        // A startScan after the service is gone leaves AltBeacon with no range notifiers.
        assertTrue(beaconManager().getRangingNotifiers().isEmpty());
    }

    @Test
    public void beaconFoundCarriesTheMinorOfTheFirstRangedBeacon() {
        // Events come back as replies to this addListener callback, as the methodName in the final
        // assertion shows.
        host.call("addListener", "{\"eventName\":\"beaconFound\"}");
        host.call("startScan", "{\"major\":\"100\"}");
        Region region = beaconManager().getMonitoredRegions().iterator().next();
        for (MonitorNotifier notifier : beaconManager().getMonitoringNotifiers()) {
            // Plays AltBeacon's region-entry report to every registered monitor notifier.
            notifier.didEnterRegion(region);
        }
        byte[] advertisement = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0x00, 100, 0x00, 7, (byte) 0xC5};
        // BeaconParser builds a real Beacon from raw scan data with an RSSI of -60, as AltBeacon
        // would.
        Beacon beacon = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
            .fromScanData(advertisement, -60, null, 0);
        String before = host.reply();
        range(Collections.<Beacon>emptyList(), region);
        // An empty batch must send nothing, so the last evaluated script is unchanged.
        assertEquals(before, host.reply());
        range(Collections.singletonList(beacon), region);
        // One beacon sends its minor as a string in the data of the addListener reply.
        assertTrue(host.reply(), host.reply().contains("\"methodName\":\"addListener\",\"success\":true,\"data\":{\"minor\":\"7\"}"));
    }

    @Test
    public void stopScanResolvesAndStopsMonitoring() {
        // stopScan resolves even before any scan was started.
        assertTrue(host.call("stopScan", "{}").contains("\"methodName\":\"stopScan\",\"success\":true"));
        host.call("startScan", "{\"major\":\"100\"}");
        assertTrue(host.call("stopScan", "{}").contains("\"methodName\":\"stopScan\",\"success\":true"));
        assertTrue(beaconManager().getMonitoredRegions().isEmpty());
    }

    /** Hands a ranged batch to the registered range notifiers, as AltBeacon does. */
    private void range(Collection<Beacon> beacons, Region region) {
        // Notifiers are read at call time, so only those the plugin has registered so far get the
        // batch.
        for (RangeNotifier notifier : beaconManager().getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, region);
        }
    }

    private BeaconManager beaconManager() {
        // Host.start cleared AltBeacon's shared instance, so regions and notifiers seen here come
        // from this test only.
        return BeaconManager.getInstanceForApplication(host.app);
    }
}
